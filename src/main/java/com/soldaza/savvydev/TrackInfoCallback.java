package com.soldaza.savvydev;

/** What a tag lookup (AssetTrackInfoTask, RemoteTrackInfoTask) gives, on the main thread. */
public interface TrackInfoCallback {
    /** The tags; null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
