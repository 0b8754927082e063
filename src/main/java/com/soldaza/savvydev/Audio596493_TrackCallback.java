/*
 * Passes StreamInfoLoader results for one AudioItem to the Audio596493 activity. Loaded stream
 * info goes to showTrackInfoAndOpen, while a not-a-status-page or connection-failed response
 * stores its URL in lastBadHtml; other response codes are ignored.
 */
package com.soldaza.savvydev;

final class Audio596493_TrackCallback implements StreamInfoLoader.TrackCallback {
    final Audio596493 activity;
    final AudioItem item;
    
    Audio596493_TrackCallback(Audio596493 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        this.activity.showTrackInfoAndOpen(this.item, streamInfo);
    }
    
    @Override
    public final void onBadHtml(String urlStr, int responseCode) {
    	if (responseCode == StreamInfoLoader.NOT_A_STATUS_PAGE || responseCode == StreamInfoLoader.CONNECTION_FAILED)
    		this.activity.lastBadHtml = urlStr;
    }

}
