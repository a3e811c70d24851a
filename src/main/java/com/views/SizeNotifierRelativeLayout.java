package com.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root of the chat and list screens. It draws the chat wallpaper behind its children, scaled
 * to cover the whole window height, so the picture stays put when the keyboard or the emoji panel
 * makes the layout shorter.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

    private Drawable backgroundDrawable;

    public SizeNotifierRelativeLayout(Context context) {
        super(context);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackgroundImage(Drawable drawable) {
        backgroundDrawable = drawable;
        setWillNotDraw(drawable == null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = Math.max(getHeight(), getRootView().getHeight());
        int drawableWidth = backgroundDrawable.getIntrinsicWidth();
        int drawableHeight = backgroundDrawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            backgroundDrawable.setBounds(0, 0, width, height);
        } else {
            float scale = Math.max((float) width / drawableWidth, (float) height / drawableHeight);
            int scaledWidth = (int) Math.ceil(drawableWidth * scale);
            int scaledHeight = (int) Math.ceil(drawableHeight * scale);
            int x = (width - scaledWidth) / 2;
            int y = (height - scaledHeight) / 2;
            backgroundDrawable.setBounds(x, y, x + scaledWidth, y + scaledHeight);
        }
        backgroundDrawable.draw(canvas);
    }
}
