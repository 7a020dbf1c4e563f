/*
 * Screen that lists audio tracks and drives playback through a bound AudioService; it plays no
 * audio itself. The list is built in place from resource arrays or, when it can expand, loaded and
 * rebuilt by Audio201883_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and
 * answers with broadcasts handled by PlaylistManagerReceiver. Service state comes back through the
 * playerConnection callbacks and AudioServiceReceiver broadcasts, which keep the seek bar, time
 * labels, title and play/pause buttons in step. Shuffle and repeat modes are stored in one named
 * preferences file and copied onto both this playlist and the service's playlist. Per-track
 * context menu actions cover a track info dialog, sharing, caching, and setting a track as
 * ringtone, notification or alarm sound once the settings and storage permissions are granted.
 */
package com.alratec.inc.masteran.burung.gemak;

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
import android.support.v7.app.AlertDialog;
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

/////////////////////////////////////////////////////////////////////////////
// Audio201883
/////////////////////////////////////////////////////////////////////////////
public class Audio201883 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemTapListener,
        PlaylistAdapter.OnItemContextListener
{
    // Parent stuff
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Reachability is delegated to the static checker with the fixed key "material". Because the
     * checker is a static field, every instance of this activity asks the same checker object.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * The names are read from the string-array resource on each call, so the result always follows
     * the current resources rather than a copy kept by this activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // Instance state
    private boolean retainingConfig;

    private static boolean sActive = true;
    // Toolbar stuff
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is written to the saved instance state and put back
     * into the title view by onCreate. The Stopped handling compares it with the "no track" string
     * to decide whether the title should be cleared.
     */
    private String statusText;

    // Player stuff
    private AudioCacheStore cacheStore;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, not on disconnect.
     * Clicks, menu items and broadcasts can arrive before the bind finishes, so the code checks it
     * for null before each use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected runs, while bindingRequested turns true
     * as soon as bindService is called. onStart checks both so a second bind is not issued while
     * one is pending, and onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Set by cacheConnection. The context menu cache actions call it directly when it is set and
     * otherwise start AudioCacheService with an equivalent intent, so caching works whether or not
     * the cache service is bound.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences in every onStart, so a preference change made while this
     * screen was stopped takes effect when it comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a rapid series of shuffle or repeat taps swaps the
     * text of the visible toast instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and refilled in
     * onPrepareDialog each time the dialog is shown. onSaveInstanceState reads its scroll view's
     * position so the same spot can be restored later.
     */
    private View trackInfoView;
    // Progress and log stuff
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built or when the refresh item is removed.
     * startRefreshProgress needs it to show the spinner and, without it, records
     * progressStartPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request that came before the options menu existed. onCreateOptionsMenu
     * applies it once refreshItem is found, and stopRefreshProgress clears it.
     */
    private boolean progressStartPending;
    private Playlist playlist;
    /**
     * Whether the track resources describe a playlist that can expand. It decides whether onStop
     * saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0. onCreate sets it
     * false, and each of those two consumers resets it once it has acted.
     */
    private boolean resumeRefresh;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each value is stored
     * and read under the same constant, so changing a key changes both sides at once and old saved
     * states simply read as defaults.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The list index, player state and current track keys go in this activity's own getPreferences
     * file. The shuffle and repeat keys go in the named "...AudioActivity" preferences file used
     * by the mode getters and setters.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Holds the ShuffleMode enum name written by setShuffleMode and read by getShuffleMode,
     * whatever its key text suggests.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    // Track info
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog. showTrackInfo or the track info listener fills
     * them, onPrepareDialog copies them into trackInfoView, and they are saved in the instance
     * state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before PROGRESS_DIALOG is shown and cleared when
     * a result arrives or the fetch is cancelled, so a non-null value after a restore means a
     * fetch was still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this value skips the metadata request in onPrepareDialog and
     * shows empty stream info at once.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills or
     * starts work for them each time showDialog is called.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    // Context menu
    private static final int CTXT_MENU_TRACK_INFO_ID = 6;
    /**
     * Group ids for context menu entries; the item id of each entry carries the track index
     * instead. The ringtone, notification and alarm ids also act as permission request codes,
     * which onRequestPermissionsResult switches on.
     */
    private static final int CTXT_MENU_RINGTONE_ID = 1;
    private static final int CTXT_MENU_NOTIFICATION_ID = 2;
    private static final int CTXT_MENU_ALARM_ID = 3;
    private static final int CTXT_MENU_SHARE_ID = 4;
    private static final int CTXT_MENU_PLAY_ID = 14;
    private static final int CTXT_MENU_RESUME_ID = 15;
    private static final int CTXT_MENU_PAUSE_ID = 16;
    private static final int CTXT_MENU_STOP_ID = 17;
    private static final int CTXT_MENU_REWIND_ID = 18;
    private static final int CTXT_MENU_PLAY_AND_CACHE_ID = 11;
    private static final int CTXT_MENU_CACHE_ONLY_ID = 12;
    private static final int CTXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CTXT_MENU_DELETE_CACHED_TRACK_ID = 19;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this records which sound type and which track to set while
     * a settings or storage prompt is open. A value of -1 in either field means nothing is
     * pending, and the paths that end a request reset both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Feature switches checked twice: once when the context menu is built and again when an entry
     * is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    // Color stuff
    int appNameResId = -1;
    /**
     * Tint for controls in their on state. applyThemeColors replaces it from the toolbar theme or
     * swatch; inactiveColor starts with the same value and is then derived from the toolbar color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    // Views

    private boolean blinkOn = false;
    /**
     * Handler used to defer dialog changes out of onPrepareDialog and showTrackInfo, so they run
     * on a later pass of the message loop instead of inside the current dialog callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate from the default display; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Looked up again in updateSeekBar and set to null in onStop. Code that may run after onStop,
     * such as progressUpdater and the position broadcast, checks it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The track list. Its adapter is created by refreshList and redrawn through
     * notifyDataSetChanged whenever playback or cache state changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once bindService completes. It syncs the controls with the
        // service, then reconciles the service's playlist with this activity's, adopting the
        // service's object when both describe the same playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the lines below dereference
            // audioService straight away.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is synced first, so position, duration and title come from the newly
            // bound service before the playlists are compared.
            updateSeekBar();

            // If player is paused, make sure blinker is blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            } // player is paused

            // playlist can still be null here while the playlist manager is loading. In that case
            // the service keeps its own list, and PlaylistManagerReceiver reconciles the two when
            // the load broadcast arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no tracks yet, so it takes this activity's playlist. Its start
                // position and resume flag are reset so the new list starts fresh.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means both sides share one object, so index
                    // and state changes the service makes are visible to this activity and its
                    // adapter without copying.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);

                    // Update list
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Start playback if we were waiting for service bind
                if (resumeRefresh) {
                    // resumeRefresh is consumed only when a playlist exists; without one it stays
                    // set for refreshList to act on later.
                    Audio201883.this.playTrack(0);
                    resumeRefresh = false;
                }
            } // have playlist and service
            // The indicators are redrawn from the stored modes after the bind, together with the
            // play state set above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks only for null can still call into it.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService(). */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the bound cache service and points it at this screen's cache file by name before
        // any cache action uses it.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Get the cache service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The name passed here selects which cache record file the service works with while
            // this screen is bound.
            cacheService.switchCache("Audio201883_cache.dat");
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cache store are reset; cacheService keeps its last reference.
            cacheBound = false;
            cacheStore = null;
        } // onServiceDisconnected()
    };
    /** Broadcast receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null field means it is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Progress blinker
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {

        // Each tick flips the current time label between visible and invisible, which makes it
        // blink while playback is paused.
        @Override
        public final void run() {
            if (currentTimeView != null) {

                // Callers that stop the blinker also force the label back to VISIBLE, because the
                // last tick may have left it hidden.
                if (blinkOn) {
                    currentTimeView.setVisibility (View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            } // if time view is non-null
        } // run()
    }); // Blinker runnable

    /**
     * Polls the service once a second while it plays and reschedules itself on the seek bar's
     * message queue. It stops rescheduling once isPlaying() is false; the Playing state broadcast
     * calls updateSeekBar, which posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Sanity-check conditions
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has none. The seek bar is still given -1, which
            // ProgressBar clamps to its minimum, and the label shows "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // Keep updating while playback continues
            if (audioService.isPlaying()) {
                 // The next run is posted through the seek bar. After onStop sets seekBar to null,
                 // a pending run returns at the null check and the chain ends.
                 Audio201883.this.seekBar.postDelayed(Audio201883.this.progressUpdater, 1000L);
            } // playback hasn't been paused
        } // run()
    }; // Position updater runnable
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Supplies the audio_main layout. onCreate then looks up the music_controls stub, the buttons
     * and the recycler in this layout.
     */
    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    } // setContentView()
    // Analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the controls, list and playlist. Unless the playlist manager is still loading or
     * expanding, a track list that can expand is loaded through the manager; otherwise it is built
     * in place from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio201883_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the inflated music controls. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it, which later lookups such as
        // onToolbarSwatchReady depend on.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the control buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Every control click is routed to this activity's onClick, which switches on the view id.
        // A control missing from the layout is simply left without a listener.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring the list itself when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameResId starts at -1 and is looked up once. It supplies the app name for the
        // fallback share text.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved in-flight item or an open dialog counts as restoring track info. This later
            // makes the playlist load pass a max age of 0 instead of one day.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setTrackTitle stores the text in statusText again and shows it in the title view, if
            // that view exists yet.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }
        // Starting false means neither a later bind nor refreshList starts playback on its own
        // after creation.
        resumeRefresh = false;

        // Load or build the playlist
        if (!Audio201883_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the track list can expand is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio201883_track_types,
                    R.array.Audio201883_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age passed is 86400000 ms (24 hours) normally and 0 while track info is
                // shown or restored. The manager replies with PLAYLIST_LOADED, or with
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the builder in expandPlaylist, so a list built
                // here and one built there carry the same id.
                builder.id = "Audio201883/playlist_676856_633959_201883";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio201883_track_files,
                        R.array.Audio201883_track_titles,
                        R.array.Audio201883_track_descriptions,
                        R.array.Audio201883_track_types);
                // Shuffle and repeat are taken from the stored preferences, so a freshly built
                // list starts in the last mode the user chose.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy, so the playlist will arrive later through
            // PlaylistManagerReceiver. A fresh start recomputes the expandable flags, while a
            // restored instance keeps the values read from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio201883_track_types, R.array.Audio201883_track_files);
            }
            if (Audio201883_PlaylistManager.isExpanding(this))
            {
                // The options menu usually does not exist yet at this point, so
                // startRefreshProgress just marks the spinner as pending for onCreateOptionsMenu.
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive its colors from the toolbar theme attribute instead
        // of a toolbar swatch.
        applyThemeColors(-1);
    } // onCreate()

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Track info
        if (trackInfoItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is left out of the bundle and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString (STATE_TRACK_INFO_TITLE, trackTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        // Progress and log stuff
        state.putBoolean(STATE_START_PROGRESS_PENDING, progressStartPending);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);

    } // onSaveInstanceState()
    /**
     * All restoring is done in onCreate from the same bundle, so nothing extra is read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    } // onRestoreInstanceState()

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save recycler view position so we can scroll to the same place when we rotate.
        savePlaylistState();

        // retainingConfig is set only by onRetainCustomNonConfigurationInstance and is reset here
        // on every pause.
        retainingConfig = false;
    } // onPause()

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was produced, so the controls keep their background and only the text
        // color is applied. applyThemeColors itself falls back to the toolbar theme when textColor
        // is also -1.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);

    } // onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed()

    /**
     * Starts playing the track at the specified index
     *
     * @param trackIndex  Index of track to play
     */
    private void playTrack(int trackIndex)
    {
        // The index is applied to the playlist before the adapter lookup, so the list moves to the
        // tapped track even when the service is not available.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track info
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist. A null adapter, a null item or an
        // unbound service makes the call do nothing beyond moving the current index.
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        // Play the track
        if ((item != null) && (audioService != null))
        {
            // Start the service
            audioService.setPlaylist(playlist);
            // A start position of 0 with resume turned off is set the same way wherever this
            // activity hands the service a playlist to begin fresh.
            audioService.startPosition = 0;
            audioService.setResumeFromLastPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", trackIndex);
            // Starting the service keeps it running apart from this binding, so playback can
            // continue after onStop unbinds.
            startService(intent);

            // Bind to the service so that we can get updates on it
            titleView = null;
            // titleView was just set to null, so the next updateSeekBar (right away when bound, or
            // on connect after binding) reloads the title from the service's now-playing text.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }

        } // item is non-null
    } // playTrack()

    /**
     * Formats the "Now Playing" text displayed when a track is starting
     *
     * @param item  Item being played
     * @return      The complete message to display in the label
     */
    private String formatNowPlaying(AudioItem item)
    {
        // Init vars
        String message = "";

        // Set the item portion of the message
        if (item != null)
        {
            // Example: title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)";
            // title "Song" with only artist "B" gives "Song (B)"; with no album, artist or year
            // there is no bracket group at all.
            if ((item.title != null) && (item.title.length() > 0))
            {

                // Create message with any non-empty values
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                message = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    message += " ("; // Start first group
                    if (hasAlbum) // If there's album info
                    {
                        message += album;
                        if (hasArtist) // have album and artist
                        {
                            message += ", " + artist; // add comma
                        } // have artist
                        if (hasYear) // have album and year
                        {
                            message += ", " + year; // add comma
                        } // have year
                    } // have album
                    else if (hasArtist) // have artist but no album
                    {
                        message += artist; // don't start with comma
                        if (hasYear) // have year
                        {
                            message += ", " + year; // add comma
                        } // have year
                    } // no album but have artist
                    else
                    {
                        if (hasYear)
                        {
                            message += year;
                        } // no album or artist but have year
                    } // only year
                    message += ")";
                } // item has album, artist or year

                // URL items get their address appended even when no bracket group was added,
                // separated by one space.
                if (item.isUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.url;
                }
            } // item has title

            else if ((item.url != null) && (item.url.length() > 0))
            {
                // Without a title the url alone becomes the message. With neither a title nor a
                // url the message stays empty and the result is the listening_to text with an
                // empty argument.
                message = item.url;
            }
            // use url when there's no title
        } // item is non-null

        // Insert values in string
        String nowPlayingString = getString(R.string.listening_to, message);
        return nowPlayingString;

    } // formatNowPlaying()

    /**
     * Asks the playlist manager to load the saved JSON playlist file. maxAge is passed through as
     * MAX_AGE_MILLISECS and its handling belongs to the manager; the answer comes as a broadcast
     * that PlaylistManagerReceiver only gets between onStart and onStop.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.LOAD",
                null, this, Audio201883_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201883_playlist.json");
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylist()

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        // Dispatch is by view id; a null view is ignored above.
        int id = view.getId();

        if (id == R.id.play) { // Play button
            Intent intent;
            // Play hands the service the whole playlist and the playlist's current index, with
            // PLAYER_TYPE 0, defaulting to track 0 when there is no playlist. Without a bound
            // service the tap does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } // Play button

        else if (id == R.id.pause) { // Pause button
            // The service is started rather than bound for pause, stop, previous and next, so the
            // request also keeps it alive.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent); // start the service so that it doesn't automatically quit
            } // audioService is non-null
        } // Pause button

        else if (id == R.id.stop) { // Stop button
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent); // start the service so that it doesn't automatically quit
            } // audioService is non-null
        } // Stop button

        else if (id == R.id.prev) { // Jump previous button

            // When the service is playing this playlist, previous is sent to the service.
            // Otherwise only the local current index moves and the list is redrawn to show it;
            // with no playlist at all a toast explains why nothing happened.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent); // start the service so that it doesn't automatically quit
            } // playing this playlist
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } // not playing this playlist, handle jump directly
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // no playlist

        } // Jump previous button

        else if (id == R.id.next) { // Jump next button

            // Same split as previous; the local advance passes AdvanceReason.MANUAL to the
            // playlist.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent); // start the service so that it doesn't automatically quit
            } // playing this playlist
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } // not playing this playlist, handle jump directly
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // no playlist

        } // Jump next button

        else if (id == R.id.indicator_shuffle) { // shuffle button

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } // mode is sequential

        } // shuffle button

        else if (id == R.id.indicator_repeat) { // repeat button

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
            // own toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            } // switch on mode

        } // repeat button

    } // onClick()

    @Override
    public final void onItemTap(int trackIndex)
    {
        // Negative indexes don't refer to a track
        if (trackIndex >= 0)
        {
            playTrack (trackIndex);
        }
    } // onTrackClick()

    /**
     * Each entry uses its group id for the action and its item id for the track index, which is
     * how onContextItemSelected later recovers both values from a single MenuItem.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Create the appropriate context menu
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // Use track title for header
            AudioItem item = playlist.getItem(trackIndex);
            // Track info is offered only when the item exists. A missing item still gets the sound
            // and share entries, under a generic header.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CTXT_MENU_TRACK_INFO_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            } // got item
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // couldn't get item

            // Add ringtone menu item
            if ((ringtoneEnabled == true) && hasTelephony()) {
                // The ringtone entry appears only when hasTelephony is true, which includes
                // devices where the telephony manager cannot be obtained.
                menu.add(CTXT_MENU_RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            // Add notification sound menu item
            if (notificationEnabled == true) {
                menu.add(CTXT_MENU_NOTIFICATION_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add alarm sound menu item
            if (alarmEnabled == true) {
                menu.add(CTXT_MENU_ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share menu item
            if (shareEnabled) {
                menu.add(CTXT_MENU_SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        } // track index is valid

    } // onCreateTrackMenu()

    // Context menu creation and handling
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // itemId is the track index set in onCreateTrackMenu, and -1 is treated as no track. Any
        // recognised group marks the selection handled, even when its guards end up skipping the
        // action.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            handled = true;

            // The sound-type cases first need the modify-settings permission and then storage
            // permission. Both paths store the group id and track in the pending fields until the
            // request completes or is dropped.
            switch (item.getGroupId()) {
                case CTXT_MENU_RINGTONE_ID:
                    if (ringtoneEnabled == true) {
                        if (canWriteSettings() == true) {
                            checkStoragePermissionThenSet(CTXT_MENU_RINGTONE_ID, itemId);
                        } else {
                            requestSettingsPermission(CTXT_MENU_RINGTONE_ID, itemId);
                        }
                    }
                    break;

                case CTXT_MENU_NOTIFICATION_ID:
                    if (notificationEnabled == true) {
                        if (canWriteSettings() == true) {
                            checkStoragePermissionThenSet(CTXT_MENU_NOTIFICATION_ID, itemId);
                        } else {
                            requestSettingsPermission(CTXT_MENU_NOTIFICATION_ID, itemId);
                        }
                    }
                    break;

                case CTXT_MENU_ALARM_ID:
                    if (alarmEnabled == true) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(CTXT_MENU_ALARM_ID, itemId);
                        } else {
                            requestSettingsPermission(CTXT_MENU_ALARM_ID, itemId);
                        }
                    } // alarms are enabled
                    break;

                // The share text is the same sentence formatNowPlaying builds for the track. When
                // it is empty, a generic sentence with the app name is used instead.
                case CTXT_MENU_SHARE_ID:
                    if (shareEnabled == true) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = formatNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } // have item
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } // could not get item
                        } // have playlist
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } // no playlist

                        if (intent != null) {
                            startActivity(intent);
                        } // have intent
                    }
                    break;

                case CTXT_MENU_TRACK_INFO_ID:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Storing the item and showing PROGRESS_DIALOG starts the fetch:
                            // onPrepareDialog for that dialog reads trackInfoItem and launches the
                            // matching metadata task.
                            trackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case CTXT_MENU_PLAY_ID:
                    playTrack(itemId);
                    break;

                case CTXT_MENU_RESUME_ID:
                    playTrack(itemId);
                    break;

                case CTXT_MENU_PAUSE_ID:
                    // Pause and stop act only when the chosen track is the current track of this
                    // same playlist in the service; for any other track they do nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent); // start the service so that it doesn't automatically quit
                    } // track is the current track of this playlist
                    break;

                case CTXT_MENU_STOP_ID:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent); // start the service so that it doesn't automatically quit
                    } // track is the current track of this playlist
                    break;

                case CTXT_MENU_REWIND_ID:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refresh;
                        // For the playing track the player seeks to 0 and its cached progress is
                        // zeroed. For any other track only the cache's saved progress is zeroed,
                        // and without a cache service nothing changes and the list is not redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                            refresh = true;
                        } // track is not current
                        else
                        {
                            refresh = false;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } // audioService is non-null
                    break;

                case CTXT_MENU_PLAY_AND_CACHE_ID:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // Play-and-cache and cache-only differ only in the last download flag,
                            // true and false, which matches the AUTOPLAY extra sent when the cache
                            // service is not bound. Live streams and items that are not
                            // downloadable are skipped.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        } // item is downloadable and not a live stream
                    } // have playlist
                    break;

                case CTXT_MENU_CACHE_ONLY_ID:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        } // item is downloadable and not a live stream
                    } // have playlist
                    break;

                case CTXT_MENU_CANCEL_DOWNLOAD_ID:
                    // Cancelling a download goes only through the bound cache service; there is no
                    // intent route for it here.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CTXT_MENU_DELETE_CACHED_TRACK_ID:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        } // got item
                    } // have playlist
                    break;

                // Unknown groups return the superclass's answer directly, without passing through
                // the handled flag below.
                default:
                    return super.onContextItemSelected(item);
            } // switch on item type
        } // have an item number

        // handled is still false here only when itemId was -1.
        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    } // onContextItemSelected()

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        Context dialogContext = this;

        switch (id) {
            // The track info dialog is created once and reused by showDialog. Its view is kept in
            // trackInfoView so onPrepareDialog can refill it, and both OK and cancel clear
            // showingTrackInfo so a later save or prepare no longer treats it as open.
            case TRACK_INFO_DIALOG: // Track info dialog
                LayoutInflater factory = LayoutInflater.from(dialogContext);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                dialog = trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    showingTrackInfo = false;
                                                }
                                            }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;

                // The cancel listener stops the running metadata task and removes the dialog, so
                // the next showDialog(PROGRESS_DIALOG) creates a fresh one. When no task is
                // recorded the cancel leaves the fields unchanged.
                case PROGRESS_DIALOG: // progress dialog
                    dialog = new ProgressDialog(Audio201883.this);
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.setMessage(Audio201883.this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        }
                    );
                    break;

                default:
                    dialog = super.onCreateDialog(id);

        }

        return dialog;
    } // onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Create the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // got the share button
        } // share menu is enabled
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can expand. Keeping the reference lets
        // startRefreshProgress swap in the spinner, and a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the service reference is dropped here; the binding itself was released in onStop.
        audioService = null;
    } // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent); // start the service so that it doesn't automatically quit
                } // audioService is non-null
                handled = true;
                break;

            case R.id.share:
                // Example: a prepared player with now-playing text "X" on a URL item gives
                // listening_to("X"), a space and the URL. Without a prepared player the text comes
                // from the playlist's current item through formatNowPlaying.
                String message = "";

                // If nothing is loaded in the player, describe the playlist's current track
                if ((audioService == null) || !audioService.isPrepared())
                {
                    if (playlist != null)
                    {
                        int trackNum = playlist.getCurrentIndex();
                        if (trackNum != -1)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = formatNowPlaying(audioItem);
                        }
                    }
                }
                // A track is loaded, so include what the player is showing
                else
                {
                    // Add now playing label
                    String label = audioService.getNowPlayingText();
                    // The label is skipped when it equals the "no track" string, so that text is
                    // never shared.
                    if ((label != null) && (label.length() > 0) && !label.equals(getString(R.string.no_track)))
                    {
                        message += getString(R.string.listening_to, label);
                    }

                    // Add URL of podcast if we have one
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.url;
                    }

                } // player has a track loaded

                // If there's no message, then use general message
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            // Shuffle items never set handled, so after the mode changes the superclass also sees
            // the selection. Repeat items do the same only when there is no playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } // have playlist
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } // have playlist
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } // have playlist
                break;

            // The list position is saved first, then the playlist is rebuilt through the manager.
            // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        } // switch on menu item ID

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    } // onOptionsItemSelected()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Each optional section below shows its heading, divider line and text only when its
            // value is non-empty, and hides all three otherwise so empty sections take no space.
            if (showingTrackInfo && (trackInfoView != null))
            {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A missing or empty title is shown as the track_has_no_title text rather than
                    // left blank.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        text.setText(trackTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    } // item has title
                } // got text view

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    } // got heading
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    } // got line
                    if (text != null)
                    {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    } // got text
                } // have artist
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    } // got heading
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    } // got line
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    } // got text
                } // don't have artist

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    } // got heading
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    } // got line
                    if (text != null)
                    {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    } // got text
                } // have album
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    } // got heading
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    } // got line
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    } // got text
                } // don't have album

                // Year
                View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                View yearLine = trackInfoView.findViewById (R.id.year_line);
                text = (TextView) trackInfoView.findViewById (R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    } // got heading
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    } // got line
                    if (text != null)
                    {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    } // got text
                } // have year
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    } // got heading
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    } // got line
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    } // got text
                } // don't have year

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility (View.VISIBLE);
                    } // got heading
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    } // got line
                    if (text != null)
                    {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    } // got text
                } // have shoutcast info
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility (View.GONE);
                    } // got heading
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    } // got line
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    } // got text
                } // don't have shoutcast info

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    } // got heading
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    } // got line
                    if (text != null)
                    {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // before layout the scroll view has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    } // got text
                } // have description
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    } // got heading
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    } // got line
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    } // got text
                } // don't have description

            } // if we're showing track info

        } // if we're showing track info dialog

        else if (id == PROGRESS_DIALOG)
        {
            // This branch is what actually starts a metadata fetch each time the progress dialog
            // is shown, based on trackInfoItem.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams query the stream's metadata unless the url equals lastBadHtml, in
                // which case empty stream info is shown straight away.
                if (item.source.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.url))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new Audio201883_MetadataLoadListener(this, item));
                        trackInfoTask = metadataTask;
                        // The task reports through its listener to showTrackInfo, which clears
                        // trackInfoTask and trackInfoItem and swaps the progress dialog for the
                        // track info dialog.
                        metadataTask.execute(new String[] { item.url });
                    }
                    else // page was previously found to not contain shoutcast metadata
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } // got Shoutcast stream
                else
                {
                    // Non-stream items are read by a metadata task that fills the item itself. The
                    // listener then copies the tags it read, with the item's title and
                    // description, into the dialog state.
                    trackInfoItem = item;
                    TrackInfoListener callbacks = new Audio201883_TrackInfoReadyListener(this, item);
                    // Asset tracks are read through a file descriptor opened on the app's assets;
                    // every other item is fetched by its URL.
                    boolean isAssetFile = item.isAsset();

                    if (isAssetFile)
                    {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String fullPath = item.url;
                            // Example: folder "audio" and url "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens the url as is.
                            String audioFolder = playlist.folder;

                            // Add folder prefix if needed
                            if ((audioFolder != null) && !"".equals(audioFolder))
                            {
                                fullPath = audioFolder + "/" + fullPath;
                            } // have separate folder for audio files

                            AssetFileDescriptor fdesc = getAssets().openFd(fullPath);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { fdesc });
                        } // open the asset file
                        catch (final IOException e)
                        {
                            // The dialog is not removed here directly; the swap is posted to the
                            // handler so it happens after onPrepareDialog returns. It shows the
                            // item's own title and description with no stream block.
                            e.printStackTrace();

                            // Clean up and update UI
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio201883_ShowTrackInfoRunnable(this, item));
                            } // have handler
                        } // catch (final IOException e)
                    } // it's an asset file
                    else
                    {
                        // The listener is the same for asset and URL items, so both report through
                        // Audio201883_TrackInfoReadyListener.
                        UrlInfoTask fileMetadataTask = new UrlInfoTask(callbacks);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] { item.url });
                    } // it's not an asset file

                } // it's not a Shoutcast stream

            } // item is non-null
            else
            {
                // With no item to fetch, the progress dialog is removed, with a toast, on a later
                // pass of the message loop, not while it is still being prepared.
                if (handler != null)
                {
                    // The error runnable is posted so the progress dialog is removed on a later
                    // pass of the message loop, not while it is still being prepared.
                    handler.post(new Audio201883_TrackInfoErrorRunnable(this));
                } // have handler
            } // item is null

        } // if we're showing progress dialog

    } // onPrepareDialog()

    /**
     * The radio item matching each stored mode is checked every time the menu opens, so the
     * submenus follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Set shuffle and repeat modes
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                // shuffle_mode_on is checked for every mode except SEQUENTIAL.
                int itemToCheck = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemToCheck = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleMenu.findItem(itemToCheck);
                if (item != null)
                {
                    item.setChecked(true);
                }
            } // got shuffle submenu
        } // got shuffle menu item

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat!= null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                int itemToCheck;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    // A repeat mode outside the three known ones checks the off item.
                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                } // switch on mode

                MenuItem item = repeatMenu.findItem(itemToCheck);
                if (item != null)
                {
                    item.setChecked(true);
                }
            } // got repeat submenu
        } // got repeat menu item

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    /**
     * Request codes are the context menu group ids passed from checkStoragePermissionThenSet. A
     * grant for one of them sets the pending track; an empty result array, such as an interrupted
     * prompt, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case CTXT_MENU_RINGTONE_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            } // Ringtone permission
            case CTXT_MENU_NOTIFICATION_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            } // Notifications permission
            case CTXT_MENU_ALARM_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            } // Alarm permission
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after any result, granted or not, so a denial simply
        // drops the request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult()

    /**
     * Runs only when returning from the stopped state. For an expandable playlist it reads the
     * manager's last status: EXPANDED starts a fresh expand, SAVED reloads with the 24-hour max
     * age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable == true)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio201883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is read from preferences before binding, each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if we don't already have a connection
        if (!serviceBound && !bindingRequested)
        {
            // The bind uses the START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
            // service when needed, but a bound-only service goes away once onStop unbinds, unless
            // startService was also called as in playTrack.
            bindingRequested = true;
            Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up custom broadcast receivers

        // Audio service receiver
        if (audioServiceReceiver == null)
        {
            // Filter for the service broadcasts handled in AudioServiceReceiver, all in the
            // default category.
            IntentFilter filter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        } // audio service receiver not set up yet

        // Ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        } // ringtone receiver not set up yet

        // Playlist manager receiver
        if (playlistReceiver == null)
        {
            // This receiver exists only while the screen is started, so manager results broadcast
            // while it is stopped are not received; onRestart reads the manager's stored status
            // instead.
            IntentFilter filter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        } // playlist manager receiver not set up yet

        // Syncs the controls with whatever service reference is held; a new bind calls it again on
        // connect.
        updateSeekBar();
    } // onStart()

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if ((playlistExpandable == true) && (Audio201883_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            // The playlist is saved only when the manager is not already saving or expanding, so
            // this save never overlaps one in progress.
            savePlaylist();
        }

        // If we have a cache status task running then stop it
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from service
        if (serviceBound || bindingRequested)
        {
            // Unbinds even when only a bind request is outstanding, then clears both flags so the
            // next onStart can bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Clean up custom broadcast receivers

        // Audio service receiver
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Ringtone receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // ringtone receiver is non-null

        // Playlist receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // playlist manager receiver is non-null

        // Clear any remaining references to views
        titleView = null;
        // With seekBar null, any progressUpdater run still queued returns at its null check.
        seekBar = null;

        // Stop the refresh progress indicator
        stopRefreshProgress();
    } // onStop()

    /**
     * Request code 50 is the modify-settings screen opened by requestSettingsPermission. Its
     * result code is not used; canWriteSettings is checked instead, and when granted the request
     * continues to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    this.checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes sure external storage can be written, then sets the track as a ringtone,
     * notification or alarm sound
     *
     * @param requestCode  Context menu ID of the sound type
     * @param trackIndex   Index of the track to set
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog comes first when the platform says one
        // should be shown, otherwise the system prompt opens directly. Either way the answer
        // reaches onRequestPermissionsResult with the group id as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used because this
                                        // listener runs later, after this method has returned.
                                        ActivityCompat.requestPermissions(Audio201883.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } // no storage permission yet
        else
        {
            // With the permission already held, the track is set at once and the pending fields
            // are cleared.
            switch (requestCode)
            {
                case CTXT_MENU_RINGTONE_ID:
                    setTrackAs(RingtoneManager.TYPE_RINGTONE, trackIndex);
                    break;
                case CTXT_MENU_NOTIFICATION_ID:
                    setTrackAs(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
                    break;
                case CTXT_MENU_ALARM_ID:
                    setTrackAs(RingtoneManager.TYPE_ALARM, trackIndex);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } // have storage permission
    } // checkStoragePermissionThenSet()

    /**
     * Asks the user to allow the app to modify system settings
     *
     * @param requestCode  Context menu ID of the sound type
     * @param trackIndex   Index of the track to set
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's modify-settings
                                // permission. The return lands in onActivityResult with request
                                // code 50, while the pending fields stay set until then.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.alratec.inc.masteran.burung.gemak"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    } // requestSettingsPermission()

    /**
     * One click listener serves both buttons, so callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Back presses and outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    } // showPermissionDialog()

    /**
     * Shows progress rotating progress icon
     *
     */
    private void startRefreshProgress()
    {
        // Replaces the refresh action's view with an indeterminate progress layout. If the menu
        // isn't built yet, the request is parked in progressStartPending for onCreateOptionsMenu
        // to apply.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } // got refresh menu item
        else {
            progressStartPending = true;
        }
    } // startRefreshProgress()

    /**
     * Hides progress rotating progress icon
     */
    private void stopRefreshProgress()
    {
        // Clearing the action view brings back the normal refresh icon.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        } // got refresh menu item
        progressStartPending = false;
    } // stopRefreshProgress()

    /**
     * Example: -1 makes the active color the contrast color of the toolbar theme color; any other
     * value is used as the active color directly. The inactive color starts equal to it and is
     * replaced by ThemeUtils.getInactiveColor when the theme attribute resolves, so without a
     * toolbar theme both stay the same.
     */
    private void applyThemeColors(int themeForegroundColor)
    { // Toolbar stuff

        // Set the color scheme
        if (themeForegroundColor == -1)
        {
            int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0)
            {
                int themeColor = ThemeUtils.getToolbarColor(this, themeStyle);
                this.activeColor = ThemeUtils.getContrastColor(themeColor);
            }
        }
        else
        {
            this.activeColor = themeForegroundColor;
        }
        inactiveColor = activeColor;
        int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            int themeColor = ThemeUtils.getToolbarColor(this, themeStyle);
            this.inactiveColor = ThemeUtils.getInactiveColor(themeColor, this.activeColor);
        }

        // Play, pause, previous, next and the title and time texts use the active color. Shuffle
        // and repeat start in the inactive color and are recolored later by their indicator
        // methods.
        ImageView dotA = (ImageView) findViewById(R.id.play);
        if (dotA != null) {
            dotA.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        dotA = (ImageView) findViewById(R.id.pause);
        if (dotA != null) {
            dotA.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        dotA = (ImageView) findViewById(R.id.prev);
        if (dotA != null) {
            dotA.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        dotA = (ImageView) findViewById(R.id.next);
        if (dotA != null) {
            dotA.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        dotA = (ImageView) findViewById(R.id.indicator_shuffle);
        if (dotA != null) {
            dotA.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        dotA = (ImageView) findViewById(R.id.indicator_repeat);
        if (dotA != null) {
            dotA.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

    } // applyThemeColors()

    /**
     * The seek bar is looked up again on every call because onStop sets it to null. It is enabled
     * and synced only while the service plays this playlist; otherwise it is disabled and left as
     * is.
     */
    private void updateSeekBar()
    {
        // Set the current seek position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The max is the service's duration, so progress values use the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set initial position
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText ("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText (TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText ("0:00");
                    }

                    // The once-a-second poll starts only while playing; a paused player leaves the
                    // bar at its last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } // audio is loaded
                else
                {
                    seekBar.setProgress(0);
                }

                // Set up listener to change position when user drags seek bar
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // If user dragged the seek bar (as opposed to it changing
                        // programatically) then it's time to change playback position
                        if ((fromUser)  && (audioService != null)) {
                            // Only a drag during this playlist's playback seeks the player; the
                            // time label follows the thumb either way.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        } // user changed position

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                // A new listener replaces the previous one on each call, so repeated calls do not
                // stack listeners.
                seekBar.setOnSeekBarChangeListener(changeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } // playing this playlist
            else
            {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        } // got seek bar
    } // updateSeekBar()

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingPlaylist();
        // Example: playing true while the service plays another playlist gives showPause false, so
        // the play button stays visible and the pause button hidden.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons()

    /**
     * Returns true if the URL differs from the last one that was found to have no
     * Shoutcast metadata
     *
     * @param url  URL for the track in question
     * @return  True if there's a reasonable chance of finding Shoutcast metadata
     */
    private boolean isDifferentFromLastBad(String url)
    {

        boolean isDifferent = false;
        // A null url counts as not different, so no metadata fetch is started for it.
        if (url != null)
        {
            isDifferent = !url.equals(lastBadHtml);
        }

        return isDifferent;

    } // isDifferentFromLastBad()

    /**
     * Shows the info for the supplied item
     *
     * @param item  Item to show info for
     * @param info  Stream info, if any
     */
    void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
        // The task and item fields are cleared at once, while the dialog swap is posted to the
        // handler so it runs after the current callback: the progress dialog is removed, then the
        // track info dialog is shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 removeDialog(PROGRESS_DIALOG);

                                 // Save the info for later display
                                 if ((info == null) || (info == ShoutcastInfo.empty()))
                                 {
                                     trackTitle = item.title;
                                     trackShoutcast = "";
                                 }
                                 else
                                 {
                                     // Example: title "Radio" with song "Tune" gives trackTitle
                                     // "Radio", two line breaks, then "Tune". The stream block
                                     // lists online status, current and unique listeners, peak
                                     // listeners, max listeners and bitrate on separate lines.
                                     String newLine = System.getProperty("line.separator");
                                     if (info.getSongTitle().length() > 0)
                                     {
                                         trackTitle = item.title + newLine + newLine +
                                                 info.getSongTitle();
                                     }
                                     else
                                     {
                                         trackTitle = item.title;
                                     }
                                     trackShoutcast =
                                             ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                                     +
                                                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_bitrate, info.bitrate);
                                 } // got metadata
                                 // Stream info carries no artist, album or year, so those fields
                                 // are blanked and their dialog sections hidden.
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackYear = "";
                                 trackDescription = item.description;

                                 // Display the info
                                 trackInfoScrollY = 0;
                                 // showingTrackInfo must be true before showDialog, because
                                 // onPrepareDialog fills the view only when it is set.
                                 showingTrackInfo = true;
                                 showDialog(TRACK_INFO_DIALOG);
                                 isDifferentFromLastBad(item.url);
                             }
                         }
            );
        } // have handler
    } // showTrackInfo()

    /**
     * statusText is updated even when the title view is missing, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time views are looked up on first use and cached; if a view is absent the text is
     * dropped.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Example: if the first fully visible row is 7, 7 is stored and refreshList later scrolls
     * there; a list with no fully visible row stores 0. The current track and player state go in
     * the same file.
     */
    private void savePlaylistState()
    {

        // See if we need to save list position
        if (layoutManager != null)
        {
            // Save index of first completely visible list element
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Get access to preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {

                // Start editing the preferences
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {

                    // Save list index
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Save player state info
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes the values synchronously on the calling thread.
                    editor.commit();
                } // got preferences editor
            } // got preferences

        } // we have a list to save

    } // savePlaylistState()

    /**
     * Null or empty messages are ignored; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // toast isn't created yet
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            } // have toast
        } // have message
    } // showToast()

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Check prefs
        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name is used, defaulting to OFF when nothing is stored. valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } // got shared preferences

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        } // don't have setting in preferences

        return mode;
    } // getRepeatMode()

    /**
     * Same lookup as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Check prefs
        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } // got shared preferences

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } // don't have setting in preferences

        return mode;
    } // getShuffleMode()

    /**
     * Creates the adapter the first time, with this activity as context, tap listener and menu
     * listener, and afterwards only swaps its playlist. It then scrolls to the index
     * savePlaylistState stored.
     */
    private void refreshList()
    {
        // Prepare to update or create adapter
        if (recyclerView != null) {

            // Update recycler view adapter with new list of items
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio201883);
                recyclerView.setAdapter(listAdapter);
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                } // have adapter
            }

            // Restore list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            } // got prefs file

            // Update player list
            if (resumeRefresh && (playlist != null) && (audioService != null))
            {
                // With resumeRefresh set, track 0 starts when the service is stopped, or when it
                // is paused on a different playlist; a paused service on this same list is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isRefreshedList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isRefreshedList))
                {
                    playTrack(0);
                }
                resumeRefresh = false;
            } // want to replace player's playlist
        }

    } // refreshList()

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a device with telephony. Each failure shows its own toast.
     */
    private void setTrackAs(int ringtoneType, final int itemId) {

        // Make sure SD card is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                // Get the track
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.source.isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set up service to set ringtone (has to run on separate thread)
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The work is done by SetRingtoneService, which receives the item, the
                        // playlist's folder and the sound type; its result broadcasts reach
                        // SetRingtoneReceiver.
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } // got item
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // could not get item
            } // have playlist
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // no playlist

        } // external storage available
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    } // setTrackAs()

    /**
     * Only the three RingtoneManager types used by the menu are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        } // switch on ringtone type

        return label;
    } // getTypeLabel()

    /**
     * The playlists are compared with isSameAs rather than ==, so a reloaded copy of the same list
     * still counts as the one being played.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));

    } // isPlayingPlaylist()

    /**
     * True only when the cache service is bound, the url is non-empty, and the file at the cache's
     * path for that url exists on disk.
     */
    private boolean hasCachedFile(String url)
    {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    } // hasCachedFile()

    /**
     * The mode goes to the service, the local playlist, the indicator and the named preferences
     * file; the preferences copy is what getRepeatMode reads back. Menu selections pass a null
     * message, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator (mode);

        // Store mode in app prefs
        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        } // got prefs

        // Show toast for repeat mode
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast (statusMessage);
        }

    } // setRepeatMode()

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Set the repeat button image
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch on mode

        } // got repeat button

    } // updateRepeatIndicator()

    /**
     * Choosing SHUFFLE reshuffles the local playlist every time it is chosen; SEQUENTIAL only
     * changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Keep the service's playlist in the same mode, shuffling it unless it
        // already has this playlist's order
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares this playlist object, or already has its order, the
                // orders match and a second shuffle is skipped, so both keep the same order.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator (mode);

        // Store mode in app prefs
        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        } // got prefs

        // Show toast for shuffle mode
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast (statusMessage);
        }
    } // setShuffleMode()

    /**
     * SHUFFLE only recolors the current icon with the active color; the other modes also reset the
     * icon to the shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch on mode

        } // got shuffle button
    } // updateShuffleIndicator()

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Below API level 23 (M) the modify-settings permission needs no runtime grant, so it counts
     * as allowed; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track when the new playlist still contains it
     *
     * @param newPlaylist  Playlist that was loaded or expanded
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist equals this activity's, the new list is taken as is
                // apart from its playback state. When the service holds a playlist that is not the
                // same as the new one, the method returns and the service keeps its list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keep current track item if the new playlist contains it still
                    int currIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index points at an item other than its current
                    // item, the index is looked up in the new list by item, then by url. A result
                    // of -1 leaves the new list's own index unchanged.
                    if ((currIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currIndex = newPlaylist.indexOf(audioItem);
                            if (currIndex == -1)
                            {
                                currIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } // audio service has track loaded
                        else
                        {
                            currIndex = -1;
                        }
                    } // current item is not the service's current item
                    if (newPlaylist.isValidIndex(currIndex))
                    {
                        newPlaylist.setCurrentIndex(currIndex);
                    } // audio item found in new playlist
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            } // audio service has a playlist

            // The service always receives the new list here unless the return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        } // audio service is non-null
    } // updateServicePlaylist()

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR".equals(action))
            {
            }
        } // onReceive()

    } // SetRingtoneReceiver

    // Broadcast receiver for audio service events
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Broadcasts are ignored unless the service is playing this playlist, so playback of a
         * different playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handle the message only if this playlist is being played
            if (isPlayingPlaylist())
            {
                if ("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals(action))
                {
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException when it is not a PlaybackState name.
                    String stateStr = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.STATE");
                    intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (newState) {

                        // Preparing already shows the pause button and resets the seek bar and
                        // time label to zero.
                        case Preparing: // Newly instantiated or reset, don't have data source set
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // Stop blinking the progress indicator
                            if ((progressBlinker != null) && (currentTimeView != null))
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time and shows the play button. The seek bar
                        // is looked up again because onStop may have set it to null.
                        case Stopped: // Stopped or end of playlist
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            } // no seek bar yet
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            } // got seek bar
                            setCurrentTimeText ("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking the progress indicator
                            if ((progressBlinker != null) && (currentTimeView != null))
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it's the "no track" text
                            if ((statusText != null) && !statusText.equals(Audio201883.this.getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing re-runs updateSeekBar, which sets the max and posts the progress
                        // poll again.
                        case Playing: // Audio is playing
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking the progress indicator
                            if ((progressBlinker != null) && (currentTimeView != null))
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinker; the progress poll stops on its own at its
                        // next check.
                        case Paused: // Audio is paused
                            updatePlayPauseButtons(false);

                            // Blink the progress indicator
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    } // switch on track state

                    // Update list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The whole list is redrawn so every row shows the new playback state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // have list adapter

                } // broadcast is player state change

                else if ("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position broadcasts move the bar and label without touching the service.
                    if (seekBar != null)
                    {
                        int seekPos = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                } // broadcast is position change

                // Broadcast is for now playing text
                else if ("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String msg = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.NOW_PLAYING_TEXT");
                    // Non-empty text is shown unless the service is stopped and the title is not
                    // already "no track", in which case the title is cleared. Empty or missing
                    // text shows "no track".
                    if ((msg != null) && ((msg.length() != 0)))
                    {
                        // If stopped, clear the text unless the title shows the "no track" text
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(Audio201883.this.getString(R.string.no_track)))
                        {
                            msg = "";
                        } // playback stopped
                    } // got title
                    else
                    {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);

                } // broadcast is to pass title

                // Broadcast is an error
                else if (!"com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alratec.inc.masteran.burung.gemak.broadcast.ERROR".equals(action))
                {
                    // The error text from the service replaces the title.
                    String msg = intent.getStringExtra ("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                } // broadcast is error

            } // this playlist is being played
        } // onReceive()

    } // AudioServiceReceiver

    /**
     * Broadcast receiver for cache items
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache events need no handling here
        } // onReceive()

    } // AudioCacheServiceReceiver

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this activity's list
     * and is pushed to the service, a missing one triggers an expand, and an expand error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPartOfAudioService is computed before playlist is replaced, so it compares the
                // service with the old list; a service with no playlist also counts.
                boolean isPartOfAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap and applied to the new playlist, so a
                // reload keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // If the loaded playlist is now the current playlist in the audio service
                    // then we need to replace the service's current playlist
                    if (isPartOfAudioService)
                    {
                        // The service gets the new list object so it and this activity share one
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                } // playlist is non-null
            }
            else if ("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // Build a new playlist
                expandPlaylist();

            } // playlist could not be found
            else if ("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                // Same steps as PLAYLIST_LOADED except no save, since the expand request asked the
                // manager to save after expanding; the refresh spinner is then stopped.
                boolean isPartOfAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the loaded playlist is now the current playlist in the audio service
                    // then we need to replace the service's current playlist
                    if (isPartOfAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                } // playlist is non-null

                // Indicate that we're no longer loading
                stopRefreshProgress();

            } // playlist expanded
            else if (!"com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. valueOf
                // throws on a status string that is not a PlaylistStatus name.
                String statusStr = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    } // switch on status
                } // got status
            } // error
        } // onReceive()

    } // PlaylistManagerReceiver

    /**
     * Gives the manager a playlist built from only this screen's id, expand mode and modes, then
     * asks it to rebuild from the four resource arrays and save to the JSON file. The answer
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio201883_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio201883/playlist_676856_633959_201883";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this static current playlist, so it must be set before the EXPAND
        // intent is handled.
        Audio201883_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio201883_track_files);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio201883_track_titles);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio201883_track_descriptions);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio201883_track_types);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201883_playlist.json");
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the receiver sees the expansion finish or fail.
        startRefreshProgress();

    } // expandPlaylist()

    /**
     * The playlist is handed over through the manager's static current-playlist slot rather than
     * the intent, so it is set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.SAVE",
                null, this, Audio201883_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201883_playlist.json");
        // startService runs later on the service side, so the slot has to hold this playlist
        // before that call.
        Audio201883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the file on disk and
     * the player's state, returning whether anything changed so the list can be redrawn.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object>
    {

        Audio201883 activity;

        @Override
        protected final void onCancelled()
        {
        } // onCancelled()

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean updateUi;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both policy flags are read once per run and used for every item in the loop.
                boolean autoCacheLatest = CachePolicy.isCachingEnabled();
                boolean autoCacheQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currItem comes from the service only while it plays this playlist; otherwise
                    // AudioItem.empty() is used for the comparisons.
                    AudioItem currItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache status
                    int listSize = activity.playlist.size();
                    updateUi = false;
                    // The loop checks isCancelled on each step, so onStop's cancel(true) ends the
                    // scan early.
                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrTrack = item.isSameTrack(currItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the complete flag if the cached file can't be used
                                if (cacheItem.complete && !(autoCacheLatest && activity.hasCachedFile(uri)))
                                {
                                    // A complete record is marked incomplete unless caching is
                                    // enabled and the file exists; for example, with caching off
                                    // every complete record is reset.
                                    activity.cacheService.setComplete(uri, false);
                                    updateUi = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records for downloadable,
                                // non-stream items are started as cache-only downloads.
                                if (autoCacheQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    } // should be cached
                                } // should be in queue
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylist || !isCurrTrack))
                                {
                                    // A record left in PLAYING or STREAMING for a track the player
                                    // is not on is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                } // marked as playing but isn't
                            } // file is cached

                            // Mark the current track with the player's state
                            if (isPlaylist && isCurrTrack)
                            {
                                // The current track is marked STREAMING or PLAYING while the
                                // player runs, or PAUSED while it is paused; a stopped player
                                // leaves the record as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    } // audio is streaming
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    } // audio isn't streaming
                                } // this is the current track being played
                                else if (activity.audioService.isPaused()) // current track is paused
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                } // audio service is paused
                            } // the current track
                        } // have item

                    } // scanning list of items
                } // have audio service
                else
                {
                    // Without a service only the complete flags are checked, using the same file
                    // test as above.
                    int listSize = activity.playlist.size();
                    updateUi = false;
                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete
                                    && !(autoCacheLatest && activity.hasCachedFile(uri)))
                            {
                                activity.cacheService.setComplete(uri, false);
                                updateUi = true;
                            }
                        } // have item
                    } // scanning list of items
                } // no audio service
            } // need to update status
            else
            {
                updateUi = false;
            } // no playlist or cache service

            // The flag is boxed because the task's result type is Object.
            return new Boolean(updateUi);

        } // doInBackground()

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so the adapter is notified there; a cancelled
            // task or a run with no changes skips the redraw.
            boolean updateUi = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateUi && (activity.recyclerView != null))
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                } // have adapter
            } // need to update UI
        } // onPostExecute()

    } // CacheStatusTask

}
