/*
 * Tests the playback service by binding to it as a screen does, then feeding it command intents
 * and reading its state from the broadcasts it sends and from its getters. Robolectric's media
 * player shadow gives every source a 2000 ms length, so playback moves only when the main looper's
 * clock is advanced. The bundled playlist of the first audio screen is set before each test, and
 * one test swaps in a one-track stream list whose data source fails.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    static final String P = "com.alratec.inc.masteran.burung.gemak.";
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes()
    {
        // Every data source gets a 2000 ms length and no preparation delay, so a play command
        // reaches Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent bind = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a binder that holds a reference to the service; the test takes the
        // service from it as a bound screen would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = PlaylistManagerTest.bundled(R.array.Audio201885_track_files, R.array.Audio201885_track_titles,
                R.array.Audio201885_track_descriptions, R.array.Audio201885_track_types,
                "Audio201885/playlist_676856_633959_201885");
        service.setPlaylist(playlist);
    }

    private void send(String action, int index)
    {
        // Clears earlier broadcasts, so states() sees only those caused by this command.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        controller.withIntent(new Intent(action, null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Runs the work the command posted, so its broadcasts are recorded before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states()
    {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED"))
            {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsABundledTrackThenPausesAndResumes()
    {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Gemak Pikat", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPrepared());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The broadcast at index 1 of this command carries the now-playing text.
        Intent text = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("Gemak Pikat", text.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // Advancing the clock 500 ms moves the shadow player's position, so the paused position is
        // at least 500 and resuming keeps it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", states().toString());
        int position = service.getCurrentPosition();
        assertTrue(position >= 500);
        send(service.getPlayAction(), 1);
        assertEquals("[Playing]", states().toString());
        assertEquals(position, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("[Stopped]", states().toString());
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionAtTheLastTrackFollowsTheRepeatMode()
    {
        // Track 2 is the last one; each 2100 ms idle passes the 2000 ms length, so one completion
        // happens per idle.
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completion wraps from the last track to index 0, shown by its
        // now-playing text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Gemak Gacor", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completion at the last track stops playback and leaves the index at 2.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist()
    {
        send(service.getPlayAction(), 2);
        // Next at the last track with repeat off changes nothing: no state broadcast, and the
        // index stays 2.
        send(service.getNextAction(), -1);
        assertEquals("[]", states().toString());
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1, playlist.getCurrentIndex());
        // Sets the field directly instead of calling setRepeatMode; next then wraps from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aDataSourceThatFailsGivesErrorAndStopped()
    {
        // The shadow throws this IOException when the stream url is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("No stream"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio201890/x", "x");
        service.setPlaylist(builder.addTracks(new String[] {"http://localhost:8765/stream"}, new String[] {"Radio"},
                new String[] {""}, new String[] {"stream"}).build());
        send(service.getPlayAction(), 0);
        // Among this command's broadcasts, the one at index 2 is the error, carrying the
        // exception's message.
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(2);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("No stream", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Stopped is the only state reported; neither Preparing nor Playing is broadcast.
        assertEquals("[Stopped]", states().toString());
    }
}
