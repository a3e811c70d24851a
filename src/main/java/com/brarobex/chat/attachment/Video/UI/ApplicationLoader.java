package com.brarobex.chat.attachment.Video.UI;

import android.content.Context;
import android.os.Handler;

import com.util.MyApp;

/**
 * The application's context and a handler on the main thread, for the chat screen's helpers.
 * The context is the one MyApp keeps, taken when this class is first used (after MyApp.onCreate);
 * ChatFragment sets the handler.
 */
public class ApplicationLoader {

    public static volatile Context applicationContext = MyApp.applicationContext;

    public static volatile Handler applicationHandler;
}
