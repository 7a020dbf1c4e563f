/*
 * Runs the inherited audio-screen tests on the launcher entry at index 4, whose list mixes bundled
 * sounds, a live stream and episodes from a feed. A local HTTP server serves the feed and a stream
 * status page, and only tests that call serve start it. Requests to that page are counted, and its
 * answer can be switched to 404. The tests cover the list growing after a refresh and coming back
 * from the saved playlist file on reopen, the stream's Track info built from the status page, and
 * playing the stream by its url.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio201890Test extends AudioScreenTest
{
    private HttpServer server;
    /**
     * Counts hits on the status page, so a test can prove a stream whose page failed is not asked
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Read on the server's handler thread, hence volatile; false makes the page answer 404 with
     * the same body.
     */
    private volatile boolean hasStatusPage = true;

    @Override
    int section()
    {
        return 4;
    }

    /** The feed and stream server at the shipped address. */
    private void serve() throws Exception
    {
        server = PlaylistManagerTest.serveFeed();
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The track-info assertions read this comma list as 7 listeners, 5 unique, 20 peak
            // listeners and a 96 kbps bitrate, and take everything after the sixth comma as the
            // title shown under the stream name, its own comma included.
            byte[] body = "<html><body>7,1,20,50,5,96,Dawn chorus, live</body></html>".getBytes("UTF-8");
            // The body is the same for 404, so the empty status expected later comes from the
            // status code and not from the text.
            exchange.sendResponseHeaders(hasStatusPage ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stopServer()
    {
        // Null when the test never served, or when it already stopped the server and cleared the
        // field.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private int rows()
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void listExpandsWithTheFeedIsSavedAndLoadedAgain() throws Exception
    {
        // Opened without the feed's server: the bundled sounds and the stream show.
        assertEquals(3, rows());
        assertTrue(item(2).source.isLiveStream());
        // The playlist file already exists after the first open, before any refresh has reached
        // the feed.
        assertTrue(new File(screen.getFilesDir(), "Audio201890_playlist.json").exists());

        serve();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A non-null action view marks the refresh as running; its removal is awaited below as the
        // end of the refresh.
        assertNotNull(refresh.getActionView());
        // Five rows: the earlier three, with the two feed episodes after the stream, which keeps
        // index 2.
        host.runUntil(() -> rows() == 5);
        assertTrue(item(2).source.isLiveStream());
        assertEquals("Episode 1", item(3).title);
        assertEquals("Episode 2", item(4).title);
        assertTrue(item(4).isDownloadable());
        host.runUntil(() -> refresh.getActionView() == null);

        // Clearing the field keeps stopServer from stopping the server a second time.
        server.stop(0);
        server = null;
        controller.pause().stop().destroy();
        // Without the server, only the saved file holds the episodes.
        open(screen.getClass(), screen.getIntent());
        assertEquals(5, rows());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatusAndAPagelessStreamIsNotAskedAgain() throws Exception
    {
        serve();
        contextMenu(2, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        assertEquals("Radio Gemak\n\nDawn chorus, live", dialogTitle(screen));
        String status = ((TextView) dialogView(screen).findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online\nListeners: 7 (5 unique)\nPeak listeners: 20"));
        assertTrue(status.endsWith("Bitrate: 96 kbps"));
        closeTrackInfo();

        // Robolectric shows a managed dialog's first contents again, so the screen's own fields
        // tell what the dialog would show from here on.
        Audio201890 radio = (Audio201890) screen;
        // From here the page answers 404; the count of two below is the earlier successful lookup
        // plus this one.
        hasStatusPage = false;
        contextMenu(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> "Radio Gemak".equals(radio.trackInfoTitle));
        assertEquals("", radio.trackInfoShoutcast);
        assertEquals(2, statusRequests.get());
        // Clearing the title lets the wait below notice the next lookup finishing; the count still
        // being two shows the page was not requested for it.
        radio.trackInfoTitle = null;
        contextMenu(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> "Radio Gemak".equals(radio.trackInfoTitle));
        assertEquals(2, statusRequests.get());
        assertEquals("", radio.trackInfoShoutcast);
    }

    @Test
    public void playingTheLiveStreamPlaysItByUrl()
    {
        row(2).performClick();
        host.run();
        assertTrue(host.player().isPlaying());
        assertTrue(host.player().isStreaming());
        assertEquals("http://localhost:8765/stream", host.player().getCurrentItem().url);
        assertTrue(text(R.id.track_title).contains("Radio Gemak"));
    }
}
