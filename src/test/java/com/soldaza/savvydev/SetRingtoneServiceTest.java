/*
 * Calls setSound twice on one created service: first with a readable 3-byte stream as an alarm,
 * then with a stream that throws on every read as a ringtone. It then checks the first MediaStore
 * insert's values, that the default alarm URI points to a row under the external audio table, that
 * the default ringtone stays unset, and that one RINGTONE_SET broadcast and then one ERROR
 * broadcast arrived, in call order.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void trackBecomesTheAlarmSoundAndRingtoneSetIsBroadcastOrErrorWhenItCannotBeCopied() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Every category an intent carries must be in the filter, so adding DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        service.setSound(new ByteArrayInputStream(new byte[] {1, 2, 3}), "tone.ogg", "Tone", RingtoneManager.TYPE_ALARM);
        service.setSound(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable track");
            }
        }, "other.ogg", "Other", RingtoneManager.TYPE_RINGTONE);
        // LocalBroadcastManager delivers through the main looper, so the broadcast list fills only
        // after this idle.
        ShadowLooper.idleMainLooper();

        // Index 0 is the alarm's insert, the only one whose values are checked.
        ContentValues values = shadowOf(service.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Alarms", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM).toString()
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // The failed copy leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), broadcasts);
    }
}
