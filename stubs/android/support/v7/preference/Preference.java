// Stand-in for the support library's Preference; it wraps the framework preference that does the
// work.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /**
     * Unlike the support library, whose findPreference hands back the same Preference object each
     * time, this stub wraps the framework preference anew on each lookup, so two lookups of one
     * key give different objects.
     */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        if (preference instanceof android.preference.PreferenceScreen) {
            return new PreferenceScreen((android.preference.PreferenceScreen) preference);
        }
        return preference == null ? null : new Preference(preference);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
