package com.soldaza.savvydev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread, one request after the other,
 * and tells each step by local broadcast: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0
 * when the size is unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Every broadcast
 * carries the request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). The bytes go to TO_PATH + ".part", renamed at the end, so an unfinished
 * download never lies at TO_PATH. ACCEPT_HEADER is sent as Accept; an answer whose type is in
 * UNACCEPTABLE_MIME_TYPES is an error, and so is an existing TO_PATH unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.soldaza.savvydev.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.soldaza.savvydev.FileDownloader.broadcast.";
    private static final String EXTRA = "com.soldaza.savvydev.extra.";

    /**
     * The TIMESTAMP of the latest CANCEL per URL: it stops every request for that URL made
     * before it, whether running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on the main thread, since the worker thread is busy with the
     * download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        boolean cancelled = false;
        try {
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(getString(R.string.download_error_file_exists,
                    target.getName()));
            }
            HttpURLConnection connection = (HttpURLConnection)
                new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException(getString(R.string.download_error_http, code,
                        connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                List<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                {
                    throw new IOException(getString(R.string.download_error_mime_type, type));
                }
                long total = Math.max(connection.getContentLengthLong(), 0);
                long bytes = 0;
                try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; !cancelled && (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        send(reply("PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                        cancelled = isCancelled(request);
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            if (cancelled) {
                part.delete();
                send(reply("CANCELLED", request));
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_error_write, target.getName()));
            }
            send(reply("DOWNLOADED", request));
        }
        catch (IOException e) {
            part.delete();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private static Intent reply(String name, Intent request) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
