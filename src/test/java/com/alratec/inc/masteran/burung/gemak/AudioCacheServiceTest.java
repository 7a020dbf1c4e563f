/*
 * Drives the audio cache service through start intents and direct calls, against a local HTTP
 * server on a free port. Commands go in through send. Results come back as broadcasts that await
 * collects while it also starts every service the cache asked for, since Robolectric only records
 * started services. The tests cover downloading, recognising an already cached file, deleting,
 * refusing a non-audio answer, and saving and loading cache files by name.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix for the action, broadcast and extra names built below.
     */
    static final String P = "com.alratec.inc.masteran.burung.gemak.";
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; base reads the bound port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/sound.mp3", "audio/mpeg", "ID3 sound bytes");
        // Served under an .mp3 path but typed as HTML, so only the content type shows it is not
        // audio.
        serve("/page.mp3", "text/html; charset=utf-8", "<html>not audio</html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void serve(String path, final String type, final String body)
    {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Starts the cache service with an intent as the screens do. */
    private void send(String action, String extra, String value)
    {
        // Names are built from the prefix, for example P + "AudioCache.action." + "DOWNLOAD" with
        // extra P + "extra.FROM_URI"; startCommand delivers the intent as the system would.
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, cache, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /**
     * Plays the host: starts each service the cache service asked for and delivers broadcasts,
     * until one with the given AudioCache action is sent.
     */
    private Intent await(String action) throws Exception
    {
        // Ten-second limit, because the results arrive asynchronously, after the HTTP round trip,
        // and are polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService(type, started).create();
                controller.startCommand(0, 1);
            }
            // Runs work posted to the main looper, so broadcasts it sends are recorded before the
            // scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            {
                if (sent.getAction().equals(P + "AudioCache.broadcast." + action))
                {
                    // Returns the first match and clears the recorded list, so a later await for
                    // the same action needs a new broadcast.
                    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
                    return sent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void downloadsAServedFileAndKnowsItIsCached() throws Exception
    {
        String url = base + "/sound.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        Intent done = await("DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        // The service maps the url to its file path; the file name keeps the .mp3 extension.
        File file = new File(cache.getPath(url));
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals("ID3 sound bytes", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(cache.getItem(url).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));

        // A second download of a complete item is answered with ALREADY_IN_CACHE and the existing
        // path in TO_PATH.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        send("DELETE", "FROM_URI", url);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The deleted url's status reads READY again.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void aTextAnswerIsRefused() throws Exception
    {
        String url = base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // The ERROR broadcast's FILE extra carries text containing the refused content type.
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(cache.getItem(url).complete);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndSwitchingSavesFirst() throws Exception
    {
        // switchCache loads the named file; LOADED is awaited before any entry is touched.
        cache.switchCache("Audio201885_cache.dat");
        await("LOADED");
        cache.setPath("http://host/a.mp3", "/data/a.mp3");
        cache.setStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        cache.setProgress("http://host/a.mp3", 1500);

        // Switching first saves the current entries, then loads the other file, which lacks the
        // entry set above.
        cache.switchCache("Audio201886_cache.dat");
        await("SAVED");
        await("LOADED");
        assertFalse(cache.contains("http://host/a.mp3"));

        // Loading the first file again by intent restores the path, status and progress set before
        // the switch.
        send("LOAD_CACHE", "FILENAME", "Audio201885_cache.dat");
        await("LOADED");
        assertEquals("/data/a.mp3", cache.getPath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://host/a.mp3"));
        assertEquals(1500, cache.getItem("http://host/a.mp3").progress);

        // The complete flag is saved and read back as well; isCached below depends on it surviving
        // the copy.
        cache.setComplete("http://host/a.mp3", true);
        send("SAVE_CACHE", "FILENAME", "copy.dat");
        await("SAVED");
        send("LOAD_CACHE", "FILENAME", "copy.dat");
        await("LOADED");
        assertTrue(cache.isCached("http://host/a.mp3"));
    }
}
