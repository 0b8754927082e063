/*
 * Runnable that removes the activity's track-info progress dialog and shows a long toast saying
 * the track info could not be obtained.
 */
package com.soldaza.savvydev;

import android.widget.Toast;

final class Audio596493_TrackInfoError implements Runnable {
    final Audio596493 activity;
    
    Audio596493_TrackInfoError(Audio596493 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio596493.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
