package com.soldaza.savvydev;

/**
 * Fallback used when no track info is available; it shows the item's own title and description in
 * the info dialog.
 */
final class Audio596493$18 implements Runnable {
    final Audio596493 this$0;
    final AudioItem val$item;
    
    Audio596493$18(Audio596493 this$0, AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Mirrors the successful callback, except that the artist, album and year are always
        // cleared.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.hideTrackProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
