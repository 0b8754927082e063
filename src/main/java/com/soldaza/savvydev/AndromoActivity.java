package com.soldaza.savvydev;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate shows the screen's layout (the setContentView() hook), then
 * uses the Toolbar with id toolbar as the action bar when isToolbarEnabled(); a detail screen whose
 * parent is reachable gets the up arrow, which closes it. Once the screen is built,
 * onToolbarSwatchReady gets the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /** Tells whether a screen's parent screen can be reached with the up arrow. */
    public static class NavigationHelper {
        /**
         * With "material" navigation the parents are the screens getParentClassNamesArray() names;
         * one of them, other than the activity itself, must be declared in the app.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String packageName = activity.getPackageName();
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = packageName + "." + parent;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException notDeclared) {
                    // try the next one
                }
            }
            return false;
        }
    }

    /** Shows the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen shows the up arrow when isParentReachable(). */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names, within the app's package, of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is built, with the toolbar's background colour (-1 when it has none)
     * and its text colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isDetailActivity() && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int backgroundColor = toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            if (getHandleCustomWindowColor() && backgroundColor != -1) {
                getWindow().setStatusBarColor(backgroundColor);
            }
            onToolbarSwatchReady(backgroundColor, ThemeAttributes.getTextColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Adds the Preferences item when showPreferences; the screen opens PodcastPreferences for it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences && menu.findItem(R.id.preferences) == null) {
            inflater.inflate(R.menu.preferences_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An ad loaded late; the screen loads its banner again. No ad service calls it here. */
    public void onDelayedAdLoad() {
    }

    /** AdCallbacks.AdLoadedListener: the banner shows by itself. */
    public void onAdLoaded() {
    }

    /** AdCallbacks.AdClosedListener: nothing waits for an interstitial here. */
    public void onAdClosed() {
    }
}
