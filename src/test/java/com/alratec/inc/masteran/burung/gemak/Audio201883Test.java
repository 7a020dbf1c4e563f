/*
 * Robolectric tests of the audio screen set up by AudioScreenTest. They check the share text
 * before and after track info arrives. They check that refusing the settings or storage permission
 * stops a ringtone request before any service starts. They also check the m:ss and h:mm:ss time
 * formats.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio201883Test extends AudioScreenTest
{
    @Override
    int section()
    {
        return 0;
    }

    @Test
    public void nowPlayingTextPutsAlbumArtistAndYearInBrackets() throws Exception
    {
        assertEquals("Listening to Gemak Jantan", shareOfFirstTrack());
        // Once the track's tags are known, album, artist and year are added in brackets, separated
        // by commas.
        assertEquals("Listening to Gemak Jantan (Masteran, Burung Gemak, 2017)", shareAfterTrackInfo());
    }

    @Test
    public void refusedPermissionsSetNoSound()
    {
        // First case: writing system settings is refused. After confirming the dialog, the screen
        // sends the user to a settings screen, and cancelling there must not go on to ask for the
        // storage permission.
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Second case: settings may be written, so the storage permission is asked for. Denying it
        // must start no service, so nothing is copied or set.
        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        PermissionRequest request = new PermissionRequest(screen);
        screen.onRequestPermissionsResult(request.code, request.permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The storage permission the screen last asked for. */
    static class PermissionRequest
    {
        /**
         * The request code is echoed back so the screen can match the answer to the request it
         * made.
         */
        final int code;
        final String[] permissions;

        PermissionRequest(Activity screen)
        {
            code = shadowOf(screen).getLastRequestedPermission().requestCode;
            permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            // Fails the test when the screen asked for some other permission first.
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", permissions[0]);
        }
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursWhenLong()
    {
        assertEquals("0:00", TimeFormat.format(0));
        // 61999 ms truncates to 61 s, so the 999 ms are dropped and it prints as 1 minute 1
        // second.
        assertEquals("1:01", TimeFormat.format(61999));
        // 3723000 ms is 3723 s, at least an hour, so it prints as 3723/3600 = 1 hour, 3723/60 % 60
        // = 2 minutes and 3723 % 60 = 3 seconds.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
