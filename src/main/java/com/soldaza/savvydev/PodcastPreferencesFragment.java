package com.soldaza.savvydev;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, swaps it in for any previous screen, and asks for a bind
     * only once per change.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, b());
        boolean result = false;
        final android.support.v7.preference.d a4 = this.a_4;
        if (preferenceScreen != a4.c) {
            if (a4.c != null) {
                a4.c.l();
            }
            a4.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            this.b = true;
            // Skips queueing a second bind message when one is already waiting.
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // Found after the screen is set so onResume can show its current entry as the summary.
        playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * Unregistered on pause to match the registration in onResume, so no callbacks arrive while
     * the fragment is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the summary on resume, since changes made elsewhere while paused fire no callback
        // here.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Shows the chosen entry of any list preference as its summary.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
