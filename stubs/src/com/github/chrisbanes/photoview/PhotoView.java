// Stand-in for the PhotoView library: an image view for a full-screen picture. The app only sets its
// bitmap, so this is a plain ImageView that fits the picture in the view.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
