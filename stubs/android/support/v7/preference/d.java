// Stand-in for the support library's PreferenceManager under its obfuscated name d. The
// framework PreferenceFragment inflates the app's preference XML, res/xml/preferences.xml (the
// app's call names no resource), and the framework default SharedPreferences hold the values.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class d {
    /** The screen currently shown. */
    public PreferenceScreen c;
    private final android.preference.PreferenceFragment fragment;

    d(android.preference.PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences a(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the app's preference XML and returns its screen. */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        int xml = context.getResources().getIdentifier("preferences", "xml", context.getPackageName());
        fragment.addPreferencesFromResource(xml);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
