package com.soldaza.savvydev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread, its result handed over on the main thread;
 * cancel(true) drops the result. StreamInfoTask reads a live stream's status, AssetTrackInfoTask
 * and RemoteTrackInfoTask read a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** A file's tags one by one; all null when the file could not be read. */
    public interface MetadataListener extends TrackInfoCallback {
        void onMetadataLoaded(String title, String artist, String album, String year);

        @Override
        default void onTrackInfo(TrackInfo info) {
            if (info == null) {
                onMetadataLoaded(null, null, null, null);
            } else {
                onMetadataLoaded(info.title, info.artist, info.album, info.year);
            }
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
