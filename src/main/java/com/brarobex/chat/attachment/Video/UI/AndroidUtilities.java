package com.brarobex.chat.attachment.Video.UI;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen helpers for the chat screens: density-independent sizes, the screen size, the soft
 * keyboard and a temporary orientation lock.
 */
public class AndroidUtilities {

    /** Screen width (x) and height (y) in pixels. */
    public static Point displaySize = new Point();

    private static float density = 1;

    // Orientation requested before lockOrientation, restored by unlockOrientation.
    private static int prevOrientation = -10;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    /** Density-independent pixels to pixels, rounded up; 0 stays 0. */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Keeps the screen in its current orientation until unlockOrientation. */
    public static void lockOrientation(Activity activity) {
        if (activity == null || prevOrientation != -10) {
            return;
        }
        prevOrientation = activity.getRequestedOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    /** Gives back the orientation the activity requested before lockOrientation. */
    public static void unlockOrientation(Activity activity) {
        if (activity == null || prevOrientation == -10) {
            return;
        }
        activity.setRequestedOrientation(prevOrientation);
        prevOrientation = -10;
    }
}
