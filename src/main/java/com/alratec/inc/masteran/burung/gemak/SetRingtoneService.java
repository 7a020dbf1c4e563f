/*
 * Handles each request on the IntentService's worker thread, one at a time. It reads the track,
 * its asset folder and the sound type from extras named with the P prefix. The track is copied
 * from the app's assets or from its URL into shared storage, either through the media store
 * (Android Q on) or as a direct file that is then registered. The resulting media-store URI
 * becomes the system default for that type. Any exception in these steps switches the outcome to
 * the ERROR broadcast and the failure toast.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared folder for
 * that kind of sound, adds it to the media store and makes it the default. The outcome is
 * broadcast and told to the user.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and both broadcast actions start with this prefix, so callers and receivers
     * must build the same names.
     */
    private static final String P = "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = (AudioItem) intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Computed before the try because both the success and the failure messages name the kind
        // of sound.
        int kind = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
        String result = P + "RINGTONE_SET";
        String message;
        try
        {
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment, for example "songs/a.mp3" gives
            // "a.mp3", for both asset paths and web URLs.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // For an asset, a non-empty folder is joined with "/": folder "audio" and url "a.mp3"
            // open "audio/a.mp3". Anything else is downloaded from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage is reached through the media store, which makes the file.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The media store creates the file under this shared folder. insert returns null
                // if it refuses, and out then stays null so the check below reports it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            }
            else
            {
                // Before Q the file is written straight into the public folder. If mkdirs fails,
                // FileOutputStream throws and the catch reports the error.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                // The DATA column points the new media-store row at the file written below.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try
            {
                // Checked inside the inner try so the finally still closes the input stream opened
                // above.
                if (uri == null || out == null)
                {
                    throw new IOException("Not added to the media store: " + name);
                }
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                // out is null when the media store gave no URI on the Q path.
                if (out != null)
                {
                    out.close();
                }
                in.close();
            }
            // Runs only after the copy finished and both streams are closed. Without permission to
            // write system settings this throws, and the catch below reports the failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(R.string.sound_set, item.title, getString(kind));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The broadcast action becomes the error one; the message names only the kind of
            // sound.
            result = P + "ERROR";
            message = getString(R.string.unable_to_set_sound, getString(kind));
        }
        Intent broadcast = new Intent(result);
        // With this category added, a receiver's intent filter must list the default category as
        // well as the action to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
        final String toast = message;
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper. The
        // application context is used because the service may stop once this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
