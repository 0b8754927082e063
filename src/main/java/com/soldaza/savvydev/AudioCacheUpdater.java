package com.soldaza.savvydev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for another cache file than the current one.
 * In the map of AUDIO_CACHE_FILENAME (the one registered under that name, else the one saved in
 * that file, else a new one) KEY becomes downloaded, with its file at PATH, and the map is saved
 * to the file. Answers SAVED, or ERROR when the file can't be read or written, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.soldaza.savvydev.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.soldaza.savvydev.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String urlPath = intent.getStringExtra(EXTRA + "KEY");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    // the file was never saved: its map starts empty
                }
            }
            map.setDownloaded(urlPath, true);
            map.setPath(urlPath, intent.getStringExtra(EXTRA + "PATH"));
            map.setState(urlPath, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
