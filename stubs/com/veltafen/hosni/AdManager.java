/*
 * Both methods ignore their arguments and return at once.
 */
package com.veltafen.hosni;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public class AdManager {
    public static void setupContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
