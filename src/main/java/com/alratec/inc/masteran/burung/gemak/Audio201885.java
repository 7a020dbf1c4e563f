/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * transport buttons, seek bar and track title in step with that service through broadcasts. The
 * playlist is built in one of two ways: directly from resource arrays, or, when
 * Playlist.isExpandable reports it can be expanded, by Audio201885_PlaylistManager, which loads,
 * expands and saves it as JSON and reports back to PlaylistManagerReceiver. Shuffle and repeat
 * modes are kept in shared preferences and pushed into both the local playlist and the service's
 * copy. A per-track context menu opens a track info dialog filled by background tasks, shares the
 * track, or asks for storage and system-settings permissions before handing the track to
 * SetRingtoneService. The service is bound and the receivers are registered in onStart and
 * released in onStop, so the service reference and broadcasts are live only between those two
 * calls.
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

public class Audio201885 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemTapListener, PlaylistAdapter.OnItemContextListener {
	private static boolean initialized = true; 

	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the resource id has not been looked up yet; onCreate fills it from AppInfo, and the
	 * share fallbacks use it to name the app.
	 */
	int appNameResId = -1;

    /**
     * Set once in onCreate; playTrack, the receivers and several menu handlers read the adapter
     * from it without a null check, so onCreate must run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
	/**
	 * Each receiver is created and registered in onStart only while it is null, and is
	 * unregistered and nulled again in onStop, so a non-null value means the receiver is currently
	 * registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;	
	
	/**
	 * The playlist this screen shows. It is replaced by the service's own instance when the two
	 * match on connect, and by the manager's instance after a load or expansion.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheStore audioCacheStore;
    
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and the Stopped handling compares it with the no_track placeholder.
	 */
	private String statusText;
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * serviceBinding it keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next service connection or recycler setup starts track 0. onCreate clears it.
	 */
	private boolean refreshPending;
	/**
	 * Records a request to show the refresh spinner that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu honours it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is only set for playlists the
     * manager can expand.
     */
    private boolean needRefreshAction;
	private boolean playlistExpandable;
    private MenuItem refreshItem;

	/**
	 * Runs when the audio service binds. It stores the service, syncs the seek bar, starts the
	 * paused blink, and reconciles the local playlist with the service's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder holds a reference to the service, and get() returns the instance for
    		// direct calls.
    		ServiceBinder serviceBinder = (ServiceBinder)service;
    		audioService = (AudioService)serviceBinder.serviceRef.get();
    		
    		serviceBound = true;
    		updateSeekBar();
			// A paused service makes the current-time label blink so the pause is visible.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist equal to ours, this screen
				// adopts the service's instance so both sides share one object and one current
				// index. Otherwise the local playlist is handed to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Zero start position with resume disabled makes the next play start at
						// the beginning of the track.
						audioService.startPosition = 0;
						audioService.setResumeFromLastPosition(false);
		    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.setPlaylist(servicePlaylist);
				    	}
					}
				} else {
					// An empty or missing service playlist is replaced by the local one so the
					// controls act on what the list shows.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeFromLastPosition(false);
				}
				
				// A refresh that finished before the service was connected starts the first track
				// now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}	
			}

			// The indicators follow the modes saved in preferences, not the service's own modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

    	@Override
		public final void onServiceDisconnected(ComponentName className) {
    		serviceBound = false;
    	}
    };
    
	/**
	 * Runs when the cache service binds; it stores the service and points it at this screen's own
	 * cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
    		ServiceBinder serviceBinder = (ServiceBinder)service;
    		cacheService = (AudioCacheService)serviceBinder.serviceRef.get();

    		cacheBound = true;
    		cacheService.switchCache("Audio201885_cache.dat");
    	}

    	@Override
		public final void onServiceDisconnected(ComponentName className) {
    		cacheBound = false;
    		audioCacheStore = null;
    	}
    };
    
	private AudioService audioService;
	private AudioCacheService cacheService;	
	
    private AudioServiceReceiver audioReceiver;

    private int toolbarColor;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	

	/**
	 * Remember which system sound was requested, and for which track, across the permission dialog
	 * and the system settings screen. Codes 1, 2 and 3 mean ringtone, notification and alarm; -1
	 * means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
		
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM; 

	/**
	 * A single Toast is reused by showToast, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Starting tints only; applyToolbarTheme recalculates both colours in onCreate and again when
	 * the toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * True while a bindService call is waiting for its connection callback.
	 */
	private boolean serviceBinding = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each flag controls whether the matching context-menu entry is added in onCreateTrackMenu and
	 * acted on in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the share item is always shown in the toolbar; when false, it is removed from the
	 * menu.
	 */
	private boolean shareInActionBar = true;
	
	/**
	 * Toggles the visibility of the current-time label while playback is paused; its runnable is
	 * built in the constructor.
	 */
	private ProgressBlinker blinker;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * Text shown in the track info dialog. These fields are saved and restored so the dialog can
	 * be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while a fetch is pending and is saved
	 * under "GettingTrackInfo", which makes onCreate request a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNotLastBadHtml; a live stream whose URL equals it skips the network
	 * lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
		
	/**
	 * The blinker runnable shows the label when blinkVisible is set and hides it otherwise, then
	 * flips the flag, so successive ticks alternate. How often it ticks is up to ProgressBlinker.
	 */
	public Audio201885() {
		blinker = new ProgressBlinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);			
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() {
    	// The shared checker decides reachability for this screen, passing "material" as its
    	// second argument.
    	return Audio201885.parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Builds the share text as "title (artist, album, year)" with only the parts that are present,
	 * appends the URL for URL items, and wraps the result in the listening_to string. For example,
	 * title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". With no title
	 * the URL alone is used, and a null item gives listening_to with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				result += title;
				// The parentheses appear only if at least one of artist, album or year is
				// non-empty, and the parts are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				
				// URL items also carry their address, separated from the text by a space.
				if (item.isUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}

	private boolean canWriteSettings() {
		// Before Android M the WRITE_SETTINGS grant is not checked at runtime, so the check always
		// passes there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true; 
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone, which hides the ringtone entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Stores the pending request, then handles three cases. If storage access is not granted, it
	 * either shows a rationale dialog whose OK runs the system request, or requests directly; the
	 * answer reaches onRequestPermissionsResult with the same code. If access is already granted,
	 * the sound is set at once and the pending request is cleared.
	 */
	private void requestWritePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			    		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequestCode equals requestCode here, because it was
								// stored on entry and only the negative or cancel paths reset it.
								ActivityCompat.requestPermissions(Audio201885.this,
							            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								        pendingRequestCode);
						        break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
			// the same mapping onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1: {
			        setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
			        setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
			        setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
	        
	        pendingRequestCode = -1;
	        pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.LOAD", null, this,
			    		Audio201885_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201885_playlist.json");
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Receives fetched info for an item, clears the pending fetch, then posts to the main thread
	 * to close the progress dialog and open the info dialog. Artist, album and year are always
	 * blanked, so only the title, the Shoutcast block and the description can appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// this runs on the UI Thread
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference and means that no server data
					// was obtained.
					if (info != null && info != ShoutcastInfo.empty()) {
						String line = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A stream's current song title is shown two line separators below the
							// item's own title.
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Lists online status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, one per line.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + line +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
										getString(R.string.metadata_max_listeners, info.maxListeners) + line +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only changes the tint to the active colour; SEQUENTIAL and any other mode reset the
	 * icon and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist, then to the service's playlist. When both exist and
	 * shuffle is turned on, the service list is reshuffled only if its order differs from the
	 * local list, so an instance shared by both sides is not shuffled twice. The mode is then
	 * saved under PLAYLIST_MODE with a synchronous commit, and a toast is shown if text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// The same preferences file is read by loadShuffleMode and loadRepeatMode, so these keys
		// must stay in step.
		SharedPreferences prefs = this.getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the active
	 * colour, and ALL_TRACKS shows the plain icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;					
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;					
				}
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and to the local playlist, updates the indicator, saves it
	 * under REPEAT_MODE and shows optional toast text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = this.getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 * For example, with lastBadHtml null, "x" gives true, while a URL equal to lastBadHtml gives
	 * false.
	 */
	private boolean isNotLastBadHtml(String checkUrl) {
		boolean result = false;
		if (checkUrl != null) {
			result = !checkUrl.equals(lastBadHtml);
		}
		return result;
	}
	
	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path the cache service maps it to.
	 */
	private boolean isCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state and chooses the
	 * playlist source. The playlist is either loaded or expanded by the manager, or built directly
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio201885_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// on every state change.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
	
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // A fixed size lets RecyclerView skip measuring itself again when adapter content changes.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
	    
    	// Becomes true when a track info fetch was pending at save time; that forces a playlist
    	// load with a maximum age of 0.
    	boolean restoredHasTrackInfo = false;
    	
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredHasTrackInfo = true;
			}
			
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// These flags are restored before the options menu is built, so onCreateOptionsMenu
			// keeps the refresh item and any pending spinner.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshPending = false;
		
		// The playlist source is chosen only while the manager is idle. An expandable playlist is
		// loaded from JSON with a maximum age of 86,400,000 ms (24 hours), or 0 when track info is
		// shown or was pending. Any other playlist is built from the resource arrays and shown
		// right away.
		if (!Audio201885_PlaylistManager.isLoadingOrExpanding(Audio201885.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio201885_track_types, R.array.Audio201885_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (!(showingTrackInfo || restoredHasTrackInfo) ? 86400000L : 0L);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used by expandPlaylist, so both paths produce playlists with one
				// identity.
				builder.id = "Audio201885/playlist_676856_633959_201885";

				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Audio201885_track_files, R.array.Audio201885_track_titles,
						R.array.Audio201885_track_descriptions, R.array.Audio201885_track_types);

				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = loadShuffleMode();
				loadedBuilder.repeatMode = loadRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				setupRecycler();
			}
		} else {
			// While the manager is busy, no new job is started and its result arrives through
			// PlaylistManagerReceiver. On a fresh start the flags were not restored, so they are
			// recomputed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,  R.array.Audio201885_track_types, R.array.Audio201885_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion already under way shows the spinner, or marks it to be shown once the
			// menu exists.
			if (Audio201885_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// this ensures that pressing volume buttons controls audio playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// AdManager fills the content ad container.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
				
		// -1 makes applyToolbarTheme derive the colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the indeterminate progress shown while that
	 * info is fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
        switch (id) {
	    	case 2: {
		    	LayoutInflater inflater = LayoutInflater.from(Audio201885.this);
		    	// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
		    	// its scroll position.
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
		            setView(trackInfoView).
		            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            	@Override
						public final void onClick(DialogInterface dialog, int which) {
		            		showingTrackInfo = false;
		            	}
		            }).
		            setOnCancelListener(new DialogInterface.OnCancelListener() {
		            	@Override
						public final void onCancel(DialogInterface dialog) {
		            		showingTrackInfo = false;
		            	}
		            }).
		            create();
		    	break;
	    	}
	    	case 3: {
	        	ProgressDialog progressDialog = new ProgressDialog(Audio201885.this);
	            dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancelling the progress dialog cancels the running fetch, forgets the item and
	    		// discards the managed dialog. This happens only when a task is set.
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
					public final void onCancel(DialogInterface dialog) {
	    				if (trackInfoTask != null) {
	    					trackInfoTask.cancel(true);
	    					trackInfoTask = null;
	    					trackInfoItem = null;
	    					removeDialog(3);
	    				}
	    			}
	    		});
	    		break;
	    	}
	    	default: {
	    		dialog = super.onCreateDialog(id);
	    		break;
	    	}
        }
        return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing in the toolbar, the share item is always shown with the share icon;
		// otherwise it is removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept for expandable playlists so showRefreshProgress and
		// hideRefreshProgress can swap its action view. A spinner requested earlier is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshProgress();
	    	}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to AndromoActivity's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	// A fetch still running is cancelled so it does not report to a destroyed screen.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
		trackInfoItem = null;
		audioService = null;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				
				// The service's now-playing text is preferred, skipping the no_track placeholder,
				// and the URL is appended for URL items. Without a prepared service, the local
				// playlist's current item is described instead.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isUrl()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.url;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = getNowPlayingText(currentItem);
					}
				}
				
				// With nothing to describe, the share text falls back to listening_to with the app
				// name.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
		
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Stopping goes through a service start intent carrying the service's stop
					// action, not a direct method call.
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}				
				return true;
			}
			case R.id.refresh: {		    	
				// The list position is saved before the playlist is rebuilt from resources by the
				// manager.
				savePlaylistState();
			    expandPlaylist();
			    return true;
			}
			// The shuffle cases break instead of returning, so result stays false and the item is
			// also passed to the superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat choices are handled only when a playlist exists; without one they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
		}

		// If we got here, the action was not handled; let the superclass handle it.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position, playback state and current track so they can be restored later.
		savePlaylistState();
		
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section and hides every heading, line and text group whose value is
	 * null or empty. For dialog 3, starts the fetch that suits the item. A live stream uses
	 * ShoutcastInfoTask unless its URL failed before. A non-asset uses UrlInfoTask. An asset uses
	 * AssetInfoTask on a descriptor opened from the playlist folder.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null) {
						    // The scroll is posted so it runs after layout, restoring the offset
						    // saved before recreation.
						    scrollView.post(new Runnable() { 
						        @Override
						        public final void run() { 
						        	scrollView.scrollTo(0, trackInfoScrollY); 
						        } 
						    });
					    }
					}
				}
			}
		} else if (id == 3) {
			final AudioItem dialogAudioItem = trackInfoItem;
			if (dialogAudioItem != null) {
				if (dialogAudioItem.source.isLiveStream()) {
					// A URL that matches lastBadHtml skips the network and shows the dialog with
					// empty Shoutcast data.
					if (isNotLastBadHtml(dialogAudioItem.url)) {
						trackInfoItem = dialogAudioItem;
						Audio201885_MetadataLoadListener listener = new Audio201885_MetadataLoadListener(Audio201885.this, dialogAudioItem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{dialogAudioItem.url});
					} else {
						showTrackInfo(dialogAudioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = dialogAudioItem;
					Audio201885_TrackInfoReadyListener listener = new Audio201885_TrackInfoReadyListener(Audio201885.this, dialogAudioItem);
					if (!dialogAudioItem.isAsset()) {
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{dialogAudioItem.url});
					} else {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
					        // The playlist folder prefixes the asset path, so folder "music" and
					        // url "a.mp3" open "music/a.mp3".
					        String path = dialogAudioItem.url;
					        String folder = playlist.folder;
					        if (folder != null && !"".equals(folder)) {
					        	path = folder + "/" + path;
					        }
							AssetFileDescriptor afd = getAssets().openFd(path);
					        assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
				    			handler.post(new Audio201885_ShowTrackInfoRunnable(Audio201885.this, dialogAudioItem));
				    		}
						}
					}
				}
			} else {
	    		// Without an item to fetch, an error runnable is posted instead of starting a
	    		// task.
	    		if (handler != null) {
	    			handler.post(new Audio201885_TrackInfoErrorRunnable(Audio201885.this));
	    		}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The checked entries in the submenus come from the saved preferences, so the menu matches
	    // the indicators.
	    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleModeItem != null) {
	    	SubMenu subMenu = shuffleModeItem.getSubMenu();
	    	if (subMenu != null) {
	    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	    		int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    		MenuItem item = subMenu.findItem(id);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}	    		
	    	}
	    }

	    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	    if (repeatModeItem != null) {
	    	SubMenu subMenu = repeatModeItem.getSubMenu();
	    	if (subMenu != null) {
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		int id = R.id.repeat_mode_off;
	    		switch (repeatMode) {
		    		case OFF: {
		    			id = R.id.repeat_mode_off;
		    			break;
		    		}
		    		case ONE_TRACK: {
		    			id = R.id.repeat_mode_single;
		    			break;
		    		}
		    		case ALL_TRACKS: {
		    			id = R.id.repeat_mode_all;
		    			break;
		    		}
	    		}	    		

	    		MenuItem item = subMenu.findItem(id);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}	    		
	    	}
	    }

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * If the permission is granted, the pending sound request is applied. The pending request is
	 * cleared afterwards in every case, including denial and codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);    				
		        }
		        break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);    				
		        }
		        break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);    				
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
	protected void onRestart() {
		super.onRestart();
		
    	// For expandable playlists, re-syncs with the manager's stored status: EXPANDED expands
    	// again, and SAVED reloads with a 24-hour maximum age. Any other status does nothing.
    	if (playlistExpandable) {
    		AdManager.refresh();
    		PlaylistStatus status = Audio201885_PlaylistManager.readStatus(Audio201885.this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated with a retained instance; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The scroll offset is read from the live view
		// only while the info dialog is open; otherwise the earlier value is saved as it is.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second bind from starting while the first connection is still
		// pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; audioConnection then reconciles the
			// playlists.
			Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);       
		}

		// All three receivers listen with the default category; they are registered only if onStop
		// has released them.
		if (audioReceiver == null) { 
			IntentFilter audioFilter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		registerReceiver(audioReceiver, audioFilter);
	    	}
    	}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, ringtoneFilter);
	    	}
		}
				
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, playlistFilter);
	    	}
		}
		
		// Without a bound service this only disables the seek bar; the connection callback updates
		// it again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

    	// An expandable playlist is saved when leaving, unless the manager is already saving or
    	// expanding.
    	if (playlistExpandable && !Audio201885_PlaylistManager.isSavingOrExpanding(Audio201885.this)) {
			requestSavePlaylist();
		}
    	
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	// Unbinding also covers a bind still in flight, because bindService already registered the
    	// connection.
    	if (serviceBound || serviceBinding) {
        	// Disconnect from the Service
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
        
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
    	// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again, and
    	// makes updateSeekBar set the title from the service next time.
    	trackTitleView = null;
    	seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		// -1 means no toolbar colour was computed, so the controls keep their background. The text
		// colour is still applied, and -1 there means derive it from the theme.
		if (toolbarColor != -1) {
			// color succeeded, was calculated.
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The active colour is either the given text colour or the contrast colour of the toolbar
	 * theme. The inactive colour is derived from the toolbar colour and the active one, and equals
	 * the active colour when no toolbar theme is set. Buttons, labels and indicators are then
	 * tinted.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio201885.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(Audio201885.this, toolbarThemeId));
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		
		int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio201885.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(Audio201885.this, toolbarThemeId), activeColor);
		}
					
		ImageView iconView;	// make sure the icon colors are correct.
		
		iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
	    iconView = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (iconView != null) {
	    	iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
		
	    iconView = (ImageView)findViewById(R.id.indicator_repeat);
	    if (iconView != null) {
	    	iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	private void setCurrentTime(String text) {
		// The label is looked up once and cached; updateSeekBar and the receivers call this on
		// every tick.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	@Override
	public final void onItemTap(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}
	
	/**
	 * Each menu entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 info) and its item id for the track index; onContextItemSelected reads both back.
	 * An invalid index adds no entries.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);			
			}
			
			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		
		// The item id carries the track index; -1 goes to the superclass.
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneMenuEnabled) {
						// Without the WRITE_SETTINGS grant, the system settings screen comes
						// first. onActivityResult with code 50 then continues into the storage
						// permission check.
						if (canWriteSettings()) {
							requestWritePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					result = true;
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					result = true;
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					result = true;
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String shareText = getNowPlayingText(currentItem);
								
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
				    		
					    		intent = new Intent(android.content.Intent.ACTION_SEND);
					    		intent.setType("text/plain");
							    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
			        			Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
						}
					    
					    if (intent != null) {
						    startActivity(intent);
					    }
					}
					result = true;
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							currentItem.source.isLiveStream();
							// The item is stored first because showDialog(3) calls
							// onPrepareDialog, which starts the fetch for trackInfoItem.
							trackInfoItem = currentItem;
							showDialog(3);	// call onPrepareDialog
						}
					}
					result = true;					
					break;
				}
				// Groups 11 and 12 queue a download with autoplay true or false. The call goes to
				// the cache service directly when it is bound, otherwise through a DOWNLOAD intent
				// to AudioCacheService. Live streams and non-downloadable items are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (currentItem.isDownloadable() && !currentItem.source.isLiveStream()) {
								if (cacheService != null) {
						    		cacheService.download(currentItem.url, false, true);
								} else {
						    		Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD", null,
						    				getApplicationContext(), AudioCacheService.class);
						    		intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", currentItem.url);
						    		intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					result = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (currentItem.isDownloadable() && !currentItem.source.isLiveStream()) {
								if (cacheService != null) {
						    		cacheService.download(currentItem.url, false, false);
								} else {
						    		Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD", null,
						    				getApplicationContext(), AudioCacheService.class);
						    		intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", currentItem.url);
						    		intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					result = true;
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.url);
						}
					}
					result = true;
					break;
				}
				case 14: {
					playTrack(index);
					result = true;
					break;
				}
				case 15: {
					playTrack(index);
					result = true;
					break;
				}
				case 16: {
					// Pause and stop act only when the service plays this playlist and the index
					// is its current track.
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumeFromLastPosition(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));					    	
						}
					}
					result = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumeFromLastPosition(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));					    			
					    }	    	
					}
					result = true;
					break;
				}
				// Resets progress to the start. For the current track in the service, it seeks to
				// 0 and clears the saved cache progress. For any other track it only clears the
				// cache progress, which needs the cache service. The list is redrawn if anything
				// changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumeFromLastPosition(false);
							audioService.seekTo(0);
					    	if (cacheService != null) {
					    		cacheService.setProgress(playlist.getUrl(index), 0);
					    	}
						    changed = true;
					    } else if (cacheService != null) {
				    		cacheService.setProgress(playlist.getUrl(index), 0);
					    	changed = true;
					    }
						if (changed) {
					    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    	if (adapter != null) {
					    		adapter.notifyDataSetChanged();
					    	}
						}
					}
					result = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							// Deletion calls the cache service directly when bound, otherwise
							// sends it a DELETE intent.
							if (cacheService != null) {
								cacheService.deleteCachedFile(currentItem.url);
							} else {
								Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DELETE", null,
						    			getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", currentItem.url);
					    		startService(intent);					    	
							}
						}
					}
					result = true;
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onClick(View target) {
		if (target != null) {
			switch (target.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Play hands the local playlist to the service and starts at its current
						// index, or at 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
				    	Intent intent = new Intent(audioService.getPlayAction(), null,
				    			this, audioService.getClass());
				    	intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX",
				    			playlist != null ? playlist.getCurrentIndex() : 0);
				    	intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
			    	// When the service plays this playlist, it moves to the previous track itself;
			    	// otherwise only the local selection moves and the list is redrawn.
			    	if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()));
			    	} else if (playlist != null) {
						playlist.previous();
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
					}
			    	break;
				}
				case R.id.next: {
			    	if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
			    	} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
			    	} else {
						Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
					}
			    	break;
				}
			    case R.id.indicator_shuffle: {
			    	// The toggle reads the saved mode, not the playlist field, so it follows the
			    	// indicator.
			    	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
			    				getString(R.string.audio_shuffle_is_on));
			    	} else {
			    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
			    				getString(R.string.audio_shuffle_is_off));
			    	}
			    	break;
			    }
			    case R.id.indicator_repeat: {
			    	Playlist.RepeatMode repeatMode = loadRepeatMode();
		    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
		    		// for each step.
		    		switch (repeatMode) {
		    			case OFF: {
			    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
			    					getString(R.string.repeating_current_song));
			    			break;
		    			}
		    			case ONE_TRACK: {
			    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
			    					getString(R.string.repeating_all_songs));
			    			break;
		    			}
		    			case ALL_TRACKS: {
			    			setRepeatMode(Playlist.RepeatMode.OFF,
			    					getString(R.string.repeat_is_off));
			    			break;
		    			}
		    		}
			    	break;
			    }
			}
		}
	}

	/**
	 * Hands the manager an empty playlist with this screen's id and modes as a template, plus the
	 * resource array ids to fill it. The manager is asked to save after expanding. The spinner
	 * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.EXPAND", null, getApplicationContext(),
					    		Audio201885_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio201885/playlist_676856_633959_201885";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio201885_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201885_track_files);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201885_track_titles);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201885_track_descriptions);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201885_track_types);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201885_playlist.json");
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);

		showRefreshProgress();
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The default is OFF. A stored name that is not a RepeatMode constant makes valueOf
			// throw IllegalArgumentException. The playlist and service fallbacks apply only when
			// no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.alratec.inc.masteran.burung.gemak.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The default is SEQUENTIAL, with the same valueOf rule and fallbacks as
			// loadRepeatMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
		
	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's playlist is the same as this screen's, as
		// decided by isSameAs.
		return (audioService != null && playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void showRefreshProgress() {
    	// If the refresh item does not exist yet, the request is remembered for
    	// onCreateOptionsMenu.
    	if (refreshItem != null) {
    	    MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    	    startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
    	}
    	startProgressWhenReady = false;
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
    		// -1 means no row is fully visible, and position 0 is stored instead.
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == -1) {
    			position = 0;
    		}
			// Uses this screen's private preferences, separate from the shared mode preferences;
			// setupRecycler reads "listIndex" back.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    		if (pref != null) {
    			SharedPreferences.Editor editor = pref.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", position);
    				if (playlist != null) {
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
		}
	}

	private void setupRecycler() {
    	if (recyclerView != null) {
	    	// An adapter is created the first time; later it only receives the new playlist so the
	    	// view is not rebuilt.
	    	if (recyclerView.getAdapter() == null) {
	    		recyclerView.setAdapter(new PlaylistAdapter(Audio201885.this, this, 
	    			this, playlist, R.layout.audio_list_row_audio201885));
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.setPlaylist(playlist);
		    	}
	    	}
	    	
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    		if (pref != null) {
    			int position = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
			    	layoutManager.scrollToPosition(position);
				}
    		}
    		
    		// A pending refresh starts track 0 only if the service is stopped, or paused on a
    		// different playlist, so music already playing from this list is not interrupted. The
    		// flag is cleared only once the service is connected.
    		if (refreshPending) {
    			if (playlist != null && audioService != null) {
    				Playlist servicePlaylist = audioService.getPlaylist();
    				boolean same = playlist.isSameAs(servicePlaylist);
    				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
    					playTrack(0);
    				}
    				refreshPending = false;
    			}
    		}
    	}
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The current index moves even when playback cannot start.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and the service is
		// connected.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeFromLastPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this app with request code 50; cancel clears the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.alratec.inc.masteran.burung.gemak"));
				        Audio201885.this.startActivityForResult(intent, 50);
				        break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// The request continues into the storage check only if the grant was given and a
				// request is still pending; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestWritePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			default: {
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void requestSavePlaylist() {
		// The playlist is handed to the manager through a static setter before the SAVE intent
		// starts; the PLAYLIST_SAVED reply is ignored.
		Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.SAVE", null, this, Audio201885_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", "Audio201885_playlist.json");
		Audio201885_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).
	 		setMessage(message).
	 		setPositiveButton(android.R.string.ok, listener).
	 		setNegativeButton(android.R.string.cancel, listener).
	    	setOnCancelListener(cancelListener).
	    	create().show();		
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playback is running and the service plays this playlist; in
		// every other case the play button is shown.
		final boolean same = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (same) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (same) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	private String soundTypeName(int type) {
		String result = null;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return result;
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
		    // The bar is enabled only when the service plays this playlist. Its maximum is the
		    // track duration, position -1 shows 0:00, and a one-second progress update starts if
		    // the track is playing.
		    if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
			    if (audioService.isPrepared()) {
				    seekBar.setMax(audioService.getDuration());
				    
				    // The title is only set here after onStop or playTrack cleared the cached
				    // view.
				    if (trackTitleView == null) {
				    	setTrackTitle(audioService.getNowPlayingText());
				    }				

				    int seekPosition = audioService.getCurrentPosition();
			    	if (seekPosition != -1) {
				        seekBar.setProgress(seekPosition);
				    	setCurrentTime(TimeFormat.format(seekPosition));
			    	} else {
				        seekBar.setProgress(0);
				    	setCurrentTime("0:00");
			    	}

			    	int duration = audioService.getDuration();
			    	if (duration != -1) {
				        setTotalTime(TimeFormat.format(duration));
			    	} else {
				        setTotalTime("0:00");
			    	}
			       
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
			    } else {
				    seekBar.setProgress(0);
				}
		
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    		@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    			// Only user drags seek, and only when the service plays this playlist; the
		    			// time label follows the thumb either way.
		    			if (fromUser) {
		    				if (audioService != null) {
    			    			boolean playingThisPlaylist = isPlayingThisPlaylist();
    			    			if (playingThisPlaylist) {
    			    				audioService.seekTo(progress);
    			    			}
				    			setCurrentTime(TimeFormat.format(progress));
		    				}
		    			}
		    		}

		    		@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
		    		}
	
		    		@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
		    		}
			    });
		
				updatePlayPauseButtons(audioService.isPlaying());
		    } else {
                seekBar.setEnabled(false);
            }
		}							
	}

	/**
	 * Refreshes the bar and label from the service position and re-posts itself every 1000 ms
	 * while the service plays. It stops rescheduling once playback is not running.
	 */
	private Runnable progressUpdater = new Runnable() {
    	@Override
		public final void run() {
    		if (audioService != null) {
	    		if (seekBar != null) {
		    	    // get the current play time (if playing) and present it
		    		// to the user in the appropriate format.
			    	
			    	int seekPosition = audioService.getCurrentPosition();
				    if (seekPosition != -1) {
 			            seekBar.setProgress(seekPosition);
      				    setCurrentTime(TimeFormat.format(seekPosition));
				    } else {
 			            seekBar.setProgress(seekPosition);
      					setCurrentTime("0:00");
 			        }

				    // while playing, keep rescheduling this update every second
				    if (audioService.isPlaying()) {
				        seekBar.postDelayed(progressUpdater, 1000L);
				    }
			    }
    		}
        }
    };
    
    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * position when both playlists hold the same tracks.
     */
    private void updateService(Playlist newPlaylist) {
		// When the service's playlist differs from the local one but holds the same tracks, the
		// current index is carried over. It is taken from the service's index if that still points
		// at its current item; otherwise the item is found in the new list, first as an item and
		// then by URL. An index that is not valid leaves the new list's index unchanged. The
		// service's playback state is copied in the same step.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playlist that matches neither list is left in place, and
						// nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();	// index of the current track.
					
					// If the service's playlist position has already changed,
					// look up the current item in the new playlist.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// If not found, try to find by URL match.
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
    }
    
    /**
     * Applies the results of the manager's load and expand jobs: the new playlist is adopted with
     * the saved modes, given to the service and shown in the list. Errors during expansion hide
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Worked out before the playlist is replaced: true when the service has no
    			// playlist or one matching the old local list, so playback moves over to the new
    			// instance.
    			boolean keepPlayback = (audioService != null && (audioService.getPlaylist() == null ||
    					audioService.getPlaylist().isSameAs(playlist)));
    			
    			Playlist.RepeatMode repeatMode = loadRepeatMode();
    			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    			Playlist managerPlaylist = Audio201885_PlaylistManager.getPlaylist(); 
    			if (managerPlaylist != null) {
    				playlist = managerPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			updateService(playlist);
	    			
	    			setupRecycler();
	    			
	    			updateShuffleIndicator(loadShuffleMode());
	    			updateRepeatIndicator(loadRepeatMode());
	    			
	    			// A playlist that has just been loaded is saved again through the manager.
	    			requestSavePlaylist();
	    			
	    			if (keepPlayback) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
	    			}
	    			
	    			updateSeekBar();
	    			if (audioService != null && isPlayingThisPlaylist()
	    					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	    				if (blinker != null) {
	    					blinker.start();
	    				}
	    			}
    			}
    		} else if ("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// No saved playlist, or one that is too old, leads to a full expansion from
	    		// resources.
	    		expandPlaylist();
	    	} else if ("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean keepPlayback = (audioService != null && (audioService.getPlaylist() == null ||
    					audioService.getPlaylist().isSameAs(playlist)));

    			Playlist.RepeatMode repeatMode = loadRepeatMode();
    			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    			Playlist managerPlaylist = Audio201885_PlaylistManager.getPlaylist(); 
    			if (managerPlaylist != null) {
    				playlist = managerPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			updateService(playlist);
	    			
	    			setupRecycler();
	    			
	    			updateShuffleIndicator(loadShuffleMode());
	    			updateRepeatIndicator(loadRepeatMode());
	    			
	    			if (keepPlayback) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
	    			}
    			}
	    		// The spinner is hidden even if the manager returned no playlist.
	    		hideRefreshProgress();
    		} else if ("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    		} else if ("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusString = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				// The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
    				// has an effect.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

    				switch (status) {
    					case ERROR_EXPANDING: {
    						hideRefreshProgress();
    						break;
    					}
    					default: {
    						break;
    					}
    				}
    			}
    		}
    	}
    }
	
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Every broadcast is ignored unless the service is playing this screen's playlist.
    		if (isPlayingThisPlaylist()) {

		    	if ("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.STATE");
					intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the new title and the pause button, stops the blink and
						// resets the bar to 0:00.
						case Preparing: {
							// Show the title the service reports for the track being prepared.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
				    			blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);			
							}

							if (seekBar != null) {
				  		        seekBar.setProgress(0);
							}
				  	  	    
				  	  	    setCurrentTime("0:00");
				  	  	    
						    break;
						}
						// Stopped resets the controls and clears the title, unless the title is
						// already the no_track placeholder.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								// Reset the UI elements for a 'next play'
					  	  	    seekBar.setProgress(0);
							}
		
				  	  	    setCurrentTime("0:00");
		
			  	  	        updatePlayPauseButtons(false);

			  	  	        if (blinker != null && currentTimeView != null) {
				    			blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);			
							}
			  	  	        
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
					        break;
				        }
						case Playing: {
							// updateSeekBar sets the new duration and restarts the one-second
							// progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
				    			blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);			
							}
							
				            break;
						}
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinker != null) {
		    					blinker.start();
							}
			
							break;
						}
						default: {
							break;
						}
					}
	    			// The list is redrawn after any state change so the rows show the new playback
	    			// state.
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
		    	} else if ("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED".equals(action)) {
		    		if (seekBar != null) {
						int position = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
		    		}
		    	} else if ("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. When the service has stopped and
					// the title is not that placeholder, the title is blanked.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);					
		        } else if ("com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED".equals(action)) {
		        	
		    	} else if ("com.alratec.inc.masteran.burung.gemak.broadcast.ERROR".equals(action)) {
		    		String errorMessage = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE");
		    		// An error message replaces the track title.
		    		if (errorMessage != null) {
		    			setTrackTitle(errorMessage);
		    		}
		    	}
    		}
    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    	}
    }
	
	/**
	 * Registered in onStart for the success and error actions; both are accepted without any
	 * visible response.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			
    		} else if ("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR".equals(action)) {
    			
    		}
    	}
    }
	
	/**
	 * Walks the playlist in the background and reconciles cache entries with files on disk and
	 * with playback. Complete entries become incomplete when caching is off or their file is
	 * missing. QUEUED entries download when auto-download is on. PLAYING or STREAMING entries
	 * other than the current one become STOPPED, and the current item gets PLAYING, STREAMING or
	 * PAUSED. The activity field must be set before execute, and true means the list needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio201885 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean purgeEnabled = CachePolicy.isCachingEnabled();
				boolean prefetchEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = ((activity.playlist.isSameAs(activity.audioService.getPlaylist())));
					// Outside the current playlist, AudioItem.empty() serves as the current item
					// for isSameTrack.
					AudioItem currentItem = (isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.url;
							boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.complete) {
									// The reset also happens when caching is disabled, even if the
									// file still exists.
									if (!purgeEnabled || !activity.isCachedFile(url)) {
										// The entry is marked complete, but there is no cache file.
										// Mark it incomplete so that it can be fetched again.
										activity.cacheService.setComplete(url, false);
										result = true;
									}
								}

								CacheItem.CacheState cacheState = item.state;
								// Only queued entries are downloaded, and never live streams or
								// items that are not downloadable.
								if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
										activity.cacheService.download(playlistItem.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (!activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the completeness check runs, and playback states are
					// not touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.url;
							if (activity.cacheService.contains(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.complete) {
									if (!purgeEnabled || !activity.isCachedFile(url)) {
										// The entry is marked complete, but there is no cache file.
										// Mark it incomplete so that it can be fetched again.
										activity.cacheService.setComplete(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
			   	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			   	if (adapter != null) {
			   		adapter.notifyDataSetChanged();
			   	}
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so saved state still holds it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets a track of the playlist as a default system sound.
	 * 
	 * @param trackIndex the position of the track in the playlist.
	 * @param type the sound type to be set (Ringtone, Notification, Alarm).
	 */
	private void setSystemSound(int trackIndex, int type) {
		// Needs mounted external storage, a valid track index and a track that is not a live
		// stream. A ringtone also needs telephony, while notification and alarm sounds do not.
		// SetRingtoneService receives the item, the playlist folder and the type, and each failure
		// shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (!audioItem.source.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
				            // Start a background service to set the sound.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_TYPE", type);
		       				startService(intent);
						} else {				
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {				
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
			}
		} else {				
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
}
