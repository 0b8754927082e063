package com.soldaza.savvydev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the status page of its Shoutcast server: /7.html on the
 * stream's host and port (for http://127.0.0.1:8585/live/stream, http://127.0.0.1:8585/7.html).
 * It blocks, so it runs inside StreamInfoTask.
 */
public final class StreamInfoLoader {
    /** The page could not be fetched at all. */
    public static final int CONNECTION_FAILED = -1;
    /** The page came back but is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -3;

    /** What a stream lookup gives, on the main thread. */
    public interface TrackCallback {
        /** The stream's status; null when it could not be read (onBadHtml came first). */
        void onTrackLoaded(StreamInfo info);

        /** The stream's status page could not be read: an HTTP code, or one of the codes above. */
        void onBadHtml(String url, int responseCode);
    }

    private final String streamUrl;
    private int responseCode;

    StreamInfoLoader(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** The stream's status, or null with getResponseCode() telling why. */
    StreamInfo load() {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // A Shoutcast server sends its status page only to browsers; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(page);
            }
            StreamInfo info = StreamInfo.parse(page.toString(StandardCharsets.UTF_8.name()));
            if (info == null) {
                responseCode = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            responseCode = CONNECTION_FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    int getResponseCode() {
        return responseCode;
    }
}
