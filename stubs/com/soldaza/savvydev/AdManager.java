// Stand-in for the app's ad service, which is not rebuilt: no ad is loaded or shown, so a banner's
// place stays hidden and an interstitial request runs the action it was given at once.
package com.soldaza.savvydev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** The layout may be null. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Refreshes the ads of a screen the user came back to; there are none. */
    public static void refresh() {
    }

    public static void showInterstitial(Activity activity, StartActivityAction action) {
        action.run();
    }
}
