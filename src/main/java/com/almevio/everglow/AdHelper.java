package com.almevio.everglow;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service: it shows no ad. The screens call it where the service would
 * place its ads.
 */
public class AdHelper {

    /** Would show a content ad in the layout. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would let the next interstitial ad show again. */
    public static void reset() {
    }
}
