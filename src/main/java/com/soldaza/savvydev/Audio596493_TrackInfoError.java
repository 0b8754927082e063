package com.soldaza.savvydev;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is closed and a long toast is shown instead of the info
 * dialog.
 */
final class Audio596493$19 implements Runnable {
    final Audio596493 this$0;
    
    Audio596493$19(Audio596493 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
