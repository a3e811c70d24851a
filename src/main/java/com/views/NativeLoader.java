package com.views;

import android.content.Context;
import android.util.Log;

/**
 * Loads the app's native libraries once per process, before the screens that use them (the
 * call engine's openh264 and pjsua2, in the order they depend on each other). A library that
 * cannot be loaded is logged and not tried again; the caller goes on.
 */
public class NativeLoader {

    private static final String TAG = "NativeLoader";
    private static final String[] LIBRARIES = { "openh264", "pjsua2" };

    private static volatile boolean nativeLoaded = false;

    public static synchronized void initNativeLibs(Context context) {
        if (nativeLoaded) {
            return;
        }
        for (String library : LIBRARIES) {
            try {
                System.loadLibrary(library);
            } catch (Throwable e) {
                Log.e(TAG, "cannot load native library " + library + " (" + context.getApplicationInfo().nativeLibraryDir + ")", e);
            }
        }
        nativeLoaded = true;
    }
}
