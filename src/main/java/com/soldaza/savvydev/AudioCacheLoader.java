package com.soldaza.savvydev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into the map registered under that name, its entries winning,
 * or registers a new map with them (a merge needs the stale file's map registered), and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.soldaza.savvydev.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap loaded = new AudioCacheMap(null);
        String result = "LOADED";
        try {
            loaded.load(this, filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map != null) {
                map.copyFrom(loaded);
            }
            else {
                AudioCacheService.registerMap(filename, loaded);
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
