/*
 * A vertical pair of single-line white text views, a bold 18 sp title above a 14 sp subtitle,
 * built in code rather than inflated from a layout; bindTo fills both, and the subtitle takes no
 * room when it has no text.
 */
package com.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title over a smaller subtitle, for the collapsing header of the group info screens (once in the
 * collapsed toolbar, once floating over the expanded picture). An empty subtitle is hidden.
 */
public class CollapsingToolbarSubtitleHeader extends LinearLayout {

    private final TextView title;
    private final TextView subtitle;

    public CollapsingToolbarSubtitleHeader(Context context) {
        // Passing null attributes runs the same constructor as XML inflation, so both ways of
        // creating the header build the same two text views.
        this(context, null);
    }

    public CollapsingToolbarSubtitleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // A single line keeps a long title from wrapping, so the header's height does not grow
        // with the text.
        title.setSingleLine(true);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setSingleLine(true);
        addView(subtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindTo(String titleText, String subtitleText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // GONE frees the subtitle's height, so for a null or "" subtitle the header is only as
        // tall as the title; INVISIBLE would keep an empty line.
        subtitle.setVisibility(subtitleText == null || subtitleText.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
