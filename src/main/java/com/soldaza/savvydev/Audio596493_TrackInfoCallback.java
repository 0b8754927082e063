package com.soldaza.savvydev;

final class Audio596493$17 implements TrackInfoCallback {
    final Audio596493 this$0;
    final AudioItem val$item;
    
    Audio596493$17(Audio596493 this$0, AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is filled and shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with the title and description taken from the item
        // and the other fields left empty.
        if ( trackInfo != null ) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideTrackProgress();
        this.this$0.showDialog(2);
    }
}
