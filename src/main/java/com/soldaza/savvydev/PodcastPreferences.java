/*
 * Hosts the preferences screen. onCreate inflates the layout, puts a PodcastPreferencesFragment
 * into its content container, and sets up the toolbar as an action bar with up navigation and the
 * preferences title. The static getPlayMode reads the chosen default play mode from the default
 * shared preferences, the same store the fragment listens to.
 */
package com.soldaza.savvydev;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Using replace rather than add means a recreated activity doesn't stack a second fragment
        // in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Prepare Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up button closes this activity instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycle.activityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns STREAM when no value is stored. The stored string must be the name of a PlayMode
     * constant, because valueOf throws otherwise, so the list preference's values have to match
     * those names.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode play_mode = PlayMode.STREAM;
        SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            play_mode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return play_mode;
    }
}
