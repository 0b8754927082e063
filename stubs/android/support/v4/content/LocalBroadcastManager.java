// Stand-in for the support library's LocalBroadcastManager: a registry of receivers inside this
// process; a broadcast reaches each receiver whose filter matches it, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * Unlike the support library, which keeps the first instance for good, this stub makes a fresh
     * manager whenever the application context differs from the held one, and every receiver
     * registered with the old manager is then left behind.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for every receiver whose filter matches; false when none does. */
    public synchronized boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            int match = filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
            if (match >= 0 && !targets.contains(receivers.get(i))) {
                targets.add(receivers.get(i));
            }
        }
        final Intent sent = new Intent(intent);
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean stillRegistered;
                synchronized (LocalBroadcastManager.this) {
                    stillRegistered = receivers.contains(receiver);
                }
                if (stillRegistered) {
                    receiver.onReceive(context, sent);
                }
            }
        });
        return !targets.isEmpty();
    }
}
