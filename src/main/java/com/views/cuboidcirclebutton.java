/*
 * Draws a filled, anti-aliased circle in the centre under the button's text. When pressed, it
 * animates the circle's paint colour over 200 ms; on release the colour returns to circle_color at
 * once. The paint colour is the only drawn state, shared by the colour setter, the press handler
 * and onDraw.
 */
package com.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * A round button with a text on it: the contact lists show a contact without a picture as the
 * first letter of the name on a coloured circle. The circle has its colour, and while pressed it
 * fades from the animation's start colour to its end colour (by default from the circle colour
 * to the hover colour).
 */
public class cuboidcirclebutton extends Button {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circle_color = Color.GRAY;
    private int circle_hover_color = Color.DKGRAY;
    /**
     * Both stay null until setColorAnimation is called; while null, a press fades from
     * circle_color to circle_hover_color.
     */
    private Integer animationStartColor;
    private Integer animationEndColor;
    private ValueAnimator pressAnimator;
    /**
     * The press state last acted on. drawableStateChanged also fires for other state changes, and
     * comparing against this keeps those from restarting the fade.
     */
    private boolean shownPressed = false;

    public cuboidcirclebutton(Context context) {
        super(context);
        init();
    }

    public cuboidcirclebutton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A transparent background leaves only the circle visible behind the text.
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(circle_color);
    }

    public void setCircle_color(int color) {
        circle_color = color;
        // While pressed, the paint shows the animated colour, so a new colour set now takes effect
        // on release.
        if (!shownPressed) {
            circlePaint.setColor(color);
            invalidate();
        }
    }

    public void setCircle_hover_color(int color) {
        // Read only when the next press starts, so a press already running is unaffected.
        circle_hover_color = color;
    }

    public void setColorAnimation(int startColor, int endColor) {
        animationStartColor = startColor;
        animationEndColor = endColor;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        if (pressed == shownPressed) {
            return;
        }
        shownPressed = pressed;
        // Cancelling first stops a running fade from overwriting the release colour, and stops two
        // animators from driving one paint.
        if (pressAnimator != null) {
            pressAnimator.cancel();
            pressAnimator = null;
        }
        if (pressed) {
            int from = animationStartColor != null ? animationStartColor : circle_color;
            int to = animationEndColor != null ? animationEndColor : circle_hover_color;
            pressAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            pressAnimator.setDuration(200);
            pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    circlePaint.setColor((Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
            pressAnimator.start();
        } else {
            circlePaint.setColor(circle_color);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the smaller side, so a 120×80 button gets radius 40, centred at (60,
        // 40).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        // The text is drawn after the circle so it lands on top.
        super.onDraw(canvas);
    }
}
