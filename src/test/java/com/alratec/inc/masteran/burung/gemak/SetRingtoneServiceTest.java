/*
 * Tests the service that makes an audio item the device's alarm or notification sound. Each test
 * starts it with the item, its folder and the sound type as extras, waits until both a broadcast
 * and a toast appear, then checks the result: for a bundled sound the new default alarm address,
 * the MediaStore row behind it and the copied bytes; for a missing sound the error broadcast and
 * the default still unset.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's extras and broadcast actions, e.g. P + "RINGTONE_SET".
     */
    static final String P = "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.";

    /** Starts the service with the screens' extras and waits for its broadcast and its toast. */
    private Intent set(AudioItem item, int type) throws Exception
    {
        // The folder and the item's file name together locate the asset; the first test compares
        // against Audio201883/gemak_jantan.ogg.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "Audio201883")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 500 passes of 20 ms, about ten seconds; each pass idles the main looper so a toast
        // posted to it gets shown, and the first broadcast is returned only once a toast exists as
        // well.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            if (!sent.isEmpty() && ShadowToast.shownToastCount() > 0)
            {
                // The broadcast must carry the DEFAULT category.
                assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
                return sent.get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast");
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1 or 0, closes it and returns the
     * bytes.
     */
    static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void bundledSoundBecomesTheAlarm() throws Exception
    {
        AudioItem item = new AudioItem("gemak_jantan.ogg", "Gemak Jantan", "", AudioItem.Source.ASSET);
        assertEquals(P + "RINGTONE_SET", set(item, RingtoneManager.TYPE_ALARM).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM);
        assertTrue(alarm.toString().startsWith("content://media/"));
        InputStream copy = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(alarm);
        InputStream bundled = RuntimeEnvironment.getApplication().getAssets().open("Audio201883/gemak_jantan.ogg");
        // The stored copy must match the bundled asset byte for byte.
        assertTrue(Arrays.equals(readAll(bundled), readAll(copy)));
        // The row behind the address must be flagged as an alarm, titled like the item and stored
        // under the alarms directory.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(alarm,
                new String[] {MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals("Gemak Jantan", row.getString(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        row.close();
        assertEquals("Gemak Jantan is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingSoundEndsInErrorWithNoDefaultChanged() throws Exception
    {
        // The test expects no asset with this name, so the service must fail.
        AudioItem item = new AudioItem("none.ogg", "None", "", AudioItem.Source.ASSET);
        assertEquals(P + "ERROR", set(item, RingtoneManager.TYPE_NOTIFICATION).getAction());
        // A failed attempt must leave the default notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
