/*
 * Tests five per-screen playlist managers, each an IntentService, through the intents their
 * screens send: SAVE and LOAD of a JSON file, EXPAND of resource track lists that can pull in an
 * RSS feed, and CANCEL. A Manager adapter pairs each service class with its screen's action and
 * broadcast prefix and with the static playlist accessors, which every screen names differently.
 * Each test sets the static playlist, starts the service, then polls the broadcasts its worker
 * thread sends, so old broadcasts must be cleared first and results are read in arrival order. A
 * local HTTP server on port 8765 serves the feed.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extras share one prefix for every screen, e.g. EXTRA + "FILENAME" gives
     * com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME, while actions and
     * broadcasts use each screen's own prefix.
     */
    static final String P = "com.alratec.inc.masteran.burung.gemak.";
    static final String EXTRA = P + "PlaylistManager.extra.";

    /** A manager and its own names for the playlist it shares with its screen. */
    static abstract class Manager
    {
        /**
         * The service class that handle and start build and address.
         */
        final Class<? extends IntentService> type;
        /**
         * For screen Audio201883 this is
         * com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager., to which action. or
         * broadcast. and a name are appended.
         */
        final String prefix;

        Manager(Class<? extends IntentService> type, String screen)
        {
            this.type = type;
            this.prefix = P + screen + ".PlaylistManager.";
        }

        /**
         * Reaches the static playlist the service and its screen share, so a playlist set here is
         * the one the service works on.
         */
        abstract void set(Playlist playlist);

        abstract Playlist get();

        /** Starts the manager with an intent as the screen does and waits for its broadcasts. */
        Intent handle(String action, Intent extras)
        {
            // Clearing first makes await count only this request's broadcasts; otherwise an
            // earlier request's broadcast would come back as the result.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // Each call builds and creates a fresh service instance and returns the first
            // broadcast it sends.
            return await(start(Robolectric.buildService(type, null).create(), action, extras), 1).get(0);
        }

        ServiceController<? extends IntentService> start(ServiceController<? extends IntentService> controller,
                String action, Intent extras)
        {
            // The action reads like prefix + action.SAVE, and naming the service class makes the
            // intent explicit so it reaches that manager only.
            Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
            // IntentService passes the intent to its worker thread, so results arrive later; this
            // is why callers poll with await instead of reading broadcasts at once.
            return controller.withIntent(intent.putExtras(extras)).startCommand(0, 1);
        }
    }

    /** Waits for the manager's worker thread to send the given number of broadcasts. */
    static List<Intent> await(Object unused, int count)
    {
        // Polls every 20 ms for up to 10 seconds, rereading the shadow's broadcast list on each
        // pass; the first argument is evaluated before polling begins, which lets callers start
        // the service inline.
        long end = System.currentTimeMillis() + 10000;
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        while (sent.size() < count && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // An interrupt becomes a test failure, since the wait cannot be resumed.
                throw new AssertionError(e);
            }
            sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        }
        // The message shows how many arrived; all broadcasts so far are returned, which may be
        // more than count.
        assertTrue("broadcasts: " + sent.size(), sent.size() >= count);
        return sent;
    }

    /**
     * Index 0 is Audio201883 and index 4 is Audio201890, which the single-manager tests rely on.
     */
    static final Manager[] MANAGERS = {
        new Manager(Audio201883_PlaylistManager.class, "Audio201883") {
            void set(Playlist p) { Audio201883_PlaylistManager.setCurrentPlaylist(p); }
            Playlist get() { return Audio201883_PlaylistManager.getCurrentPlaylist(); } },
        new Manager(Audio201885_PlaylistManager.class, "Audio201885") {
            void set(Playlist p) { Audio201885_PlaylistManager.setPlaylist(p); }
            Playlist get() { return Audio201885_PlaylistManager.getPlaylist(); } },
        new Manager(Audio201886_PlaylistManager.class, "Audio201886") {
            void set(Playlist p) { Audio201886_PlaylistManager.setCurrentPlaylist(p); }
            Playlist get() { return Audio201886_PlaylistManager.getCurrentPlaylist(); } },
        new Manager(Audio201887_PlaylistManager.class, "Audio201887") {
            void set(Playlist p) { Audio201887_PlaylistManager.setLoadedPlaylist(p); }
            Playlist get() { return Audio201887_PlaylistManager.getLoadedPlaylist(); } },
        new Manager(Audio201890_PlaylistManager.class, "Audio201890") {
            void set(Playlist p) { Audio201890_PlaylistManager.setPlaylist(p); }
            Playlist get() { return Audio201890_PlaylistManager.getPlaylist(); } },
    };

    /**
     * Builds a playlist from four resource string arrays and gives it the given id.
     */
    static Playlist bundled(int files, int titles, int descriptions, int types, String id)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.fromResources(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
    }

    static Intent fileName(String name)
    {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void saveThenLoadRoundTripsThroughEachManager()
    {
        for (Manager manager : MANAGERS)
        {
            // Every manager gets the same Audio201885 playlist, and each pass overwrites
            // list.json, so each save must come before its own load.
            Playlist playlist = bundled(R.array.Audio201885_track_files, R.array.Audio201885_track_titles,
                    R.array.Audio201885_track_descriptions, R.array.Audio201885_track_types, "Audio201885/list");
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            manager.set(playlist);
            Intent saved = manager.handle("SAVE", fileName("list.json"));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());

            // Clearing the shared playlist makes get after LOAD return what was read from the
            // file, not the object saved.
            manager.set(null);
            // A maximum age of 86400000 ms is one day, well above the age of the file just
            // written.
            Intent loaded = manager.handle("LOAD", fileName("list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            Playlist read = manager.get();
            assertEquals(3, read.size());
            assertEquals("Gemak Pikat", read.getItem(1).title);
            assertEquals("gemak_pikat.ogg", read.getItem(1).url);
            assertTrue(read.getItem(1).isAsset());
            // The folder read back is Audio201885, the same as the part of the id before the
            // slash.
            assertEquals("Audio201885", read.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
            // isSameAs compares ids, so the loaded list must keep the saved one.
            assertTrue(read.isSameAs(playlist));
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception
    {
        Manager manager = MANAGERS[0];
        // A name with no file behind it gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = manager.handle("LOAD", fileName("none.json"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.json");
        try (FileOutputStream out = new FileOutputStream(old))
        {
            // The timestamp is two days back, now minus 172800000 ms, which is older than the
            // one-day limit passed below, so the load must report STALE.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"id\":\"x\",\"name\":\"x\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        Intent stale = manager.handle("LOAD", fileName("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The same status must also be readable later through readStatus, outside the broadcast.
        assertEquals(PlaylistStatus.STALE, Audio201883_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    static HttpServer serveFeed() throws Exception
    {
        // The port must match the enclosure addresses in the feed; a backlog of 0 means the system
        // default, and creation fails if the port is taken.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/feed.xml", exchange -> {
            // Three items: two with audio enclosures and a text-only one in between; the second
            // description is CDATA holding markup.
            byte[] body = ("<?xml version=\"1.0\"?><rss><channel><title>Podcast</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://localhost:8765/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title><description>Text only</description></item>"
                    + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
                    + "<enclosure url=\"http://localhost:8765/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            // The length sent is the body's exact size, so the client reads a fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The four Audio201890 track arrays plus SAVE_AFTER_EXPANDING make one EXPAND also save to
     * Audio201890_playlist.json, giving two broadcasts.
     */
    static Intent expandExtras()
    {
        return fileName("Audio201890_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio201890_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio201890_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio201890_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio201890_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandPutsTheFeedsEpisodesInItsPlaceAndSaves() throws Exception
    {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio201890_track_types,
                R.array.Audio201890_track_files));
        Manager manager = MANAGERS[4];
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        template.id = "Audio201890/playlist_676856_633959_201890";
        manager.set(template.build());
        HttpServer server = serveFeed();
        List<Intent> sent;
        try
        {
            // Two broadcasts are awaited: PLAYLIST_EXPANDED, then PLAYLIST_SAVED from the save
            // that follows.
            sent = await(manager.start(Robolectric.buildService(manager.type, null).create(), "EXPAND", expandExtras()), 2);
        }
        finally
        {
            // Stopping in finally frees the port even when the wait fails; stop(0) does not wait
            // for open exchanges.
            server.stop(0);
        }
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = manager.get();
        // Five items: the three that remain even without the feed, index 2 being a live stream,
        // plus the two episodes with enclosures; the text-only item adds nothing.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(2).source.isLiveStream());
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals("http://localhost:8765/ep2.mp3", expanded.getItem(4).url);
        // The CDATA description keeps its markup as plain text.
        assertEquals("Second <b>one</b>", expanded.getItem(4).description);
        assertTrue(expanded.getItem(4).isDownloadable());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio201890_playlist.json").exists());

        // Without the feed's server the feed adds nothing and the rest still builds.
        manager.handle("EXPAND", expandExtras());
        // The server is stopped by now, so this expansion gets no episodes and only the three
        // other items remain.
        assertEquals(3, manager.get().size());
    }

    @Test
    public void cancelledOrIncompleteExpandEndsInOneError()
    {
        for (Manager manager : MANAGERS)
        {
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
            template.id = "list";
            manager.set(template.build());
            Intent incomplete = expandExtras();
            // Without the titles array the expansion cannot run and ends with status
            // ERROR_EXPANDING.
            incomplete.removeExtra(EXTRA + "TITLES_RES_ID");
            assertEquals("ERROR_EXPANDING", manager.handle("EXPAND", incomplete).getStringExtra(EXTRA + "STATUS"));

            // The next request's error comes right after the cancelled one.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // One controller means CANCEL, EXPAND and SAVE reach the same service instance and its
            // worker in that order.
            ServiceController<? extends IntentService> controller =
                    manager.start(Robolectric.buildService(manager.type, null).create(), "CANCEL", new Intent());
            manager.start(controller, "EXPAND", expandExtras());
            // The SAVE has an empty file name so it fails; the first of the two broadcasts is the
            // cancelled expansion's ERROR, carrying the playlist id, and the second is
            // ERROR_SAVING.
            List<Intent> sent = await(manager.start(controller, "SAVE", fileName("")), 2);
            assertEquals(manager.prefix + "broadcast.ERROR", sent.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertNotNull(sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("ERROR_SAVING", sent.get(1).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
