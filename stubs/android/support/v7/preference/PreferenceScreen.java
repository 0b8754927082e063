// Stand-in for the support library's PreferenceScreen; wraps the framework screen.
package android.support.v7.preference;

public class PreferenceScreen extends Preference {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
        this.screen = screen;
    }

    public Preference findPreference(CharSequence key) {
        return wrap(screen.findPreference(key));
    }

    /** Detaches the screen from its hierarchy: its preferences are removed. */
    public void onDetached() {
        screen.removeAll();
    }
}
