package com.almevio.everglow;

import android.content.Context;

/**
 * The app's name, for the screens' share text.
 */
public class AppUtils {

    /** The string id of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
