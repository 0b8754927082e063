// Stand-in for the support library's PreferenceManager. The framework PreferenceFragment that
// PreferenceFragmentCompat holds inflates the preference XML, and the framework default
// SharedPreferences hold the values.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    /** The screen currently shown. */
    public PreferenceScreen mPreferenceScreen;
    private final android.preference.PreferenceFragment fragment;

    PreferenceManager(android.preference.PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preference XML and returns its screen. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        fragment.addPreferencesFromResource(resId);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
