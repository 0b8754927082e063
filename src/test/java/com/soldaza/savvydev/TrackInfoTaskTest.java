package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoLoader.TrackCallback streamCallback = new StreamInfoLoader.TrackCallback() {
        @Override
        public void onTrackLoaded(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onBadHtml(String url, int responseCode) {
            results.add(url + " " + responseCode);
        }
    };

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void liveStreamStatusIsReadFromTheStatusPageOfItsServer() throws Exception {
        localserver.LocalServer.start();
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute("http://127.0.0.1:8585/live/stream");
        finish(task);

        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals("SavvyDev Live", info.getStationName());
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(8, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void anUnreachableServerIsReportedBeforeTheEmptyResult() throws Exception {
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute("http://127.0.0.1:1/live");
        finish(task);

        assertEquals("http://127.0.0.1:1/live " + StreamInfoLoader.CONNECTION_FAILED, results.get(0));
        assertNull(results.get(1));
        assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
    }

    @Test
    public void remoteTagsReachTheMetadataListener() throws Exception {
        String url = "http://127.0.0.1:8585/episodes/episode1.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTask.MetadataListener() {
            @Override
            public void onMetadataLoaded(String title, String artist, String album, String year) {
                results.add(title + "/" + artist + "/" + album + "/" + year);
            }
        });
        task.execute(url);
        finish(task);

        assertEquals("Tone/Sox/null/2024", results.get(0));
    }
}
