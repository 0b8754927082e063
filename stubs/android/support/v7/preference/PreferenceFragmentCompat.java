// Stand-in for the support library's PreferenceFragmentCompat under the obfuscated names the app
// calls; the framework PreferenceFragment shows the preferences and their dialogs.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The preference manager. */
    public d a_4;
    /** The context the preferences are inflated with. */
    public Context d_3;
    /** Set once a screen is ready to bind. */
    public boolean b;
    /** Set once the view is created. */
    public boolean c;
    /** Posts message 1 to bind the screen to the list. */
    public final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && a_4.c != null) {
                setPreferenceScreen(a_4.c.screen);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new d(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c = true;
        if (b && !e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
        }
    }

    /** Creates the preferences. */
    public abstract void a();

    /** The screen currently set. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** Finds a preference by key. */
    public Preference a(String key) {
        return a_4.c == null ? null : a_4.c.c(key);
    }
}
