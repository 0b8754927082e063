// Stand-in for the ad service's listener interfaces; the screens implement them through
// AndromoActivity. The AdManager stand-in loads no ad, so neither is ever called.
package com.soldaza.savvydev;

public final class AdCallbacks {
    private AdCallbacks() {
    }

    public interface AdLoadedListener {
        void onAdLoaded();
    }

    public interface AdClosedListener {
        void onAdClosed();
    }
}
