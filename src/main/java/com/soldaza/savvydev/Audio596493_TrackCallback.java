package com.soldaza.savvydev;

/**
 * Stream lookup callback that holds the activity and the item the lookup was started for.
 */
final class Audio596493$16 implements StreamInfoLoader.TrackCallback {
    final Audio596493 this$0;
    final AudioItem val$item;
    
    Audio596493$16(Audio596493 this$0, AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        this.this$0.showTrackInfoAndOpen(this.val$item, streamInfo);
    }
    
    @Override
    public final void onBadHtml(String urlStr, int responseCode) {
    	// Only these two codes are recorded, as the last bad URL; every other code is ignored.
    	if (responseCode == -3 || responseCode == -1)
    		this.this$0.lastBadHtml = urlStr;
    }

}
