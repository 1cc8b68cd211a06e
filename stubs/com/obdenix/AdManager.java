/*
 * Stand-in for the ad service, which is not rebuilt here: it keeps the two calls the app makes and shows no ad.
 */
package com.obdenix;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would place an ad in the layout; the layout stays empty. */
    public static void show(Activity activity, LinearLayout layout) {
    }

    /** Would resume a paused ad. */
    public static void resume() {
    }
}
