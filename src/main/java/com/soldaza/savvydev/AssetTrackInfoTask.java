/*
 * Reads an asset audio file's tags: doInBackground passes the first descriptor to
 * MediaMetadataRetriever and readTags, and onPostExecute hands the result to the callback.
 */
package com.soldaza.savvydev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an audio file in the app's assets, and closes it. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Try-with-resources closes both the retriever and the descriptor, also on failure.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever(); AssetFileDescriptor file = files[0]) {
            // The offset and length confine reading to the asset's slice of the shared file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException unreadable) {
            // Null tells the callback the file could not be read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
