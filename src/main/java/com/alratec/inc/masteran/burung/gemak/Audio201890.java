/*
 * An Android screen that shows a playlist of audio tracks and lets the user play them through a
 * bound AudioService. The playlist is built in one of two ways. It is either built at once from
 * four resource arrays, or loaded and expanded in the background by Audio201890_PlaylistManager,
 * which replies through broadcasts handled by PlaylistManagerReceiver. Playback changes reach the
 * screen as broadcasts to AudioServiceReceiver and through a one-second position poll, and they
 * drive the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are
 * stored in a shared preferences file and pushed to both the local and the service playlist.
 * Lifecycle order matters: onCreate builds views and the playlist, onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row tap and row
 * context-menu callback. onItemTap plays the tapped row, and onCreateTrackMenu fills that row's
 * context menu.
 */
public class Audio201890 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemTapListener, PlaylistAdapter.OnItemContextListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen for the life of the
     * process; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for five service broadcasts and unregistered in onStop, so it only
     * reacts while the screen is started. It is an inner class, so it reads and writes the
     * screen's fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Drops every broadcast unless the bound service holds the same playlist as this
            // screen. This keeps another screen's playback from moving this seek bar or title. It
            // also means broadcasts that arrive before binding finishes are ignored.
            if ( !isCurrentPlaylistPlaying() )
            {
                return;
            }

            if ( "com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The extra must hold the exact name of a PlaybackState constant. Enum.valueOf
                // throws on any other string, and on null.
                String stateName = intent.getStringExtra( "com.alratec.inc.masteran.burung.gemak.extra.STATE" );
                intent.getIntExtra( "com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0 );

                switch ( AudioService.PlaybackState.valueOf( stateName ) )
                {
                    // Preparing means a new track is loading. The title is taken from the service,
                    // the pause button is shown, and progress is reset to 0:00 before any position
                    // arrives.
                    case Preparing:

                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        if ( blinkTask != null )
                        {
                            // The blinker toggles the time label's visibility, so stopping it
                            // mid-cycle could leave the label hidden. Visibility is therefore
                            // forced back on right after stopping it.
                            if ( currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    // updateSeekBar rereads the duration and position from the service and starts
                    // the one-second progress poll, since the service is now playing.
                    case Playing:

                        updateSeekBar();
                        updatePlayPauseButtons( true );
                        if ( blinkTask != null )
                        {
                            if ( currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time label blinking; the label
                    // keeps blinking until a Preparing, Playing or Stopped state stops it.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;

                    case Stopped:

                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the bar up again before resetting it.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinkTask != null )
                        {
                            if ( currentTimeView != null )
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }
                        // Clears the title after a stop unless it already shows the no_track text.
                        // For example, "Song A" becomes an empty title, while the placeholder is
                        // left showing. A null statusText is also left alone.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    default:
                        break;
                }

                // Redraws every row after any state change, so the row markers follow the service.
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.alratec.inc.masteran.burung.gemak.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text becomes the no_track placeholder. A non-empty text is
                // blanked when the service is Stopped and the title is not already the
                // placeholder. For example, stopped with title "Song A" and incoming "Song B"
                // gives an empty title.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else
                {
                    if ( audioService != null )
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                        {
                            if ( statusText != null )
                            {
                                if ( !statusText.equals( getString( R.string.no_track ) ) )
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle( nowPlayingText );
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service duration. A missing extra reads as 0,
                    // and nothing changes while the bar is not resolved.
                    int position = intent.getIntExtra( "com.alratec.inc.masteran.burung.gemak.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormat.format( position ) );
                }
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.broadcast.ERROR".equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE" );

                // A null error message leaves the current title unchanged.
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The resulting playlist is fetched from the manager's static
     * getPlaylist, not from the broadcast extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Must be computed before the playlist field is replaced, because isSameAs
                // compares against the old list. It is true when the service is bound and either
                // has no playlist or holds this screen's previous one.
                boolean wasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

                // The modes stored in preferences override whatever modes the loaded playlist was
                // saved with.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio201890_PlaylistManager.getPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Carries the service's current track and playback state over to the new list
                    // before the adapter redraws it.
                    syncServicePlaylist( playlist );

                    refreshTrackList();

                    updateShuffleIcon( loadShuffleMode() );
                    updateRepeatIcon( loadRepeatMode() );

                    // Writes the freshly loaded list back to the manager's file through
                    // savePlaylist.
                    savePlaylist();

                    if ( wasPlaying )
                    {
                        // wasPlaying implies audioService was non-null, so the service gets the
                        // new list and starts from position 0.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // The seek bar refresh does not start the blinker, so a paused playback of
                    // this list restarts it here.
                    if ( audioService != null )
                    {
                        if ( isCurrentPlaylistPlaying() )
                        {
                            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                            {
                                if ( blinkTask != null )
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No stored playlist could be loaded, so it is built instead from the resource
                // arrays. expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR reply stops.
                expandPlaylist();
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Mirrors the PLAYLIST_LOADED branch but does not save. expandPlaylist already
                // asks the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio201890_PlaylistManager.getPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist( playlist );

                    refreshTrackList();

                    updateShuffleIcon( loadShuffleMode() );
                    updateRepeatIcon( loadRepeatMode() );

                    if ( wasPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion reply.
                progressIndicatorStop();
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }

            else if ( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusName = intent.getStringExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    // The STATUS extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has an effect here: it stops the spinner that expandPlaylist
                    // started. Other error statuses leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:

                            progressIndicatorStop();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two result broadcasts of
     * SetRingtoneService, which setAsRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Set when the binding connects and set to null in onDestroy. Most controls check it for null
     * before use, because clicks can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the download and delete context actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Together with serviceStarting, this keeps onStart and playTrack from binding twice, and
     * tells onStop whether an unbind is needed.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and shown again in
     * onCreate, and the receivers compare it with the no_track text.
     */
    private String statusText;
    /**
     * The setters look these views up lazily. trackTitleView is set to null in playTrack and
     * onStop, so the next updateSeekBar pulls a fresh title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * One Toast is reused by showToast, so quick repeated shuffle or repeat taps replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholders that applyToolbarColors overwrites. The active color tints the transport
     * buttons and text, and the inactive color tints the shuffle and repeat icons while they are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags decide which rows onCreateTrackMenu adds and whether onCreateOptionsMenu keeps
     * the share action. All start true; the ringtone row also needs telephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    // Blinks the current time while playback is paused
    private ProgressBlinker blinkTask = new ProgressBlinker( new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the label's visibility. Because blinkOn starts false, the first tick
            // hides the label. When the view is not resolved, neither visibility nor the phase
            // changes.
            if (currentTimeView != null)
            {
                if ( blinkOn )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkOn = !blinkOn;
            }
        }
    } );
    /**
     * Holds the blink phase. It is read only when the runnable runs, so declaring it after
     * blinkTask causes no initialization-order problem.
     */
    private boolean blinkOn = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the screen, the main
     * thread. Track-info work is posted here so dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Polls the service position once a second while it plays. It posts itself again only when
     * isPlaying is true, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position. The bar is given -1 as
                    // is and the label shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    @Override
    public void onClick( View view )
    {
        // The buttons wired in onCreate all land here; a null view does nothing.
        if ( view == null )
        {
            return;
        }

        int id = view.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // The service is given this screen's playlist before the start request, so Play
                // always plays this list. The track index is the playlist's current one, or 0 when
                // there is no playlist.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", ( ( playlist != null ) ? playlist.getCurrentIndex() : 0 ) );
                intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0 );

                // Playback starts with startService, so it keeps going after this screen unbinds
                // in onStop.
                startService( intent );
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }

        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }

        else if ( id == R.id.prev )
        {
            // When this list is the one in the service, the service changes track. Otherwise only
            // the local cursor moves and the rows are redrawn; nothing starts playing.
            if ( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == R.id.next )
        {
            if ( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else
            {
                if ( playlist != null )
                {
                    // MANUAL tells the playlist the move came from the user rather than from a
                    // track ending.
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }

        else if ( id == R.id.indicator_shuffle )
        {
            // The current mode comes from preferences, not the playlist. Any mode other than
            // SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches to SHUFFLE.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Each tap moves one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
            // toast naming the new mode.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch ( mode )
            {
                case OFF:

                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:

                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:

                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base activity uses these string-array entries as class names.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isParentReachable()
    {
        // The result depends only on the static checker shared by all instances.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, because
     * the buttons live in that layout. Saved state is restored before the playlist decision,
     * because the track-info flags pick the load's maximum age.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio201890_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            // With -1 (View.NO_ID), the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( -1 );

            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each control is optional. A missing id leaves that control unwired instead of throwing.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }

        // Becomes true when, at save time, the track-info dialog was showing or a track-info fetch
        // was pending.
        boolean mustShowTrackInfo = false;

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Tells RecyclerView that content changes do not change its own size, so it skips
        // re-measuring itself on adapter updates.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager( layoutManager );

        // -1 marks the app name as not yet resolved, so it is looked up once per instance.
        if ( appNameResId == -1 )
        {
	        appNameResId = AppInfo.getAppNameResId( this );
        }
        if ( savedInstanceState != null )
        {
            // The chained assignment restores showingTrackInfo and also seeds mustShowTrackInfo.
            // The keys must match those written in onSaveInstanceState.
            mustShowTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // A restored pending item means a fetch was running when the screen was destroyed. It
            // counts as showing track info, so the playlist load below uses maximum age 0.
            pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null )
            {
                mustShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );

            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The saved title is shown at once, so the strip is not blank while waiting for
                // the service to bind.
                setTrackTitle( statusText );
            }

            // progressPending means a spinner was requested before the menu existed;
            // onCreateOptionsMenu starts it once the refresh item is available.
            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        needsRefresh = false;

        // If the manager is already working, for example across a rotation, no new request is
        // sent; the pending reply will reach the receiver. The expandable flags are recomputed
        // only on a fresh start, because a restart already restored them.
        if ( Audio201890_PlaylistManager.isLoading( this ) )
        {
            if ( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable( this, R.array.Audio201890_track_types, R.array.Audio201890_track_files );
            }
            if ( Audio201890_PlaylistManager.isExpanding( this ) )
            {
                progressIndicatorStart();
            }
        }

        else
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio201890_track_types, R.array.Audio201890_track_files);
            // Expandable lists go through the manager. With no track info showing or pending, the
            // maximum age is 86400000 ms (24 hours); otherwise it is 0.
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                loadPlaylist( ( !showingTrackInfo && !mustShowTrackInfo ) ? 86400000L : 0L );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                // expandPlaylist uses the same id, so both paths produce playlists carrying one
                // id.
                builder.id = "Audio201890/playlist_676856_633959_201890";

                // Builds the list synchronously from the files, titles, descriptions and types
                // arrays; no broadcast is involved on this path.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, R.array.Audio201890_track_files,
                        R.array.Audio201890_track_titles, R.array.Audio201890_track_descriptions,
                        R.array.Audio201890_track_types );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors( -1 );
    }

    /**
     * Each item's id is the row position and its group picks the action; onContextItemSelected
     * reads both back. With no playlist or an out-of-range position the menu stays empty. The
     * track info row needs a non-null item, and the ringtone row needs telephony.
     */
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int position )
    {
	    if ( playlist != null )
	    {
            if ( playlist.isValidIndex( position ) )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    menu.setHeaderTitle( audioItem.title );

                    menu.add( TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info );
                }
                else
                {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }
                if ( showRingtoneOption && hasTelephony() )
                {
                    menu.add( RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone );
                }
                if ( showNotificationOption )
                {
                    menu.add( NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound );
                }
                if ( showAlarmOption )
                {
                    menu.add( ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound );
                }
                if ( showShareOption )
                {
                    menu.add( SHARE_GROUP, position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch ( id )
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll. Both OK and cancel clear showingTrackInfo,
            // so the dialog is not shown again after recreation.
            case TRACK_INFO_DIALOG:

                trackInfoView = LayoutInflater.from( Audio201890.this ).inflate( R.layout.audio_track_info, null );
                builder = new android.support.v7.app.AlertDialog.Builder( Audio201890.this );
                dialog = builder.setTitle( R.string.audio_context_menu_track_info )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
                break;

            case TRACK_INFO_PROGRESS_INDICATOR:

                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Canceling stops the running fetch and clears the pending item. It also removes
                // the dialog, so the next showDialog builds a new one and onPrepareDialog starts a
                // new fetch. Nothing happens when no task is pending.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( pendingInfoTask != null )
                        {
                            pendingInfoTask.cancel( true );
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( TRACK_INFO_PROGRESS_INDICATOR );
                        }
                    }
                } );
                break;

            default:

                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater m = getMenuInflater();
        m.inflate( R.menu.audio_list_options_menu, menu );
        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed.
        if ( showShareMenu )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        // The refresh item exists only for expandable playlists. It is kept in refreshMenuItem so
        // the spinner methods can swap its view, and a spinner requested before the menu existed
        // is started now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending )
            {
                progressIndicatorStart();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Calls the base activity's three-argument overload with this inflater and false.
        return super.onCreateOptionsMenu( m, menu, false );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) keeps the fetch's result from reaching this instance after it is destroyed.
        if ( pendingInfoTask != null )
        {
            pendingInfoTask.cancel( true );
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = false;

        switch ( item.getItemId() )
        {
            case R.id.share:

                String nowPlayingText = "";
                // Share text comes from the service while it is prepared, else from the local
                // current track, else from the app name.
                if ( audioService != null && audioService.isPrepared() )
                {
                    nowPlayingText = audioService.getNowPlayingText();
                    // The service text is wrapped in listening_to only when it is real, not empty
                    // and not the placeholder. For URL items the URL is appended after a space,
                    // for example the listening_to text for "Song A" followed by " " and the URL.
                    if ( nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = getString( R.string.listening_to, nowPlayingText );
                    }
                    else
                    {
                        nowPlayingText = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isUrl() )
                    {
                        if ( nowPlayingText.length() > 0 )
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                }
                else
                {
                    // With no prepared service, the text comes from the local current track, if
                    // one is selected.
                    if (playlist != null)
                    {
                        if ( playlist.getCurrentIndex() != -1 )
                        {
                            nowPlayingText = buildNowPlayingText( playlist.getCurrentItem() );
                        }
                    }
                }

                // Last fallback: the app's name inside listening_to.
                if ( nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );

                startActivity( intent );
                result = true;
                break;

            case R.id.stop:

                if ( audioService != null )
                {
                    Intent stop_intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stop_intent );
                }

                result = true;
                break;

            case R.id.refresh:

                // Saves the scroll row and current track first, so the list returns to the same
                // row once the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
                result = true;
                break;


            case R.id.shuffle_mode_on:

                // These two shuffle items leave result false, so the base onOptionsItemSelected
                // also receives them.
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;


            case R.id.shuffle_mode_off:

                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;


            case R.id.repeat_mode_off:

                // Without a playlist the repeat items are not handled here and go on to the base
                // activity.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    result = true;
                }
                break;


            case R.id.goto_current_track:

                // This item always shows the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the scroll row and track survive even if the process is killed
        // afterwards.
        savePlaybackState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance, which the platform
        // calls later only for configuration changes.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case TRACK_INFO_DIALOG:

                // Called on each showDialog. Each of the five sections hides its heading, divider
                // line and text together when its value is null or empty, so no empty headings
                // show.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( titleView != null )
                    {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            titleView.setText( trackInfoTitle );
                        }
                        else
                        {
                            titleView.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    TextView infoArtistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist == null || trackInfoArtist.length() == 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( infoArtistView != null )
                        {
                            infoArtistView.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( infoArtistView != null )
                        {
                            infoArtistView.setText( trackInfoArtist );
                            infoArtistView.setVisibility( View.VISIBLE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    TextView infoAlbumView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum == null || trackInfoAlbum.length() == 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( infoAlbumView != null )
                        {
                            infoAlbumView.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( infoAlbumView != null )
                        {
                            infoAlbumView.setText( trackInfoAlbum );
                            infoAlbumView.setVisibility( View.VISIBLE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    TextView infoYearView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear == null || trackInfoYear.length() == 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( infoYearView != null )
                        {
                            infoYearView.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( infoYearView != null )
                        {
                            infoYearView.setText( trackInfoYear );
                            infoYearView.setVisibility( View.VISIBLE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast == null || trackInfoShoutcast.length() == 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setText( trackInfoShoutcast );
                            shoutcastView.setVisibility( View.VISIBLE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription == null || trackInfoDescription.length() == 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }
                        if ( descriptionView != null )
                        {
                            descriptionView.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionView != null )
                        {
                            descriptionView.setText( trackInfoDescription );
                            descriptionView.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // Posted so it runs after the dialog lays out its text. This
                                // brings back the scroll position saved across recreation, or 0
                                // for a fresh dialog.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_INDICATOR:

                // Picks a fetcher for the pending item. Live streams use ShoutcastInfoTask when
                // the URL differs from lastBadHtml. Otherwise they show at once with empty
                // metadata. Assets use AssetInfoTask on a file descriptor, and other items use
                // UrlInfoTask on the URL.
                if ( pendingTrackItem != null )
                {
                    if ( pendingTrackItem.source.isLiveStream() )
                    {
                        if ( isNewBadHtml( pendingTrackItem.url ) )
                        {
                            AudioItem audioItem = pendingTrackItem;
                            pendingTrackItem = audioItem;

                            // The listener gets this screen and the item; the task reports through
                            // it, and the task is kept in pendingInfoTask so a cancel can stop it.
                            Audio201890_MetadataLoadListener listener = new Audio201890_MetadataLoadListener( this, audioItem );
                            ShoutcastInfoTask task = new ShoutcastInfoTask( listener );

                            pendingInfoTask = task;
                            task.execute( new String[] { audioItem.url } );
                        }
                        else
                        {
                            showTrackInfo( pendingTrackItem, ShoutcastInfo.empty() );
                        }
                    }

                    else
                    {
                        AudioItem audioItem = pendingTrackItem;

                        pendingTrackItem = audioItem;

                        Audio201890_TrackInfoReadyListener listener = new Audio201890_TrackInfoReadyListener( this, audioItem );
                        if ( audioItem.isAsset() )
                        {
                            AssetInfoTask task = new AssetInfoTask( listener );
                            pendingInfoTask = task;

                            try
                            {
                                String path = audioItem.url;
                                // Assets live under the playlist's folder. For example, folder
                                // "music" and url "a.mp3" open "music/a.mp3", and a null or empty
                                // folder opens the url as is.
                                String folderName = playlist.folder;
                                if ( folderName != null && !"".equals( folderName ) )
                                {
                                    path = folderName + "/" + path;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd( path );
                                task.execute( new AssetFileDescriptor[] { assetFileDescriptor } );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();

                                pendingInfoTask = null;
                                pendingTrackItem = null;

                                if ( handler != null )
                                {
                                    handler.post( new Audio201890_ShowTrackInfoRunnable( this, audioItem ) );
                                }
                            }
                        }

                        else
                        {
                            UrlInfoTask task = new UrlInfoTask( listener );
                            pendingInfoTask = task;

                            task.execute( new String[] { audioItem.url } );
                        }
                    }
                }

                else
                {
                    // A progress dialog with no pending item, for example one rebuilt after
                    // recreation without a saved item, posts Audio201890_TrackInfoErrorRunnable.
                    if ( handler != null )
                    {
                        handler.post( new Audio201890_TrackInfoErrorRunnable( this ) );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem mode = menu.findItem( R.id.shuffle_mode );
        if ( mode != null )
        {
            SubMenu submenu = mode.getSubMenu();
            if ( submenu != null )
            {
                // Checks the submenu item matching the stored mode, so the radio state always
                // follows preferences.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                MenuItem item = submenu.findItem(
                        ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        mode = menu.findItem( R.id.repeat_mode );
        if ( mode != null )
        {
            SubMenu submenu = mode.getSubMenu();
            if ( submenu != null )
            {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch ( repeatMode )
                {
                    case OFF:

                        item = submenu.findItem( R.id.repeat_mode_off );
                        break;

                    case ONE_TRACK:

                        item = submenu.findItem( R.id.repeat_mode_single );
                        break;

                    case ALL_TRACKS:

                        item = submenu.findItem( R.id.repeat_mode_all );
                        break;

                    // Any mode outside the three known ones checks "off".
                    default:

                        item = submenu.findItem( R.id.repeat_mode_off );
                        break;

                }

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status starts a new
        // expansion, a SAVED status reloads with a 24-hour (86400000 ms) maximum age, and any
        // other status does nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio201890_PlaylistManager.readStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }

            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // During a configuration change this runs after onPause cleared the flag, so the flag ends
        // true.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // Written only when a fetch is pending; onCreate then reads null and treats the fetch as
        // finished.
        if ( pendingTrackItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );

        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored trackInfoScrollY is left unsaved.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        // Every key here must match the one read in onCreate.
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }


    /**
     * Track-info dialog state. It is package-private, so other classes in this package can reach
     * it, and it survives recreation through the saved instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set by the track-info context action and cleared
     * by showTrackInfo, cancel, a failed asset open, or onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    /**
     * volatile makes a write from a background thread visible to isNewBadHtml on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between the manager path and the synchronous resource build, and decides whether
     * onRestart refreshes and onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * True between a bindService call and its connection. It stops a second bind and makes onStop
     * unbind even before the connection arrives.
     */
    private boolean serviceStarting = false;

    private AudioCacheStore cacheStore;

    /**
     * When the service connects, the seek bar is refreshed, the blinker starts if paused, and the
     * two playlists are reconciled. Disconnect only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder exposes the service through its serviceRef reference.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                if ( blinkTask != null )
                {
                    blinkTask.start();
                }
            }

            if ( playlist != null )
            {
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this screen's list without
                    // resuming from a stored position.
                    if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition( false );
                    }
                    else
                    {
                        // When both hold the same playlist, this screen adopts the service's
                        // object, so both sides and the adapter share one list and its current
                        // index. A different list is left alone, and this screen's controls stay
                        // disabled.
                        if ( playlist.isSameAs( servicePlaylist ) )
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition( false );

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.setPlaylist( servicePlaylist );
                            }
                        }
                    }
                    if ( needsRefresh )
                    {
                        playTrack( 0 );
                        needsRefresh = false;
                    }
                }
            }
            // Icons come from stored preferences, not from the service's own modes.
            updateShuffleIcon( loadShuffleMode() );
            updateRepeatIcon( loadRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    /**
     * Moves the cursor and plays the row. Nothing plays when there is no adapter, no item at the
     * index, or no bound service.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if ( adapter != null )
        {
            audioItem = (AudioItem) adapter.getItem( trackIndex );
        }

        if ( audioItem != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                audioService.setResumeFromLastPosition( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", trackIndex );

                // The start request carries TRACK_INDEX, so the service picks the track even
                // though setPlaylist has already handed it the list.
                startService( intent );

                // Forces updateSeekBar to fetch the new track's title from the service.
                trackTitleView = null;

                if ( !serviceBound )
                {
                    serviceStarting = true;
                    // Flag 1 is Context.BIND_AUTO_CREATE, and the service was just started, so
                    // binding here only attaches the screen.
                    bindService( intent, serviceConnection, 1 );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Writes to this screen's own private preferences, not to the shared mode file. It stores the
     * first fully visible row (0 when none is fully visible) and, with a playlist, its playback
     * state name and current index. commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = 0;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean needsRefresh;
    private boolean retainedInstance;

    /**
     * On first call, creates the adapter with this screen as context, tap listener and context
     * listener; later calls only swap the playlist. It then scrolls to the row stored by
     * savePlaybackState.
     */
    private void refreshTrackList()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                        R.layout.audio_list_row_audio201890 ) );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if ( preferences != null )
            {
                int position = preferences.getInt( "listIndex", 0 );

                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( position );
                }
            }

            if ( needsRefresh )
            {
                // Auto-plays track 0 only if the service is stopped, or paused on another list.
                // needsRefresh is then cleared so this happens once.
                if ( playlist != null && audioService != null )
                {
                    boolean currentPlaylistLoaded = playlist.isSameAs( audioService.getPlaylist() );
                    if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !currentPlaylistLoaded ) )
                    {
                        playTrack( 0 );
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local list and the icon, then stores it under
     * "REPEAT_MODE", which loadRepeatMode and the menus read. The toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        SharedPreferences settings = getSharedPreferences( "com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. Enum.valueOf returns a constant or throws,
     * so the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences( "com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE );
        if ( settings != null )
        {
            String modeName = settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( modeName );
        }
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, with key "REPEAT_MODE" and default OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences( "com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE );
        if ( settings != null )
        {
            String modeName = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( modeName );
        }
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Asks the manager to load Audio201890_playlist.json no older than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.action.LOAD", null,
                this, Audio201890_PlaylistManager.class );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201890_playlist.json" );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Builds a seed playlist carrying the id, modes and owner, places it in the manager's static
     * slot, and then requests expansion from the four resource arrays. SAVE_AFTER_EXPANDING makes
     * the manager write the result to the same file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio201890_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = "Audio201890/playlist_676856_633959_201890";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The seed is placed before the EXPAND request is sent.
        Audio201890_PlaylistManager.setPlaylist( builder.build() );

        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201890_track_files );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201890_track_titles );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201890_track_descriptions );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201890_track_types );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201890_playlist.json" );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING reply stops it.
        progressIndicatorStart();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.action.SAVE", null, this, Audio201890_PlaylistManager.class );
        intent.putExtra( "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201890_playlist.json" );

        // The manager receives the list through its static slot; the intent carries only the file
        // name.
        Audio201890_PlaylistManager.setPlaylist( playlist );

        startService( intent );
    }


    /**
     * Reports whether the service holds the same playlist, not whether it is playing. It is also
     * true while paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                // At both call sites the field already refers to newPlaylist, so this compares the
                // service's list with the new one.
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    // A service playing an unrelated list keeps it; the method returns without
                    // handing anything over.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, the new list
                    // is searched by item, then by URL. For example, "b.mp3" playing at index 1
                    // and found at index 3 in the new list makes 3 current. An invalid result
                    // leaves the index unchanged.
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUrl( currentItem.url );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // Copies the service's state so the adapter can mark the playing row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml( String url )
    {
        // Returns false for a null URL, and true for any URL not equal to lastBadHtml.
        return ( url != null && !url.equals( lastBadHtml ) );
    }

    /**
     * With -1, the active color becomes the contrast of the toolbar color when the theme defines
     * one, and otherwise stays as before; any other value is used directly. An opaque white
     * override, whose int value is -1, is therefore treated as the sentinel.
     */
    private void applyToolbarColors( int overrideStatusBarColor )
    {
        ImageView imageView;

        if ( overrideStatusBarColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                activeColor = ThemeUtils.getContrastColor( ThemeUtils.getToolbarColor( this, toolbarTheme ) );
            }
        }

        else
        {
            activeColor = overrideStatusBarColor;
        }

        // The inactive color equals the active one unless a toolbar theme gives a color to derive
        // it from.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getToolbarColor( this, toolbarTheme ), activeColor );
        }

        imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( activeColor );
        }
        TextView trackTime = (TextView) findViewById( R.id.time_current );
        if ( trackTime != null )
        {
            trackTime.setTextColor( activeColor );
        }
        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon later tint
            // them according to their mode.
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackDuration = (TextView) findViewById( R.id.time_total );
        if ( trackDuration != null )
        {
            trackDuration.setTextColor( activeColor );
        }
    }

    @Override
    protected void onToolbarSwatchReady( int primaryColor, int statusBarColor )
    {
        // -1 means no primary color was found, so the background is left alone, but the icons are
        // still recolored.
        if ( primaryColor != -1 )
        {
            toolbarColor = primaryColor;
            LinearLayout music_controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( music_controls != null )
            {
                music_controls.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( statusBarColor );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is reread on each start, so a preference change takes effect after
        // returning to the screen.
        streamType = PodcastPreferences.getPlayerType( this );

        // Binds only once. BIND_AUTO_CREATE creates the service if needed, and a bound-only
        // service lives as long as the binding.
        if ( !serviceBound && !serviceStarting )
        {
            serviceStarting = true;

            Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only while its field is null; onStop sets the
        // fields back to null, so every start registers exactly once.
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                registerReceiver( audioReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.alratec.inc.masteran.burung.gemak.Audio201890.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver( playlistReceiver, filter );
            }
        }

        updateSeekBar();
    }

    private void updateSeekBar()
    {
        // Looked up again each time, because onStop set the field to null.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            // The bar is disabled unless this screen's list is the one in the service, so it
            // cannot seek another screen's playback.
            if ( audioService == null || !isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( false );
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.isPrepared() )
                {
                    // The maximum is the service duration, which sets the units for positions and
                    // drags.
                    seekBar.setMax( audioService.getDuration() );

                    // A title is fetched only when the view is not cached, which is true after
                    // playTrack or onStop.
                    if ( trackTitleView == null )
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle( trackTitle );
                    }

                    int position = audioService.getCurrentPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTime( TimeFormat.format( duration ) );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }

                    // Starts the one-second poll only while playing; progressUpdater then keeps
                    // itself going.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Only user drags act. The service is sought only when it holds this list, and the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            if ( fromUser )
                            {
                                if ( audioService != null )
                                {
                                    if ( isCurrentPlaylistPlaying() )
                                    {
                                        audioService.seekTo( progress );
                                    }
                                    setCurrentTime( TimeFormat.format( progress ) );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar )
                        {
                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar )
                        {
                        }
                    }
                );

                boolean isPlaying = audioService.isPlaying();
                // Shows pause while the service plays, and play otherwise.
                updatePlayPauseButtons( isPlaying );

            }
        }
    }

    private boolean progressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * If the refresh item exists, the spinner replaces it now. Otherwise the request is remembered
     * in progressPending and applied when the menu is built.
     */
    private void progressIndicatorStart()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void progressIndicatorStop()
    {
        // Removing the action view brings back the item's normal icon; clearing progressPending
        // stops a later menu build from starting the spinner.
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        progressPending = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable list on every stop, unless a save is already running.
        if ( playlistExpandable )
        {
            if ( !Audio201890_PlaylistManager.isSaving( this ) )
            {
                savePlaylist();
            }
        }

        if ( cacheCheckTask != null )
        {
            cacheCheckTask.cancel( true );
            cacheCheckTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are reset so onStart binds
        // again.
        if ( serviceBound || serviceStarting )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceStarting = false;
        }

        if ( audioReceiver != null )
        {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Drops the view references so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        progressIndicatorStop();
    }

    private void setCurrentTime( String time )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    private void setTotalTime( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    private void setTrackTitle( String title )
    {
        // statusText is updated even when the view is missing, so the text still gets saved.
        statusText = title;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and telephony for the ringtone type. Each failure shows its own toast.
     * Otherwise SetRingtoneService is started with the item, the folder and the type.
     */
    private void setAsRingtone( int trackIndex, int ringtoneType )
    {
        int message;
        String ringtoneTypeName = null;

        String extStorageState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( extStorageState ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex( trackIndex ) )
                {
                    audioItem = playlist.getItem( trackIndex );
                }
                if ( audioItem != null )
                {
                    if ( audioItem.source.isLiveStream() )
                    {
                        message = R.string.unable_to_set_live_stream;
                        ringtoneTypeName = getRingtoneTypeName( ringtoneType );
                        Toast.makeText( this, getString( message, ringtoneTypeName ), Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed without it.
                        if ( !hasTelephony() && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
                        {
                            message = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                }
                else
                {
                    message = R.string.error_could_not_get_selected_item;
                    Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                message = R.string.error_no_playlist;
                Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            message = R.string.unable_to_set_no_external_storage;
            ringtoneTypeName = getRingtoneTypeName( ringtoneType );
            Toast.makeText( this, getString( message, ringtoneTypeName ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. The callers here pass only those three.
     */
    private String getRingtoneTypeName( int type )
    {
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:

                return getString( R.string.ringtone );

            case RingtoneManager.TYPE_NOTIFICATION:

                return getString( R.string.notification_sound );

            case RingtoneManager.TYPE_ALARM:

                return getString( R.string.alarm_sound );
        }

        throw new IllegalArgumentException( "Invalid type: " + type );
    }

    private View trackInfoView;

    /**
     * Clears the pending fields at once, then builds the dialog text on the handler's thread. With
     * metadata, the title becomes the item title, two line breaks, and the song title.
     */
    void showTrackInfo( final AudioItem audioItem, final ShoutcastInfo metadata )
    {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  removeDialog( TRACK_INFO_PROGRESS_INDICATOR );

                                  String lineBreak = System.getProperty( "line.separator" );

                                  // Metadata is compared by identity with ShoutcastInfo.empty(),
                                  // so only a real result fills the listener and bitrate section.
                                  if ( metadata != null && metadata != ShoutcastInfo.empty() )
                                  {
                                      if ( metadata.getSongTitle().length() > 0 )
                                      {
                                          trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                                      }
                                      else
                                      {
                                          trackInfoTitle = audioItem.title;
                                      }

                                      // Builds one line each for online or offline status, current
                                      // and unique listeners, peak listeners, maximum listeners
                                      // and bitrate.
                                      trackInfoShoutcast = "" +
                                              ( ( metadata.online != 0 ) ?
                                                    getString( R.string.metadata_status_online ) :
                                                    getString( R.string.metadata_status_offline ) ) +
                                              lineBreak + getString( R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners ) +
                                              lineBreak + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) +
                                              lineBreak + getString( R.string.metadata_max_listeners, metadata.maxListeners ) +
                                              lineBreak + getString( R.string.metadata_bitrate, metadata.bitrate );
                                  }
                                  else
                                  {
                                      trackInfoTitle = audioItem.title;
                                      trackInfoShoutcast = "";
                                  }
                                  // Artist, album and year are always cleared here, so
                                  // onPrepareDialog hides those sections; only the description
                                  // comes from the item.
                                  trackInfoArtist = "";
                                  trackInfoAlbum = "";
                                  trackInfoYear = "";
                                  trackInfoDescription = audioItem.description;
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  showDialog( TRACK_INFO_DIALOG );

                                  isNewBadHtml( audioItem.url );
                              }
                          }
            );
        }
    }

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
     * service's playback. It returns a Boolean saying whether any entry changed, and onPostExecute
     * redraws the list in that case. onStop cancels the copy held in cacheCheckTask.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio201890 activity;

        CacheSyncTask( Audio201890 activity )
        {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground( Object[] voids )
        {
            boolean metadataUpdated = false;

            if ( activity.playlist != null && activity.cacheService != null )
            {

                boolean cacheImprovementsEnabled = CachePolicy.isCachingEnabled();
                boolean queuedDownloadsEnabled = CachePolicy.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    boolean currentPlaylistLoaded = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentAudioItem = null;
                    // When this list is not in the service, an empty item stands in, so no row
                    // counts as the current track.
                    if ( currentPlaylistLoaded )
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) ends the walk early.
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack( currentAudioItem );
                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                // A complete entry stays complete only when caching improvements
                                // are on and its cached file exists. For example, with
                                // improvements off, every complete entry is marked incomplete.
                                if ( cacheItem.complete )
                                {
                                    boolean metadataRepaired = false;
                                    if ( cacheImprovementsEnabled )
                                    {
                                        if ( !metadataRepaired && activity.cacheService != null )
                                        {
                                            if ( uri != null && uri.length() > 0 )
                                            {
                                                File file = new File( activity.cacheService.getPath( uri ) );
                                                if ( file.exists() )
                                                {
                                                    metadataRepaired = true;
                                                }
                                            }
                                        }
                                    }
                                    if ( !metadataRepaired )
                                    {
                                        activity.cacheService.setComplete( uri, false );
                                        metadataUpdated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, but
                                // only for downloadable items that are not live streams.
                                if ( queuedDownloadsEnabled && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isDownloadable() && !audioItem.source.isLiveStream() )
                                    {
                                        activity.cacheService.download( audioItem.url, false, false );
                                    }
                                }

                                else if ( cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING )
                                {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track is reset to STOPPED.
                                    if ( !currentPlaylistLoaded || !isCurrentTrack )
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        metadataUpdated = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // to match the service; a stopped service leaves its mark unchanged.
                            if ( currentPlaylistLoaded && isCurrentTrack )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        metadataUpdated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        metadataUpdated = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    metadataUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the completeness check runs; play marks are left
                    // unchanged.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri = audioItem.url;
                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.complete )
                                {
                                    boolean metadataRepaired = false;
                                    if ( cacheImprovementsEnabled )
                                    {
                                        if ( activity.cacheService != null && uri != null && uri.length() > 0 )
                                        {
                                            File file = new File( activity.cacheService.getPath( uri ) );
                                            if ( file.exists() )
                                            {
                                                metadataRepaired = true;
                                            }
                                        }
                                    }
                                    if ( !metadataRepaired )
                                    {
                                        activity.cacheService.setComplete( uri, false );
                                        metadataUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean( metadataUpdated );
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean metadataUpdated = (Boolean) result;

            // A task cancelled after the background work finished does not touch the list.
            if ( !isCancelled() )
            {
                if ( metadataUpdated && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private Audio201890.CacheSyncTask cacheCheckTask;

    @Override
    public void onItemTap( int index )
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if ( index >= 0 )
        {
            playTrack( index );
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        boolean doSuper = false;

        int menuNumber = menuItem.getItemId();
        int groupNumber = menuItem.getGroupId();

        // The item id is the row position set in onCreateTrackMenu. An id of -1, or an unknown
        // group, goes to the base activity.
        if ( menuNumber != -1 )
        {
            switch ( groupNumber )
            {
                case DOWNLOAD_SMALL_GROUP:

                    // Downloads without autoplay, directly through a bound cache service or
                    // through an intent to AudioCacheService. Live streams and non-downloadable
                    // items are skipped.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuNumber );
                        if ( audioItem != null )
                        {
                            if ( audioItem.isDownloadable() && !audioItem.source.isLiveStream() )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService.download( audioItem.url, false, false );
                                }
                                else
                                {
                                    Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url );
                                    intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;

                case DOWNLOAD_AND_PLAY_GROUP:

                    // Same as the small download, but with autoplay set to true.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuNumber );
                        if ( audioItem != null )
                        {
                            if ( audioItem.isDownloadable() && !audioItem.source.isLiveStream() )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService.download( audioItem.url, false, true );
                                }
                                else
                                {
                                    Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url );
                                    intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", true );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_GROUP:

                    // Canceling needs a bound cache service; without one this does nothing.
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuNumber );
                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload( audioItem.url );
                        }
                    }
                    break;

                case DELETE_PARTIAL_GROUP:

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuNumber );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile( audioItem.url );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.alratec.inc.masteran.burung.gemak.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url );
                                startService( intent );
                            }
                        }
                    }
                    break;

                case PLAY_FROM_BEGINNING_GROUP:

                    // Both play groups go through playTrack, which turns off resuming from the
                    // last position.
                    playTrack( menuNumber );
                    break;

                case PLAY_FROM_LAST_POS_GROUP:

                    playTrack( menuNumber );
                    break;

                case PAUSE_GROUP:

                    if ( audioService != null && playlist != null )
                    {
                        // Pause acts only on the current row of this list while the service holds
                        // it.
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuNumber ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition( false );
                            Intent intent = new Intent( audioService.getPauseAction(), null, this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;

                case STOP_GROUP:

                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuNumber ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition( false );
                            Intent intent = new Intent( audioService.getStopAction(), null, this,
                                    audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;

                case SEEK_BACK_GROUP:

                    if ( audioService != null && playlist != null )
                    {
                        boolean posChanged = false;
                        // For the current track, the service seeks to 0 and the cached progress is
                        // reset. For other rows only the cached progress is reset, which needs a
                        // bound cache service. The rows are redrawn only when something changed.
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuNumber ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                            {
                                cacheService.setProgress( playlist.getUrl( menuNumber ), 0 );
                            }
                            posChanged = true;
                        }
                        else
                        {
                            if ( cacheService != null )
                            {
                                cacheService.setProgress( playlist.getUrl( menuNumber ), 0 );
                                posChanged = true;
                            }
                        }
                        if ( posChanged )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case TRACK_INFO_GROUP:

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuNumber );
                        if ( audioItem != null )
                        {
                            // Both kinds of item take the same path; onPrepareDialog picks the
                            // fetcher from the pending item.
                            if ( audioItem.source.isLiveStream() )
                            {
                                pendingTrackItem = audioItem;
                                showDialog(TRACK_INFO_PROGRESS_INDICATOR);
                            }
                            else
                            {
                                pendingTrackItem = audioItem;
                                showDialog( TRACK_INFO_PROGRESS_INDICATOR );
                            }
                        }
                    }
                    break;

                case RINGTONE_GROUP:

                    if ( showRingtoneOption )
                    {
                        // Permission chain: the write-settings permission first, then storage,
                        // then setAsRingtone. The group id also serves as the permission request
                        // code.
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( RINGTONE_GROUP, menuNumber );
                        }
                        else
                        {
                            requestWriteSettingsPermission( RINGTONE_GROUP, menuNumber );
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_GROUP:

                    if ( showNotificationOption )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( NOTIFICATION_SOUND_GROUP, menuNumber );
                        }
                        else
                        {
                            requestWriteSettingsPermission( NOTIFICATION_SOUND_GROUP, menuNumber );
                        }
                    }
                    break;

                case ALARM_SOUND_GROUP:

                    if ( showAlarmOption )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( ALARM_SOUND_GROUP, menuNumber );
                        }
                        else
                        {
                            requestWriteSettingsPermission( ALARM_SOUND_GROUP, menuNumber );
                        }
                    }
                    break;

                case SHARE_GROUP:

                    if ( showShareOption )
                    {
                        Intent intent = null;

                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( menuNumber );
                            if ( audioItem != null )
                            {
                                // buildNowPlayingText wraps the text in listening_to; an empty
                                // result falls back to the app name.
                                String text = buildNowPlayingText( audioItem );
                                if ( text.length() == 0 )
                                {
                                    text = getString( R.string.listening_to,
                                            AppInfo.getAppName( this, appNameResId ) );
                                }

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    break;

                default:

                    doSuper = true;
                    break;
            }
        }
        else
        {
            doSuper = true;
        }

        // Returns true for handled groups and the base activity's result otherwise.
        return !doSuper || super.onContextItemSelected( menuItem );
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the URL for URL
     * items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
     * title, only the URL is used. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText( AudioItem audioItem )
    {
        String nowPlayingText = "";

        if ( audioItem != null )
        {
            if ( audioItem.title != null && audioItem.title.length() > 0 )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                nowPlayingText = audioItem.title;

                if ( hasArtist || hasAlbum || hasYear )
                {
                    nowPlayingText += " (";
                    if ( hasArtist )
                    {
                        nowPlayingText += artist;
                        if ( hasAlbum )
                        {
                            nowPlayingText += ", " + album;
                        }
                        if ( hasYear )
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        nowPlayingText += album;
                        if ( hasYear )
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if ( audioItem.isUrl() )
                {
                    if ( nowPlayingText.length() > 0 )
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            }

            else
            {
                if ( audioItem.url != null && audioItem.url.length() > 0 )
                {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString( R.string.listening_to, nowPlayingText );
    }

    private boolean hasTelephony()
    {
        // Assumes telephony when there is no TelephonyManager; only PHONE_TYPE_NONE reports false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null )
        {
            if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            {
                result = false;
            }
        }

        return result;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
        // Settings.System.canWrite.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    /**
     * The chosen action and track, kept across the settings screen and the permission dialogs; -1
     * means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then shows a dialog. OK opens the system write-settings screen for this
     * package, and the answer returns in onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
     * Cancel, dismiss or back clears the pending values.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString( R.string.write_settings_permission_request );

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The "package:" URI tells the settings screen which app to show.
                        intent.setData( Uri.parse( "package:" + "com.alratec.inc.masteran.burung.gemak" ) );
                        startActivityForResult( intent, REQUEST_WRITE_SETTINGS_PERMISSION );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog( message, listener, cancelListener );
    }

    /**
     * When storage access is missing, a rationale dialog is shown first if the platform asks for
     * one; otherwise the request goes out directly. Both routes answer in
     * onRequestPermissionsResult. When access is already granted, the action runs at once using
     * the just-stored track index.
     */
    private void requestStoragePermission( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // pendingRequestCode holds the requestCode stored above, so the
                                // reply is matched by group.
                                ActivityCompat.requestPermissions( Audio201890.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog( message, listener, cancelListener );
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            switch ( requestCode )
            {
                case RINGTONE_GROUP:

                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case NOTIFICATION_SOUND_GROUP:

                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case ALARM_SOUND_GROUP:

                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:

                // The user may return from settings without granting. Only a grant with both
                // pending values set continues to the storage step.
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    {
                        requestStoragePermission( pendingRequestCode, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * grantResults can be empty when the request is interrupted; then nothing runs. The pending
     * values are cleared after every reply, including codes passed to the base activity.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults )
    {
        switch ( requestCode )
        {
            case RINGTONE_GROUP:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case NOTIFICATION_SOUND_GROUP:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case ALARM_SOUND_GROUP:

                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener )
    {
        // One listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            // Only a switch to SHUFFLE reorders the list; switching to SEQUENTIAL just changes the
            // mode.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service's list is shuffled only when hasSameOrder says it does not match the
                // local one. This matters when both already share one object after
                // onServiceConnected.
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon( shuffleMode );

        SharedPreferences settings = getSharedPreferences( "com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                // Stored under "PLAYLIST_MODE", the key that loadShuffleMode reads.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    private int toolbarColor;

    /**
     * SEQUENTIAL, and any unknown mode, reset the drawable and dim it; SHUFFLE only tints the
     * current drawable with the active color.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:

                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat
            // drawable, so only the tint sets it apart from OFF.
            switch ( repeatMode )
            {
                case OFF:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
                    // This call comes last, so the icon ends tinted with activeColor in SRC_IN
                    // mode.
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:

                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updatePlayPauseButtons( boolean playing )
    {
        // Pause shows only when the caller reports playing and this list is the service's. For
        // example, while another screen's list plays, this screen shows play.
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( currentPlaylistPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( currentPlaylistPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_INDICATOR = 3;

    /**
     * Context-menu group ids; the ringtone, notification and alarm groups double as permission
     * request codes.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_SMALL_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_FROM_BEGINNING_GROUP = 14;
    private static final int PLAY_FROM_LAST_POS_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int SEEK_BACK_GROUP = 18;
    private static final int DELETE_PARTIAL_GROUP = 19;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Starts as STREAM and is replaced in onStart by the stored player type.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The list this screen shows. Receiver results can replace it, and so can the service's own
     * object in onServiceConnected.
     */
    private Playlist playlist;

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // On connect, the cache service switches to this screen's own cache file,
            // Audio201890_cache.dat.
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache( "Audio201890_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // On disconnect, the bound flag and cacheStore are cleared; cacheService keeps its
            // last value.
            cacheBound = false;

            cacheStore = null;
        }
    };

    /**
     * Stays -1 until onCreate resolves the app name.
     */
    int appNameResId = -1;
}
