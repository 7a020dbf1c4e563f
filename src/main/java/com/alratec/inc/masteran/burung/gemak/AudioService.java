/*
 * Plays the current track of a shared Playlist with one MediaPlayer at a time, in a service that
 * screens can bind to and that start intents also drive. Each start intent carries one of five
 * action strings, for play, pause, stop, previous and next. playCurrent releases the old player,
 * opens the track from the assets folder or from its URL, and prepares it asynchronously;
 * onPrepared then seeks and starts it. onCompletion advances the playlist or stops, and errors go
 * through fail, which stops. State is assigned only in setState, which mirrors it into the
 * playlist and broadcasts it; positions of paused and stopped tracks are kept by URL for a later
 * resume.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The player the audio screens bind to. It plays the tracks of the playlist a screen hands it,
 * goes on after the screen unbinds, and broadcasts every change of state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, broadcast and extra name the service builds.
     */
    private static final String P = "com.alratec.inc.masteran.burung.gemak.";

    /** Where the next play starts, in milliseconds, unless it resumes at the last position. */
    public int startPosition;
    /**
     * When true, onPrepared starts from the position saved for the track's URL instead of from
     * startPosition; onCompletion clears it before moving to the next track.
     */
    private boolean resumeFromLastPosition;
    /**
     * Positions in milliseconds, keyed by track URL. They are written on pause and on stop of a
     * prepared track, and removed when that track completes; two tracks with the same URL share
     * one entry.
     */
    private final Map<String, Integer> lastPositions = new HashMap<String, Integer>();

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release; it guards each call into the player that
     * needs a prepared player.
     */
    private boolean prepared;
    /**
     * The current track's title, or its URL when the title is null or empty.
     */
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one with no action matches none of the branches, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // Without the TRACK_INDEX extra the index is -1, which play treats as resume, or as
            // the current track.
            play(intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            // previous and next move the shared cursor first, and playCurrent then plays whatever
            // is current; when they return false, the current playback goes on untouched.
            if (playlist != null && playlist.previous())
            {
                playCurrent();
            }
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it just to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Frees the native player; no state broadcast goes out here.
        release();
        super.onDestroy();
    }

    public String getPlayAction() { return P + "audio.action.PLAY"; }

    public String getPauseAction() { return P + "audio.action.PAUSE"; }

    public String getStopAction() { return P + "audio.action.STOP"; }

    public String getPreviousAction() { return P + "audio.action.PREVIOUS"; }

    public String getNextAction() { return P + "audio.action.NEXT"; }

    public Playlist getPlaylist() { return playlist; }

    /** Adopts the screen's playlist itself, so both sides move the same cursor. */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getPlaybackState() { return state; }

    public String getNowPlayingText() { return nowPlayingText; }

    public void setResumeFromLastPosition(boolean resume) { resumeFromLastPosition = resume; }

    public boolean isPrepared() { return prepared; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** The current track comes from the network, not from the app's assets. */
    public boolean isStreaming()
    {
        // A Stopped player counts as not streaming even when the current item is remote.
        return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
    }

    /**
     * -1 while no player is prepared, which includes the Preparing state.
     */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            // The broadcast goes out only when the seek was applied, and carries the requested
            // position.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at the index; a paused track at that index, or at -1, resumes. */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        // Resumes only when paused and the index is -1 or the current one; the paused player still
        // holds its position, so start continues from there. Any other index while paused starts
        // that track anew.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex()))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1)
        {
            // -1 with no current track (currentIndex -1) becomes 0, the first track; with
            // currentIndex 3 it stays 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An index out of range is ignored without a broadcast.
        if (playlist.isValidIndex(index))
        {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void playCurrent()
    {
        // Releasing first keeps at most one MediaPlayer alive and leaves prepared false until the
        // new onPrepared.
        release();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
        // These two broadcasts go out before the data source is opened, so listeners see the new
        // track even when opening it then fails.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                // Asset tracks live under the playlist's folder when it is set: folder "sounds"
                // and url "a.mp3" give "sounds/a.mp3".
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(currentItem.url);
            }
            // Preparing is broadcast before prepareAsync, so it precedes the Playing that
            // onPrepared sends.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open the source, such as a missing asset, becomes an ERROR broadcast
            // followed by stop.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // With resume on and 42000 saved for the URL, the track starts at 42000; with resume off
        // or nothing saved it starts at startPosition, and 0 or less starts at the beginning.
        Integer last = lastPositions.get(currentItem.url);
        int position = resumeFromLastPosition && last != null ? last : startPosition;
        if (position > 0)
        {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // The completed track's saved position is dropped, so a later resume starts it from the
        // beginning.
        lastPositions.remove(currentItem.url);
        // Under ONE_TRACK, next returns true without moving, so the same track plays again from 0,
        // because startPosition and resume are reset below.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
        {
            startPosition = 0;
            resumeFromLastPosition = false;
            playCurrent();
        }
        else
        {
            // No next track: stop releases the player and broadcasts Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("Error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
        // Stopping after the broadcast makes ERROR arrive before the Stopped state.
        stop();
    }

    private void pause()
    {
        // Only a playing track pauses; in Preparing, Paused or Stopped nothing happens.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            // The saved position lets the track resume even after the player has been released.
            lastPositions.put(currentItem.url, player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // The position is read only from a prepared player, before release discards it.
        if (prepared && currentItem != null)
        {
            lastPositions.put(currentItem.url, player.getCurrentPosition());
        }
        release();
        setState(PlaybackState.Stopped);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Mirrors the state into the playlist, so code holding the same playlist object sees
            // it without binding.
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE 0 is the ordinal of PlayerType.STREAM; CURRENT_ITEM is null before any track
        // has been chosen.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent)
    {
        // Adds the default category to every broadcast, so only receivers whose filters list that
        // category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
