package com.soldaza.savvydev;

import android.content.Context;
import android.content.Intent;

/** Opens a screen; handed to AdManager.showInterstitial, which runs it once the ad is done. */
public class StartActivityAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
