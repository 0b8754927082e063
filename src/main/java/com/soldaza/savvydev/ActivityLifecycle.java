package com.soldaza.savvydev;

import android.app.Activity;
import android.util.Log;

/**
 * App-wide record of the activities going to the background.
 */
public final class ActivityLifecycle {
    private static final String TAG = "ActivityLifecycle";

    public static void activityStopped(Activity activity) {
        Log.d(TAG, "stopped: " + activity.getClass().getSimpleName());
    }
}
