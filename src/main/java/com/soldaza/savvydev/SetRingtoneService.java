package com.soldaza.savvydev;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: the track is copied
 * through MediaStore into the shared Ringtones, Notifications or Alarms folder and made that
 * type's default sound with RingtoneManager; RINGTONE_SET is broadcast, or ERROR when it could not
 * be done. The screens start it with the track (AUDIO_ITEM), its playlist's folder (AUDIO_FOLDER)
 * and the type (RINGTONE_TYPE, a RingtoneManager TYPE_ constant).
 */
public class SetRingtoneService extends Service {
    static final String ACTION_RINGTONE_SET = "com.soldaza.savvydev.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.soldaza.savvydev.SetRingtoneService.ERROR";
    static final String EXTRA_AUDIO_ITEM = "com.soldaza.savvydev.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.soldaza.savvydev.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.soldaza.savvydev.SetRingtoneService.RINGTONE_TYPE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Opens the track by its kind and sets it on a worker thread, then stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream audio;
                try {
                    audio = open(item, folder);
                } catch (IOException | RuntimeException e) {
                    audio = null;
                }
                if (audio != null) {
                    setSound(audio, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
                } else {
                    LocalBroadcastManager.getInstance(SetRingtoneService.this)
                            .sendBroadcast(new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** The track's audio: an asset (within the playlist's folder), a raw resource, a file or an http URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.source) {
            case ASSET:
                return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            case RAW_RESOURCE:
                return getResources().openRawResource(getResources().getIdentifier(item.uri, "raw", getPackageName()));
            case LOCAL_FILE:
                return new FileInputStream(item.uri);
            case HTTP:
                return new URL(item.uri).openStream();
            default:
                return null;
        }
    }

    /** Copies the track's audio (closed afterwards) and sets it; blocks, so it runs off the main thread. */
    void setSound(InputStream audio, String fileName, String title, int type) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String result = ACTION_RINGTONE_SET;
        try (InputStream in = audio) {
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            try (OutputStream out = resolver.openOutputStream(sound)) {
                in.transferTo(out);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException e) {
            result = ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
