/*
 * Runnable that shows the track-info dialog for an AudioItem without fetched metadata. It removes
 * the progress dialog, resets the info and hides track progress, then takes title and description
 * from the item. Artist, album, year and shoutcast are blanked, and the views are refreshed before
 * the dialog opens.
 */
package com.soldaza.savvydev;

final class Audio596493_TrackInfoFallback implements Runnable {
    final Audio596493 activity;
    final AudioItem item;
    
    Audio596493_TrackInfoFallback(Audio596493 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio596493.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.resetTrackInfo();
        this.activity.hideTrackProgress();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio596493.DIALOG_TRACK_INFO);
    }
}
