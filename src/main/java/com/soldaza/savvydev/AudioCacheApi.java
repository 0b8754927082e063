package com.soldaza.savvydev;

/**
 * What the download cache tells about an audio URL: its state and its saved play position.
 */
public interface AudioCacheApi {
    int getProgress(String urlPath);

    CacheItem.CacheState getState(String urlPath);

    /**
     * Hears every change of a cache map entry, with the entry's key and its state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
