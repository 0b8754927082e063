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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
