package com.almevio.everglow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours and styles from the theme.
 */
public class ThemeUtils {

    /** The style an attribute of the theme names, or 0 if it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context of the given style over the context's theme. */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, for controls drawn beside the primary colour. */
    public static int getSecondaryColor(Context context, int primary) {
        return resolveColor(context, android.R.attr.textColorSecondary, primary);
    }

    /** The colour of an attribute of the theme, 0 if it has none. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
