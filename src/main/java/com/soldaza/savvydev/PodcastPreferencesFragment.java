/*
 * Shows the preferences from R.xml.preferences and keeps list summaries showing the selected
 * entry. onCreatePreferences inflates the screen and installs it on the preference manager, then
 * keeps a reference to the play-mode list. onResume sets that list's summary and starts listening
 * to the default shared preferences, and onPause stops listening, so summaries only update while
 * the fragment is in the foreground.
 */
package com.soldaza.savvydev;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference manager is needed to inflate the screen, so this fails fast if it isn't
        // there yet.
        if (mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.preferences, getPreferenceScreen());
        boolean result = false;
        // The new screen is only installed when it differs from the current one, and any previous
        // screen is detached first.
        if (preferenceScreen != mPreferenceManager.mPreferenceScreen) {
            if (mPreferenceManager.mPreferenceScreen != null) {
                mPreferenceManager.mPreferenceScreen.onDetached();
            }
            mPreferenceManager.mPreferenceScreen = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            mHavePrefs = true;
            // Posts message 1 only once initialisation has finished and none is already queued, so
            // only one such message is pending at a time.
            if (mInitDone && !mHandler.hasMessages(1)) {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set here because the listener only fires on later changes, not for the
        // value already stored.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key that has no preference on this screen gives null, which fails the
        // instanceof check and leaves everything untouched.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
