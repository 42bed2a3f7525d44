package com.almevio.everglow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the screens: it sets the screen's layout, whose action bar comes from the theme,
 * hands the screen the toolbar's colours and then asks it to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens can be opened: whether one of the class names from
     * the screen's getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentChecker {
        /** The screens pass "material"; the check does not depend on it. */
        public boolean isReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * The toolbar's background colour and a colour readable on it. A screen colours its own
     * controls to match.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** Called once the screen is up, for it to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar of the theme is installed with the layout.
        setContentView();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The screen's onCreate has built its controls by now, so they can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(background, ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their whole menu themselves and pass false; the base adds nothing to
     * it and shows it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }
}
