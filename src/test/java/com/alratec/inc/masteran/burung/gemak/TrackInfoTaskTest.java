/*
 * Tests three background tasks that fetch stream or track details. ShoutcastInfoTask runs against
 * a throwaway local HttpServer, while AssetInfoTask and UrlInfoTask read tags registered on
 * Robolectric's ShadowMediaMetadataRetriever. Each test passes a Recorder as the listener, starts
 * the task, then calls Recorder.await, which polls while idling the main looper so that posted
 * callbacks run there. Error codes are compared as the list's string form: -1 for a 200 page
 * without a status line, -3 for a 404, and -2 for a refused connection.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /** Records what a task hands its listener, as the screens' helpers receive it. */
    static class Recorder implements ShoutcastInfoTask.TrackLoadListener, TrackInfoListener
    {
        final List<Integer> errors = new ArrayList<Integer>();
        /**
         * Only the two success callbacks set this flag, so an error test's await passes only if
         * the task also calls onInfoLoaded, here with null.
         */
        volatile boolean done;
        ShoutcastInfo info;
        TrackInfo tags;

        @Override
        public void onInfoLoaded(ShoutcastInfo info)
        {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            this.info = info;
            done = true;
        }

        @Override
        public void onLoadError(String url, int code)
        {
            // The reported url must be the one passed to execute, rebuilt from port.
            assertEquals("http://127.0.0.1:" + port + "/stream", url);
            errors.add(code);
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            tags = info;
            done = true;
        }

        /**
         * Set by the caller before execute, because onLoadError reads it.
         */
        int port;

        Recorder await() throws InterruptedException
        {
            // 500 rounds of 20 ms allow about ten seconds before the assertTrue below fails.
            for (int i = 0; i < 500 && !done; i++)
            {
                Thread.sleep(20);
                // Runs whatever the task has posted to the main looper, which is where the
                // callbacks assert they arrive.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(done);
            return this;
        }
    }

    private Recorder status(String page, int code) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task is given a /stream url yet its status comes only from this context, so it must
        // request /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            Recorder recorder = new Recorder();
            recorder.port = server.getAddress().getPort();
            new ShoutcastInfoTask(recorder).execute("http://127.0.0.1:" + recorder.port + "/stream");
            return recorder.await();
        }
        finally
        {
            // Stopped in finally, only after await returns or fails, so the server stays up until
            // the callback.
            server.stop(0);
        }
    }

    @Test
    public void statusPageGivesTheServersStatus() throws Exception
    {
        // The fields read in order as 12 current, 1 online, 40 peak, 100 max, 9 unique and 128
        // bitrate; the comma inside the title survives, so only the first six commas split.
        Recorder got = status("<html><body>12,1,40,100,9,128,Gemak, live at dawn</body></html>", 200);
        assertEquals(0, got.errors.size());
        assertEquals(12, got.info.currentListeners);
        assertEquals(1, got.info.online);
        assertEquals(40, got.info.peakListeners);
        assertEquals(100, got.info.maxListeners);
        assertEquals(9, got.info.uniqueListeners);
        assertEquals(128, got.info.bitrate);
        assertEquals("Gemak, live at dawn", got.info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusIsReportedAsNoStatusHere() throws Exception
    {
        Recorder page = status("<html><body>Welcome</body></html>", 200);
        assertEquals("[-1]", page.errors.toString());
        assertNull(page.info);
        Recorder missing = status("Not found", 404);
        assertEquals("[-3]", missing.errors.toString());
        assertNull(missing.info);
    }

    @Test
    public void refusedConnectionIsAPassingFault() throws Exception
    {
        // Binding and then stopping yields a port that nothing listens on, so the connection is
        // refused.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Recorder recorder = new Recorder();
        recorder.port = closed.getAddress().getPort();
        closed.stop(0);
        new ShoutcastInfoTask(recorder).execute("http://127.0.0.1:" + recorder.port + "/stream");
        assertEquals("[-2]", recorder.await().errors.toString());
        assertNull(recorder.info);
    }

    @Test
    public void assetTagsAreRead() throws Exception
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio201883/gemak_jantan.ogg");
        // The shadow matches metadata by data source, so this must be the same descriptor, offset
        // and length the task passes on.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gemak Jantan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Burung Gemak");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2017");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        Recorder recorder = new Recorder();
        new AssetInfoTask(recorder).execute(afd);
        TrackInfo tags = recorder.await().tags;
        assertEquals("Gemak Jantan", tags.title);
        assertEquals("Burung Gemak", tags.artist);
        assertEquals("2017", tags.year);
        assertEquals("Nature", tags.genre);
        // No album was registered, so the field stays null.
        assertNull(tags.album);
    }

    @Test
    public void urlTagsAreReadAndAFileWithoutTagsGivesNull() throws Exception
    {
        String url = "http://127.0.0.1:8765/ep1.mp3";
        // Keyed by the url with an empty header map; no server runs on 8765 because the shadow
        // supplies the tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast Gemak");
        Recorder recorder = new Recorder();
        new UrlInfoTask(recorder).execute(url);
        assertEquals("Podcast Gemak", recorder.await().tags.album);

        Recorder none = new Recorder();
        // No metadata is registered for this path, so onTrackInfo is called with null.
        new UrlInfoTask(none).execute("/sdcard/none.mp3");
        assertNull(none.await().tags);
    }
}
