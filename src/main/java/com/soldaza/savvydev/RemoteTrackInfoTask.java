/*
 * Reads the title, artist, album and year tags of an audio file at a URL on a background thread,
 * then hands them, or null when the file cannot be read, to the callback on the main thread.
 */
package com.soldaza.savvydev;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only the first URL is read, and it is read with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException unreadable) {
            // Any read failure becomes null, which MetadataListener turns into four null tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
