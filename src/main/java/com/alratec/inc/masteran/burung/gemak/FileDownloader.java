/*
 * Downloads URLs to file paths on a single worker thread, so requests run one after another in the
 * order they arrive. Each start intent either queues a download or, for the CANCEL action, marks
 * its URL in a synchronized set that the worker checks between reads. A download checks the HTTP
 * status and the content type, broadcasts DOWNLOADING, then copies the body into the file. It ends
 * with a DOWNLOADED, CANCELLED or ERROR broadcast keyed by the source URL, and deletes the file on
 * cancel or error.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time to the path it is given, refusing answers of an unacceptable
 * type. A CANCEL for a URL stops its download, even while it runs.
 */
public class FileDownloader extends Service
{
    private static final String P = "com.alratec.inc.masteran.burung.gemak.";

    /**
     * One thread, so queued downloads never overlap; shutdownNow on destroy interrupts the running
     * one and drops the rest.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written from the main thread and read by the worker, hence synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Both actions identify a download by its FROM_URI.
        final String from = intent.getStringExtra(P + "extra.FROM_URI");
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // A cancel for a download still in the queue takes effect at its first read chunk, so
            // that download still connects and broadcasts DOWNLOADING before CANCELLED.
            cancelled.add(from);
        }
        else
        {
            // A new request clears an earlier cancel for the same URL, so that cancel does not
            // stop it.
            cancelled.remove(from);
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent, from);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent intent, String from)
    {
        String to = intent.getStringExtra(P + "extra.TO_PATH");
        File file = new File(to);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The Accept header value is passed through from the request.
            connection.setRequestProperty("Accept", intent.getStringExtra(P + "extra.ACCEPT_HEADER"));
            try
            {
                // Any status other than 200 becomes an IOException, so the catch deletes the file
                // and broadcasts ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // Only the media type before any parameters is compared: "text/html;
                // charset=utf-8" becomes "text/html", and a missing Content-Type becomes "".
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type))
                {
                    throw new IOException("Unacceptable type " + type);
                }
                send(new Intent(P + "FileDownloader.broadcast.DOWNLOADING").putExtra(P + "extra.FROM_URI", from)
                        .putExtra(P + "extra.TO_PATH", to));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    byte[] buffer = new byte[8192];
                    // read blocks until it has at least one byte and returns -1 at the end of the
                    // stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; )
                    {
                        // remove consumes the mark, so one cancel stops one download.
                        if (cancelled.remove(from))
                        {
                            // Closed before the delete; the finally closes it again, which has no
                            // effect on a closed FileOutputStream.
                            out.close();
                            file.delete();
                            send(new Intent(P + "FileDownloader.broadcast.CANCELLED").putExtra(P + "extra.FROM_URI", from));
                            // Returning skips DOWNLOADED, while both finally blocks still close
                            // the streams and disconnect.
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
            // AUTOPLAY is copied from the request, false when absent.
            send(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", from)
                    .putExtra(P + "extra.TO_PATH", to)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
        }
        catch (IOException e)
        {
            // The partial file is removed on any IOException, including a 15 second connect or
            // read timeout.
            file.delete();
            send(new Intent(P + "FileDownloader.broadcast.ERROR").putExtra(P + "extra.FROM_URI", from)
                    .putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
