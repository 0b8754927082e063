// Stand-in for the support library's PreferenceFragmentCompat: only the members the app calls. A
// framework PreferenceFragment, held as a child fragment, shows the preferences and their dialogs.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PreferenceFragmentCompat extends Fragment {
    public PreferenceManager mPreferenceManager;
    /** The context the preferences are inflated with. */
    public Context mStyledContext;
    /** Set once a screen is ready to bind. */
    public boolean mHavePrefs;
    /** Set once the view is created. */
    public boolean mInitDone;
    /** Binds the screen to the list on message 1. */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && mPreferenceManager.mPreferenceScreen != null) {
                list().setPreferenceScreen(mPreferenceManager.mPreferenceScreen.screen);
            }
        }
    };

    /** The framework fragment that lists the preferences. */
    public static class PreferenceList extends android.preference.PreferenceFragment {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (list() == null) {
            getChildFragmentManager().beginTransaction().add(android.R.id.list_container, new PreferenceList()).commitNow();
        }
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(list());
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout listContainer = new FrameLayout(inflater.getContext());
        listContainer.setId(android.R.id.list_container);
        return listContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInitDone = true;
        if (mHavePrefs && !mHandler.hasMessages(1)) {
            mHandler.obtainMessage(1).sendToTarget();
        }
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.mPreferenceScreen == null ? null : mPreferenceManager.mPreferenceScreen.findPreference(key);
    }

    private PreferenceList list() {
        return (PreferenceList) getChildFragmentManager().findFragmentById(android.R.id.list_container);
    }
}
