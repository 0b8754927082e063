// Stand-in for the support library's ListPreference; the framework ListPreference shows the
// choice dialog and stores the value.
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry shown for the stored value. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
