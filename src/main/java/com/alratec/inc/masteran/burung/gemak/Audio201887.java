/*
 * Plays a playlist through a bound AudioService. It fills a RecyclerView and drives play, pause,
 * seek, shuffle and repeat by sending intents to that service. The playlist is either built
 * straight from resource arrays or, when expandable, loaded and expanded by
 * Audio201887_PlaylistManager, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback state into the controls.
 * onStart binds the service and registers the receivers and onStop undoes both, so live updates
 * flow only between those calls. Track info is fetched when the progress dialog is prepared and
 * then shown in the track-info dialog. Setting a track as ringtone, notification or alarm goes
 * through write-settings and storage permission steps, with the pending choice kept in fields.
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

import java.io.IOException;

/**
 * The fifth audio screen, built like Audio201883: its track-info dialog shows title, artist,
 * album, genre, comment (the stream status of a live stream) and URL.
 */
public class Audio201887 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemTapListener,
        PlaylistAdapter.OnItemContextListener
{
    /**
     * Static, so every instance of this screen shares one checker and reuses the first
     * reachability answer; isReachable ignores the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent class names come from a string array resource; ParentChecker uses the
        // first name that Class.forName can load.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false on the next onPause.
     */
    private boolean retainingConfig;

    private static boolean sActive = true;
    /**
     * Last swatch colour given to onToolbarSwatchReady; it is painted as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Text last written to the track title line. It is saved in the instance state and restored in
     * onCreate, and it is compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean bindingRequested = false;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new mode message replaces the text of the toast on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog, showSection
     * and onSaveInstanceState read their views from it, and they skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item, or null when the menu is not built yet or the item was removed;
     * startRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner requested before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is found; saved across recreation.
     */
    private boolean progressStartPending;
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It chooses between loading
     * through the playlist manager and building the list directly, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, the next onServiceConnected or refreshList call starts track
     * 0 and clears it again.
     */
    private boolean resumeRefresh;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the track fields, the
     * flags and the parcelled item whose info was being fetched all travel under these names.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String STATE_TRACK_INFO_COMMENT = "TrackInfoComment";
    private static final String STATE_TRACK_INFO_URL = "TrackInfoUrl";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The first three keys go to this activity's own preferences through getPreferences; the
     * shuffle and repeat keys go to the named preferences file that getRepeatMode, getShuffleMode
     * and the setters all open by the same name.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Vertical scroll of the track-info dialog; saved only while that dialog is open and reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track fields filled when info is shown and copied into the dialog by onPrepareDialog; a null
     * or empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Item whose info is being fetched. It must be set before showDialog(PROGRESS_DIALOG) because
     * onPrepareDialog reads it to choose a task, and it is cleared when the task ends, is
     * cancelled or cannot start.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL checked by isDifferentFromLastBad: a live stream whose URL equals it skips the metadata
     * lookup and shows empty stream info. Being volatile, a write from any thread is visible to
     * later reads.
     */
    volatile String metadataError;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean trackInfoAvailable;
    /**
     * Managed dialog ids used with showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids; the track index travels as the item id. The ringtone, notification
     * and alarm ids also serve as permission request codes, which onRequestPermissionsResult
     * switches on.
     */
    private static final int CTXT_MENU_TRACK_INFO_ID = 6;
    private static final int CTXT_MENU_RINGTONE_ID = 1;
    private static final int CTXT_MENU_NOTIFICATION_ID = 2;
    private static final int CTXT_MENU_ALARM_ID = 3;
    private static final int CTXT_MENU_SHARE_ID = 4;

    /**
     * Action and track waiting on a permission step; -1 in both means nothing is pending. They
     * survive the settings screen and the permission prompt and are reset when the step ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches checked when the context and options menus are built and again when an item
     * is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 until onCreate reads the application label resource; AppInfo.getAppName falls back to the
     * package label when the id is not positive.
     */
    int appNameResId = -1;
    /**
     * Tint for the main controls, and for shuffle and repeat when they are off; applyThemeColors
     * recomputes both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Flipped on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Views cached on first lookup. titleView is set to null in playTrack and onStop so
     * updateSeekBar writes the now-playing text again, and seekBar is set to null in onStop, which
     * ends the progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect the screen takes the service, reconciles playlists with it and refreshes the
     * controls and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service hands back a ServiceBinder; the service itself is read
            // from its reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused starts the blinker so the frozen time flashes.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Playlist reconciliation: an empty service takes this screen's list, while a service
            // already holding the same list keeps its own instance, which this screen then adopts
            // so both work on one object and its current index.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // resumeRefresh is honoured here only when a local playlist exists.
                if (resumeRefresh) {
                    Audio201887.this.playTrack(0);
                    resumeRefresh = false;
                }
            }
            // Indicators show the stored modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Blink tick: flips the current time's visibility. The blinker is started when playback pauses
     * and stopped, with the text forced visible, on preparing, playing and stopped states.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {

                if (blinkOn) {
                    currentTimeView.setVisibility (View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress loop: copies the service position into the seek bar and time text and reschedules
     * itself every 1000 ms while the service reports playing. It ends once playing stops or
     * audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            // -1 means the service has no position, so the text falls back to 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                 // Posted on the seek bar view, so the next tick runs on the UI thread.
                 Audio201887.this.seekBar.postDelayed(Audio201887.this.progressUpdater, 1000L);
            }
        }
    };
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void setContentView ()
    {
        // Called from the base onCreate before the toolbar lookup, so audio_main must contain
        // R.id.toolbar for the action bar to be installed.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        // Makes the base look up R.id.toolbar and install it as the action bar.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so the layout and action bar exist before any view lookup
        // below.
        super.onCreate(savedInstanceState);
        // Goes to the action bar title, or to the window title when there is no action bar.
        setToolbarTitle(R.string.Audio201887_activity_title);

        // The music controls come from a stub; NO_ID leaves the inflated root with the id set in
        // its own layout instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional and missing ones are skipped; this screen handles every click
        // in onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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

        // Precondition: audio_main contains R.id.recycler, which is used without a check here, in
        // playTrack and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read only once per instance.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Recreation: restores the track-info fetch or dialog state, the track fields, the title
        // line and the menu flags.
        if (savedInstanceState != null)
        {
            trackInfoAvailable = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            metadataError = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when a fetch was in flight or the dialog was open when the state was saved.
            restoringTrackInfo = (trackInfoItem != null) || trackInfoAvailable;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackGenre = savedInstanceState.getString(STATE_TRACK_INFO_GENRE);
            trackComment = savedInstanceState.getString(STATE_TRACK_INFO_COMMENT);
            trackUrl = savedInstanceState.getString(STATE_TRACK_INFO_URL);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved title line back; a null value leaves the layout's own text.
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
        // Set false on every creation.
        resumeRefresh = false;

        // With the manager idle this screen starts its own load or build; with it busy, the
        // playlist arrives later through its broadcasts.
        if (!Audio201887_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio201887_track_types,
                    R.array.Audio201887_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age in milliseconds passed to the manager: 86400000 (24 hours) on a
                // normal start, 0 when track info was open or being fetched at save time. Example:
                // a rotation with the dialog open gives restoringTrackInfo true and a maximum age
                // of 0.
                loadPlaylist((!trackInfoAvailable && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as the seed playlist built in expandPlaylist.
                builder.id = "Audio201887/playlist_676856_633959_201887";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio201887_track_files,
                        R.array.Audio201887_track_titles,
                        R.array.Audio201887_track_descriptions,
                        R.array.Audio201887_track_types);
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
            // A fresh start while the manager is already loading recomputes the flags that a
            // recreation would take from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio201887_track_types, R.array.Audio201887_track_files);
            }
            // The spinner appears only once the refresh menu item exists; until then
            // startRefreshProgress leaves a pending flag.
            if (Audio201887_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Recorded once at creation.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only an in-flight fetch is parcelled; when the key is absent, onCreate reads null and
        // treats nothing as pending.
        if (trackInfoItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(STATE_LAST_BAD_HTML, metadataError);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoAvailable);
        // The scroll position is read only while the dialog is open; otherwise the key is absent
        // and onCreate falls back to 0.
        if (trackInfoAvailable && (trackInfoView != null))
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
        state.putString(STATE_TRACK_INFO_GENRE, trackGenre);
        state.putString(STATE_TRACK_INFO_COMMENT, trackComment);
        state.putString(STATE_TRACK_INFO_URL, trackUrl);

        state.putBoolean(STATE_START_PROGRESS_PENDING, progressStartPending);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);

    }
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the first fully visible row and the playback state each time the screen leaves
        // the foreground.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, and then only the theme colours are recomputed; the base calls this
        // with -1, -1 from onPostCreate.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // Found only when the inflated controls root carries the music_controls id; otherwise
            // no background is set.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColors fall back to the theme's contrast colour.
        applyThemeColors(textColor);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Starts the track at trackIndex through the service: marks it current, hands the service this
     * playlist from position 0, and binds when needed so the controls follow. Without a service or
     * an adapter item only the current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeFromLastPosition(false);
            // The play action and service class come from the bound instance, so this path needs
            // audioService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces the next updateSeekBar to write the new now-playing text.
            titleView = null;
            // The play intent itself is used for binding; onServiceConnected then refreshes the
            // seek bar.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }

        }
    }

    /**
     * Builds share text: the title, then album, artist and year in brackets joined by ", ", then
     * the URL for URL items, all wrapped in listening_to. Example: title A, no album, artist B,
     * year C gives "A (B, C)". Without a title, the URL alone is used.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                message = item.title;
                // Brackets appear only when at least one of album, artist or year is non-empty.
                if (hasAlbum || hasArtist || hasYear)
                {
                    message += " (";
                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            message += year;
                        }
                    }
                    message += ")";
                }

                if (item.isUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.url;
                }
            }

            else if ((item.url != null) && (item.url.length() > 0))
            {
                message = item.url;
            }
        }

        // Formatted even when message is empty, so the result is the listening_to text with an
        // empty argument.
        String nowPlayingString = getString(R.string.listening_to, message);
        return nowPlayingString;

    }

    /**
     * Asks the manager service to load the saved playlist file. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.LOAD",
                null, this, Audio201887_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201887_playlist.json");
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist; play, pause and stop do nothing without a bound service.
        if (id == R.id.play) {
            Intent intent;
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
        }

        else if (id == R.id.pause) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {

            // While the service plays this playlist it changes tracks; otherwise only the local
            // current index moves and the list is redrawn to show it.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // No playlist at all is reported with a toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }

        else if (id == R.id.next) {

            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }

        else if (id == R.id.indicator_shuffle) {

            // Toggle: SEQUENTIAL goes to SHUFFLE and any other mode back to SEQUENTIAL, with a
            // toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        }

        else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
            }

        }

    }

    @Override
    public final void onItemTap(int trackIndex)
    {
        // Negative indices are ignored.
        if (trackIndex >= 0)
        {
            playTrack (trackIndex);
        }
    }

    /**
     * Builds the per-track menu: the group id names the action and the item id carries trackIndex,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Track info is offered only when an item exists at that index.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CTXT_MENU_TRACK_INFO_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a telephony radio, as judged by hasTelephony.
            if ((ringtoneEnabled == true) && hasTelephony()) {
                menu.add(CTXT_MENU_RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true) {
                menu.add(CTXT_MENU_NOTIFICATION_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {
                menu.add(CTXT_MENU_ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CTXT_MENU_SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        boolean handled = false;
        int itemId = item.getItemId();
        // -1 means no track index was attached; such items go straight to the base handler.
        if (itemId != -1)
        {
            handled = true;

            switch (item.getGroupId()) {
                case CTXT_MENU_RINGTONE_ID:
                    if (ringtoneEnabled == true) {
                        // Write-settings access comes first, and only then is storage permission
                        // checked and the sound set. Without it, a dialog offers the system
                        // settings screen and onActivityResult resumes the flow.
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
                    }
                    break;

                case CTXT_MENU_SHARE_ID:
                    if (shareEnabled == true) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Same text as the options-menu share, built from the chosen item;
                                // the app name is the fallback when it comes out empty.
                                String message = formatNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CTXT_MENU_TRACK_INFO_ID:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The chosen item is parked in trackInfoItem before showDialog,
                            // because onPrepareDialog starts the fetch from that field.
                            trackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base answer directly, skipping the handled check
                    // below.
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
     * runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        Context dialogContext = this;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(dialogContext);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                dialog = trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // OK and cancel both clear the flag, so a later save
                                                    // does not record the dialog as open.
                                                    trackInfoAvailable = false;
                                                }
                                            }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            trackInfoAvailable = false;
                        }
                    }
                ).create();
                break;

                case PROGRESS_DIALOG:
                    // Indeterminate spinner shown during the fetch; cancelling it stops the fetch.
                    dialog = new ProgressDialog(Audio201887.this);
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.setMessage(Audio201887.this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling aborts the task and removes the dialog so the next
                                // request creates and prepares it again; without a running task
                                // the cancel just closes it.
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
                    // Other ids go to the Activity default.
                    dialog = super.onCreateDialog(id);

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // The audio menu is inflated first; the base overload then adds the app-wide items, and
        // its return value is what this method returns.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when enabled and removed otherwise.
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
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable lists; its item is kept so the spinner can attach, and
        // a spinner requested earlier starts now.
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
        // A running info task is cancelled and the service reference dropped as the screen is
        // destroyed.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // handled stays false for the shuffle items, so after the mode is set they also reach the
        // base handler.
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String message = "";

                // Without a prepared service the text comes from the local current item. With one,
                // it comes from the service's now-playing text, skipped when it equals no_track,
                // plus the URL of a URL item.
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
                else
                {
                    String label = audioService.getNowPlayingText();
                    if ((label != null) && (label.length() > 0) && !label.equals(getString(R.string.no_track)))
                    {
                        message += getString(R.string.listening_to, label);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.url;
                    }

                }

                // Final fallback: listening_to with the app name.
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

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item goes on to
                // the base handler.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is stored before expansion replaces the playlist.
                savePlaylistState();

                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Jump-to-current is answered with a toast only.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    /**
     * Fills the track-info dialog from the track fields, or starts the info fetch when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Filled only while info is available; otherwise the views keep their earlier
            // contents.
            if (trackInfoAvailable && (trackInfoView != null))
            {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A null or empty title shows the no-title text instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        text.setText(trackTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
                showSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackComment);
                // The saved scroll is reapplied only when the URL section is shown; posting lets
                // the layout finish first so scrollTo has content to move over.
                if (showSection(R.id.url_heading, R.id.url_line, R.id.url_text, trackUrl))
                {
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
                }
            }

        }

        else if (id == PROGRESS_DIALOG)
        {
            // Picks a task by source type: live streams query stream metadata, assets are read by
            // AssetInfoTask and other items by UrlInfoTask. A missing item posts the error
            // runnable.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // A stream whose URL matches metadataError skips the lookup and gets empty
                    // info, which shows the title and URL only.
                    if (isDifferentFromLastBad(item.url))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new MetadataLoadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.url });
                    }
                    else
                    {
                        // showTrackInfo does its UI work through the handler, so it can be called
                        // while the dialog is still being prepared.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoListener callbacks = new TrackInfoReadyListener(this, item);
                    boolean isAssetFile = item.isAsset();

                    if (isAssetFile)
                    {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String fullPath = item.url;
                            // The asset path is the playlist folder plus the item URL. Example:
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String audioFolder = playlist.folder;

                            if ((audioFolder != null) && !"".equals(audioFolder))
                            {
                                fullPath = audioFolder + "/" + fullPath;
                            }

                            // The descriptor goes to AssetInfoTask, which closes it when it
                            // finishes.
                            AssetFileDescriptor fdesc = getAssets().openFd(fullPath);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { fdesc });
                        }
                        catch (final IOException e)
                        {
                            // Opening failed: the task fields are cleared and the fallback
                            // runnable is posted rather than run, so the dialog change happens
                            // after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask fileMetadataTask = new UrlInfoTask(callbacks);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] { item.url });
                    }

                }

            }
            else
            {
                // No item: the error runnable is posted so it runs after onPrepareDialog returns.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }

        }

    }

    /**
     * Checks the sub-menu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                int itemToCheck = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemToCheck = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleMenu.findItem(itemToCheck);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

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
                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemToCheck);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResults) {
        // The request code is the context group id given in checkStoragePermissionThenSet; a grant
        // sets the track at pendingTrackIndex as that sound type, and other codes go to the base.
        // The pending pair is cleared in every case.
        switch (requestCode) {
            case CTXT_MENU_RINGTONE_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            }
            case CTXT_MENU_NOTIFICATION_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            }
            case CTXT_MENU_ALARM_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Expandable lists are refreshed from the manager's stored status: an expanded list is
        // expanded again and a saved one reloaded with a 24-hour maximum age; other states change
        // nothing.
        if (playlistExpandable == true)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio201887_PlaylistManager.getStoredStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindingRequested stays true until onStop
        // unbinds.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registration and unregistration stay paired.
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts from the service; TRACK_CHANGED is accepted by the filter, but
            // AudioServiceReceiver takes no action on it.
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
        }

        if (ringtoneReceiver == null)
        {
            // Result broadcasts of SetRingtoneService.
            IntentFilter filter =
                    new IntentFilter("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Playlist manager results under this screen's own action names.
            IntentFilter filter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls even before the connection arrives; without a service the seek
        // bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // running.
        if ((playlistExpandable == true) && (Audio201887_PlaylistManager.isSaving(this) == false))
        {
            savePlaylist();
        }

        // Unbinds whether or not the connection completed, since bindService was called in either
        // case.
        if (serviceBound || bindingRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next seek bar update rewrite the title and ends the
        // progress loop.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access was granted there,
        // the pending action continues to the storage step; otherwise it is dropped.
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

    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        // The pending pair is stored first because the permission result comes back later through
        // onRequestPermissionsResult carrying only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the explanation dialog comes first and the request
            // is made only on OK; the negative button, other buttons and cancel clear the pending
            // pair.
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
                                        ActivityCompat.requestPermissions(Audio201887.this,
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
                // The request code is the context group id, so onRequestPermissionsResult knows
                // which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else
        {
            // Already granted: the sound is set at once and nothing stays pending.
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
        }
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles; cancel or the negative button clears the
     * pending pair.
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
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Puts an indeterminate progress view into the refresh item; with no item yet, the request is
     * kept in progressStartPending.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            // Removes the spinner view and clears any pending start.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStartPending = false;
    }

    private void applyThemeColors(int themeForegroundColor)
    {

        // -1 makes the active colour the contrast of the toolbar theme colour; when the
        // toolbar_theme attribute is missing, activeColor keeps its previous value.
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
        // Inactive starts equal to active and is adjusted only when the theme attribute exists.
        inactiveColor = activeColor;
        int themeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            int themeColor = ThemeUtils.getToolbarColor(this, themeStyle);
            this.inactiveColor = ThemeUtils.getInactiveColor(themeColor, this.activeColor);
        }

        // Play, pause, previous, next and the time texts use the active colour; shuffle and repeat
        // start inactive, and their indicator updates recolour them by mode.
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

    }

    private void updateSeekBar()
    {
        // Looked up again on every call, so the bar works again after onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist; otherwise the bar is disabled
            // and left as it is.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // A prepared player supplies the duration as the maximum and the current position;
                // -1 from either shows 0:00.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; only user drags seek, and only while
                // the service plays this playlist, though the time text follows the drag in both
                // cases.
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if ((fromUser)  && (audioService != null)) {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this playlist.
        boolean showPause = playing && isPlayingPlaylist();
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
    }

    private boolean isDifferentFromLastBad(String url)
    {

        // A null URL counts as not different, so a live stream without a URL gets empty info
        // instead of a lookup. Example: metadataError "u1" with url "u2" gives true, while url
        // "u1" gives false.
        boolean isDifferent = false;
        if (url != null)
        {
            isDifferent = !url.equals(metadataError);
        }

        return isDifferent;

    }

    /**
     * Shows a section of the track-info dialog, its heading, line and text, only when it has a
     * value; returns whether it is shown.
     */
    private boolean showSection(int headingId, int lineId, int textId, String value)
    {
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null)
        {
            if (shown)
            {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * Turns stream info into the dialog fields and opens the track-info dialog on the handler's
     * thread; the task fields are cleared at once so the progress dialog's cancel listener finds
     * nothing to cancel.
     */
    void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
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

                                 // Identity check against the shared empty instance; null or empty
                                 // info shows only the item title and no status.
                                 if ((info == null) || (info == ShoutcastInfo.empty()))
                                 {
                                     trackTitle = item.title;
                                     trackComment = "";
                                 }
                                 else
                                 {
                                     String newLine = System.getProperty("line.separator");
                                     if (info.getSongTitle().length() > 0)
                                     {
                                         // With a song title, the dialog title holds the item
                                         // title, a blank line, then the song, e.g. "Station",
                                         // blank line, "Song".
                                         trackTitle = item.title + newLine + newLine +
                                                 info.getSongTitle();
                                     }
                                     else
                                     {
                                         trackTitle = item.title;
                                     }
                                     // Status text: online or offline, current and unique
                                     // listeners, peak, maximum and bitrate, one per line.
                                     trackComment =
                                             ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                                     +
                                                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                                     +
                                                     getString(R.string.metadata_bitrate, info.bitrate);
                                 }
                                 // Stream info carries no artist, album or genre, so those
                                 // sections are hidden; the URL section shows the stream URL.
                                 trackArtist = "";
                                 trackAlbum = "";
                                 trackGenre = "";
                                 trackUrl = item.url;

                                 trackInfoScrollY = 0;
                                 // The flag is set before showDialog because onPrepareDialog fills
                                 // the dialog only while it is true.
                                 trackInfoAvailable = true;
                                 showDialog(TRACK_INFO_DIALOG);
                                 isDifferentFromLastBad(item.url);
                             }
                         }
            );
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the text is still saved and restored with the
        // instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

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

    private void savePlaylistState()
    {

        if (layoutManager != null)
        {
            // First fully visible row, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {

                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }

        }

    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name is parsed with valueOf, defaulting to OFF's name when absent; the
            // playlist, service and OFF fallbacks apply only if mode is still null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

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
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
        }

        return mode;
    }

    private void refreshList()
    {
        if (recyclerView != null) {

            // The adapter is created once, with this screen as context and both listeners, and
            // later only given the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio201887);
                recyclerView.setAdapter(listAdapter);
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row stored by savePlaylistState, or 0 when none is stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Deferred start: track 0 plays if the service is stopped, or paused on a different
            // playlist; resumeRefresh is cleared in both outcomes.
            if (resumeRefresh && (playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isRefreshedList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isRefreshedList))
                {
                    playTrack(0);
                }
                resumeRefresh = false;
            }
        }

    }

    /**
     * Sets a track as ringtone, notification or alarm through SetRingtoneService. External storage
     * must be mounted, and live streams, and ringtones on a device without telephony, are refused
     * with a toast. The service receives the item, the playlist folder and the type.
     */
    private void setTrackAs(int ringtoneType, final int itemId) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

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
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only the three RingtoneManager types used by the context menu; any other value
     * throws.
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
        }

        return label;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service holds a playlist that isSameAs this one; most
        // playback-dependent UI checks it.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));

    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode name in the named preferences file and shows the message when there is one.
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

        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast (statusMessage);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the active
            // colour; OFF and any other mode use the plain icon in the inactive colour.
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
            }

        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        // The local playlist takes the mode and is reshuffled when shuffle is turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or its order
                // differs from the local one.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator (mode);

        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast (statusMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current icon and only applies the active colour; other modes reset
            // the icon and use the inactive colour.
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
            }

        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check, so the answer is true; from M on,
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Hands newPlaylist to the service from position 0, first copying the service's playback state
     * and, when the service list differs from the local one, the index of the item the service is
     * on.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service list isEqualTo this screen's playlist, the index step is skipped
                // and only the state is copied; if it differs and is not isSameAs newPlaylist, the
                // method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The current index is trusted only when its item matches the service's
                    // current item; otherwise that item is looked up in newPlaylist, first as an
                    // item and then by URL. Example: the service item with URL u sits at index 5
                    // and the new list has u at 2, so index 2 is set; if it is not found, the new
                    // list's index stays unchanged.
                    int currIndex = servicePlaylist.getCurrentIndex();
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
                        }
                        else
                        {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex))
                    {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // Copied whenever the service holds a list and no early return happened.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service then takes newPlaylist from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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
        }

    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.STATE");
                    intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
                    // Parsed with valueOf, so the STATE extra must be the name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (newState) {

                        // Preparing: title taken from the service, pause shown, blinker stopped
                        // with the time visible, progress reset to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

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

                        // Stopped: progress reset, play shown, blinker off, and the title blanked
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText ("0:00");
                            updatePlayPauseButtons(false);

                            if ((progressBlinker != null) && (currentTimeView != null))
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(Audio201887.this.getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: seek bar refreshed, pause shown, blinker off.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((progressBlinker != null) && (currentTimeView != null))
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: play shown and the time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so its rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

                else if ("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Moves the bar and the time text to the new position, 0 when the extra is
                    // missing.
                    if (seekBar != null)
                    {
                        int seekPos = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                }

                else if ("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String msg = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked while the
                    // service is stopped and the title line holds something other than no_track.
                    if ((msg != null) && ((msg.length() != 0)))
                    {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(Audio201887.this.getString(R.string.no_track)))
                        {
                            msg = "";
                        }
                    }
                    else
                    {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);

                }

                else if (!"com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alratec.inc.masteran.burung.gemak.broadcast.ERROR".equals(action))
                {
                    // An ERROR with a message replaces the title line with it.
                    String msg = intent.getStringExtra ("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                }

            }
        }

    }

    /**
     * Loaded or expanded lists replace the local one, a missing file triggers expansion and an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, since it compares against the old list:
                // the service takes the new list if it had none or held the old one.
                boolean isPartOfAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Stored modes are read first and set on the new list so it keeps the user's
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201887_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (isPartOfAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking.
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
                }
            }
            else if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // No saved file: the list is built by expansion instead.
                expandPlaylist();

            }
            else if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                boolean isPartOfAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201887_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPartOfAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshProgress();

            }
            else if (!"com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, and it stops the spinner.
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
                    }
                }
            }
        }

    }

    /**
     * Starts expansion in the manager: seeds it with a playlist built only from this screen's id,
     * modes and owner, passes the four resource arrays and the file name, and asks it to save
     * afterwards; the spinner then starts or is marked pending.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio201887_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio201887/playlist_676856_633959_201887";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio201887_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio201887_track_files);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio201887_track_titles);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio201887_track_descriptions);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio201887_track_types);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201887_playlist.json");
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();

    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.SAVE",
                null, this, Audio201887_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                "Audio201887_playlist.json");
        // The manager takes the list from its static holder, so it is set before startService.
        Audio201887_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
}
