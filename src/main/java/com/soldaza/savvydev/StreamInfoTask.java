/*
 * Runs StreamInfoLoader on a background thread for the first URL given and reports on the main
 * thread: on failure the callback gets onBadHtml with the URL and the reason code, then
 * onTrackLoaded(null); on success it gets only onTrackLoaded.
 */
package com.soldaza.savvydev;

/** Reads a live stream's status (StreamInfoLoader) off the main thread. */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** The status alone: null when it could not be read. */
    public interface Callback extends StreamInfoLoader.TrackCallback {
        void onStreamInfoLoaded(StreamInfo info);

        @Override
        default void onTrackLoaded(StreamInfo info) {
            onStreamInfoLoaded(info);
        }

        /**
         * Left empty, so a Callback user sees a failure only as a null status.
         */
        @Override
        default void onBadHtml(String url, int responseCode) {
        }
    }

    private final StreamInfoLoader.TrackCallback callback;
    private String url;
    private int responseCode;

    public StreamInfoTask(StreamInfoLoader.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        StreamInfoLoader loader = new StreamInfoLoader(urls[0]);
        StreamInfo info = loader.load();
        // These fields are set in the background and read in onPostExecute; AsyncTask makes those
        // writes visible on the main thread.
        url = urls[0];
        responseCode = loader.getResponseCode();
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onBadHtml(url, responseCode);
        }
        callback.onTrackLoaded(info);
    }
}
