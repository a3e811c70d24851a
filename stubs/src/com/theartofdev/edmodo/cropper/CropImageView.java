// Stand-in for the Android Image Cropper library: an image view that keeps a crop rectangle in the
// bitmap's pixels, the whole image by default. setAspectRatio makes it the largest centred rectangle
// of that ratio; getCroppedImage gives back the part of the bitmap inside it. The rectangle is outlined
// over the picture.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	private Bitmap bitmap;
	private final Rect cropRect = new Rect();
	private int aspectRatioX, aspectRatioY;
	private final Paint paint = new Paint();

	public CropImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		updateCropRect();
		super.setImageBitmap(bm);
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		if (aspectRatioX <= 0 || aspectRatioY <= 0)
			throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
		this.aspectRatioX = aspectRatioX;
		this.aspectRatioY = aspectRatioY;
		updateCropRect();
		invalidate();
	}

	/** The part of the bitmap inside the crop rectangle; null without a bitmap. */
	public Bitmap getCroppedImage() {
		if (bitmap == null || cropRect.isEmpty())
			return null;
		return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
	}

	private void updateCropRect() {
		if (bitmap == null) {
			cropRect.setEmpty();
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (aspectRatioX > 0 && aspectRatioY > 0) {
			if ((long) w * aspectRatioY > (long) h * aspectRatioX)
				w = (int) ((long) h * aspectRatioX / aspectRatioY);
			else
				h = (int) ((long) w * aspectRatioY / aspectRatioX);
		}
		int left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
		cropRect.set(left, top, left + w, top + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || cropRect.isEmpty())
			return;
		RectF shown = new RectF(cropRect);
		getImageMatrix().mapRect(shown);
		shown.offset(getPaddingLeft(), getPaddingTop());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.WHITE);
		canvas.drawRect(shown, paint);
	}
}
