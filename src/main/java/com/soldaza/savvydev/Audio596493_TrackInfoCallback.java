/*
 * Fills the Audio596493 activity's track-info fields for one AudioItem when track info arrives,
 * then opens the track-info dialog. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo, or are blanked when it is null. The progress dialog is removed
 * first, and the views are refreshed before the info dialog is shown.
 */
package com.soldaza.savvydev;

final class Audio596493_TrackInfoCallback implements TrackInfoCallback {
    final Audio596493 activity;
    final AudioItem item;
    
    Audio596493_TrackInfoCallback(Audio596493 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio596493.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if ( trackInfo != null ) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackProgress();
        this.activity.showDialog(Audio596493.DIALOG_TRACK_INFO);
    }
}
