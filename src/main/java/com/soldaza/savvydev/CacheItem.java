package com.soldaza.savvydev;

import android.content.Context;

/**
 * One entry of the download cache: the state of an audio URL, whether its file is downloaded
 * (cached), the name of that file in the cache directory, and the saved play position in
 * milliseconds (progress).
 */
public class CacheItem {

    public enum CacheState {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /**
         * The label shown for the state; NONE has none and gives "".
         */
        public String getDisplayText(Context context) {
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
