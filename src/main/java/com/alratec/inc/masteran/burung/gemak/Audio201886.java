/*
 * An Android screen that lists audio tracks and plays them through a bound AudioService, to which
 * it sends play, pause, stop, previous and next requests as intents. The playlist is either built
 * at once from string-array resources or, when those resources need expanding, loaded or expanded
 * by the Audio201886_PlaylistManager service, which answers by broadcast to
 * PlaylistManagerReceiver. Each new playlist is then handed to both the playback service and the
 * RecyclerView adapter. AudioServiceReceiver turns playback broadcasts into seek bar, time and
 * title updates, but only while the service holds the same playlist as the screen. Shuffle and
 * repeat modes live in shared preferences and are reread on every use. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the two must stay paired.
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
import android.content.res.Resources;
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

public class Audio201886 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemTapListener, PlaylistAdapter.OnItemContextListener {
	/**
	 * File name given to the playlist manager on every load, save and expand request, so all three
	 * act on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio201886_playlist.json";
	/**
	 * Handed to cacheService.switchCache when the cache service connects, so its cache entries are
	 * kept apart from other screens.
	 */
	private static final String CACHE_NAME = "Audio201886_cache.dat";
	/**
	 * 86400000 ms is 24 hours. It is passed as the maximum age when loading the saved playlist,
	 * except when onCreate passes 0 while track info is being restored.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * Used only as the name of the shared-preferences file that holds shuffle and repeat modes.
	 * savePreferences writes to getPreferences instead, which is a separate per-activity file.
	 */
	private static final String ACTIVITY_NAME = "com.alratec.inc.masteran.burung.gemak.AudioActivity";
	/**
	 * Keys in the per-activity preferences, written by savePreferences with the playlist's
	 * playback state name and current index.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Preference keys for the shuffle and repeat mode enum names. They are read back with valueOf
	 * in shuffleMode() and repeatMode().
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys into the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
	 * back. The GETTING_TRACK_INFO key holds the parcelable item whose info fetch was still
	 * running.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It cannot
	 * collide with the storage-permission request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * or starts work for it on every show.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int GROUP_AUDIO_RINGTONE = 1;
	/**
	 * In onContextItemSelected the group id picks the action and the item id carries the track
	 * index.
	 */
	private static final int GROUP_AUDIO_NOTIFICATION_SOUND = 2;
	private static final int GROUP_AUDIO_ALARM_SOUND = 3;
	private static final int GROUP_AUDIO_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_BACKGROUND_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	private static boolean enabled = true;

	private int toolbarColor;

	/**
	 * Static and shared by every instance of this screen. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * -1 means not looked up yet. onCreate fills it once from AppInfo for the share fallback text.
	 */
	int appNameResId = -1;

	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * refresh, save and restart-time reloads happen.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag.
	 */
	private boolean pendingReload;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu applies it.
	 */
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * The permission type (1 to 3) and track index waiting on a permission dialog or the settings
	 * screen. -1 in either means nothing is pending.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Taken from the binder in onServiceConnected. It is null before the first connection and
	 * after onDestroy, so each use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * cacheBound tracks the cache service connection. cacheStore is cleared when that service
	 * disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheStore cacheStore;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The background cache check. onStop cancels it so it does not run on past the visible
	 * lifetime.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default control tints are white at alpha 0xdf. applyColors replaces them once the toolbar
	 * theme or swatch is known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindRequested stays true from the bindService call until onStop, so onStart and selectTrack
	 * do not bind twice while a connection is still pending. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Fixed switches for the share action and the per-track ringtone, notification, alarm and
	 * share menu entries.
	 */
	private boolean shareInActionBar = true;
	private boolean ringtoneMenu = true;
	private boolean notificationMenu = true;
	private boolean alarmMenu = true;
	private boolean shareMenu = true;

	private boolean blinkOn = false;
	/**
	 * Each run flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused. blinkOn records which state the next run applies.
	 */
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread. Track info results are posted through it so
	 * dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * The track info dialog's inflated layout. The String fields below hold its text so it can be
	 * rebuilt from the bundle after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means a fetch is pending, and it is saved so
	 * the fetch restarts after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared in isNewBadHtml to skip stream lookups. Because it is volatile, a write from
	 * another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Without a bound service there is nothing to poll, and the runnable ends without
			// re-posting itself.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition gives -1 when no position is known. The bar is then set
					// to -1, which ProgressBar clamps to 0, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// It re-posts itself only while playing, so the loop ends by itself on pause
					// or stop. updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for a track: the title followed by the present parts of artist, album and
	 * year in brackets, then the URL for URL items. With no title it uses the URL alone. For
	 * example title Song, empty artist, album A and year 2001 gives Song (A, 2001). The result is
	 * wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String mainText = audioItem.title;
			if (mainText != null && mainText.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The brackets are added only when at least one detail exists, and commas go only
				// between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					String desc = mainText + " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
					mainText = desc;
				}
				// URL items get their address appended after a space, so the shared text points at
				// the stream or file.
				if (audioItem.isUrl()) {
					if (mainText.length() > 0) {
						mainText += " ";
					}
					mainText += audioItem.url;
				}
				result = mainText;
			} else {
				// With no title the URL alone is used. With neither, an empty string goes into the
				// listening_to format.
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					result = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Second step of setting a sound, after the write-settings check: it needs external storage
	 * write permission. The type (1 to 3) is stored and used as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm. If
	 * permission is already granted, setTrackAs runs at once.
	 */
	private void setSoundWithPermission(final int type, final int track) {
		pendingPermission = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
													   Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user has declined before, the reason is explained first. OK requests the
			// permission, while cancel, another button or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermission equals the type here, so the request code
									// matches the cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio201886.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermission = -1;
									pendingTrack = -1;
									break;
								default:
									pendingPermission = -1;
									pendingTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermission = -1;
								pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the permission codes to RingtoneManager types. Any other type does nothing but
			// still clears the pending state.
			switch (type) {
			case PERMISSION_RINGTONE:
				setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM_SOUND:
				setTrackAs(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermission = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expansion.
	 */
	private void startLoadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.LOAD", null, this, Audio201886_PlaylistManager.class);
		playlistIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		playlistIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Shows fetched track info. The pending task and item are cleared at once so a new request can
	 * start. The dialog work is posted to the main-thread handler: it removes the progress dialog,
	 * fills the trackInfo fields and shows TRACK_INFO_DIALOG, whose onPrepareDialog reads those
	 * fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Audio201886.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					String eol = System.getProperty("line.separator");
					// Stream details count only when the info is non-null and not the same object
					// that ShoutcastInfo.empty() returns, since the check compares references.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// The stream's current song goes under the item title after a blank
							// line.
							Audio201886.this.trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
						} else {
							Audio201886.this.trackInfoTitle = audioItem.title;
						}
						// Builds five lines: online status, current and unique listeners, peak,
						// maximum and bitrate.
						Audio201886.this.trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						Audio201886.this.trackInfoTitle = audioItem.title;
						Audio201886.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for this result.
					Audio201886.this.trackInfoArtist = "";
					Audio201886.this.trackInfoAlbum = "";
					Audio201886.this.trackInfoYear = "";
					Audio201886.this.trackInfoDescription = audioItem.description;
					Audio201886.this.trackInfoScrollY = 0;
					Audio201886.this.showingTrackInfo = true;
					Audio201886.this.showDialog(Audio201886.TRACK_INFO_DIALOG);
					Audio201886.this.isNewBadHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the current icon with the active color. SEQUENTIAL and any other mode reset
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, then saves it
	 * and optionally shows a toast. Menu callers pass null, so they get no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service list is shuffled only if its order differs from the one just shuffled.
			// When onServiceConnected has made both fields the same object, the orders match and
			// it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? ! serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so shuffleMode() read right after already sees the new
		// value.
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (onMessage != null && onMessage.length() > 0) {
			showToast(onMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
	 * ALL_TRACKS shows the plain repeat icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and to the shown playlist, updates the indicator and
	 * persists the mode name so repeatMode() returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String onMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (onMessage != null && onMessage.length() > 0) {
			showToast(onMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers back or touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog confirmDialog = confirmDialogBuilder.create();
		confirmDialog.show();
	}

	/**
	 * Pause is shown only when playback is running and the service holds this screen's playlist.
	 * Otherwise play is shown, even if the service is playing another list.
	 */
	private void updatePlayPause(boolean playing) {
		boolean showPause;
		if (playing && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL never counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app may not change system settings. OK opens the
	 * system write-settings screen for this package, and its result returns to onActivityResult
	 * under WRITE_SETTINGS_PERMISSION, which continues with the storage permission step.
	 */
	private void requestWriteSettings(final int type, final int track) {
		pendingPermission = type;
		pendingTrack = track;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.alratec.inc.masteran.burung.gemak"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermission = -1;
							pendingTrack = -1;
							break;
						default:
							pendingPermission = -1;
							pendingTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermission = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * Null or empty text is ignored. Otherwise the shared toast gets the new text, so repeated
	 * taps do not stack toasts.
	 */
	private void showToast(String text) {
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
	 * Recolors the control bar. A color of -1 means derive the active color as the contrast of the
	 * themed toolbar color. The inactive color comes from the toolbar color and the active one. If
	 * the theme attribute is 0 and color is -1, the previous active color stays.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		// The inactive color falls back to the active one when no toolbar theme is set.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themedToolbarColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themedToolbarColor, activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(activeColor);
		}
		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator
		// later give the active tint to whichever mode is on.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(activeColor);
		}
	}

	/**
	 * Permission types, used both as storage permission request codes and as pendingPermission
	 * values. They do not overlap WRITE_SETTINGS_PERMISSION.
	 */
	static final int PERMISSION_RINGTONE = 1;
	static final int PERMISSION_NOTIFICATION_SOUND = 2;
	static final int PERMISSION_ALARM_SOUND = 3;

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, the device has telephony. Then it starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
	 * failed check shows a long toast instead.
	 */
	private void setTrackAs(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live streams have no fixed file to use as a sound, so they are rejected with
					// the type's name in the message.
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused on devices without a phone radio. Notification and
						// alarm sounds are still allowed there.
						if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it. If the layout has no time_total view the call does
	 * nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts playing the track at index. It makes that the playlist's current index, hands the
	 * playlist to the service with start position 0 and no resume, and sends the play action with
	 * TRACK_INDEX. Starting the service lets playback outlive the binding.
	 */
	private void selectTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate, so it is non-null here. Without an adapter or service
		// only the current index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setResumeFromLastPosition(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar set the title from the
			// service again.
			trackTitleView = null;
			// If not yet bound, binding here leads to onServiceConnected, which updates the seek
			// bar. If already bound, it is updated right away.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks the view up lazily and caches it. onStop does not clear this one, unlike seekBar and
	 * trackTitleView.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns the localized name of a RingtoneManager type for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Runs when the AudioService binding connects. It refreshes the seek bar and starts blinking
	 * if paused, then reconciles playlists: a service without tracks gets this screen's list, and
	 * a service holding the same list becomes the shared instance. A pending reload then starts
	 * track 0, and the indicators are refreshed from stored modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused when the screen binds shows the blinking time, just as a
			// Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeFromLastPosition(false);
				} else {
					// Adopting the service's object means the service's index and order changes
					// show in the list without copying. The adapter is pointed at it too.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumeFromLastPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				if (pendingReload) {
					selectTrack(0);
					pendingReload = false;
				}
			}
			updateShuffleIndicator(shuffleMode());
			updateRepeatIndicator(repeatMode());
		}

		// Only the flag is cleared. audioService keeps its reference, so later calls may reach a
		// disconnected service.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binding connects. It points the service at this screen's cache
	 * file, and on disconnect it drops cacheStore.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Registered in onStart for the ringtone service's result broadcasts and unregistered in
	 * onStop.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback broadcasts into UI changes. Every broadcast is ignored unless the service
	 * holds this screen's playlist, so another list playing elsewhere does not move this screen's
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.STATE");
					intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState constant name. valueOf throws for
					// null or an unknown name.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: the title comes from the service, pause is shown,
					// blinking stops and progress resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						// Blinking may have left the time hidden, so it is made visible again
						// after the blinker stops.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// updateSeekBar reads the new duration and restarts the once-a-second progress
					// updater.
					case Playing:
						updateSeekBar();
						updatePlayPause(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPause(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPause(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no-track text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}
					// Row indicators depend on playback state, so the whole list is redrawn after
					// any state change.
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
					// Empty text becomes the no-track string. While stopped, non-empty text is
					// blanked unless the title shows no-track. For example, Song after a stop
					// becomes an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.alratec.inc.masteran.burung.gemak.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the track title.
					String errorMessage = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes and pass it to the service and list. LOADED also saves it, since
	 * EXPANDED was asked to save itself. NOT_LOADED falls back to expanding from resources. An
	 * ERROR while expanding stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean restartService = false;
			String action = intent.getAction();
			if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because isSameAs must compare
				// against the old list. It is true when the service has no playlist or was holding
				// this one.
				restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = repeatMode();
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				// The manager passes the playlist through a static holder, not through the intent.
				// A null there leaves everything unchanged.
				Playlist loadedPlaylist = Audio201886_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(shuffleMode());
					updateRepeatIndicator(repeatMode());
					savePlaylist();

					// The service gets the new list and start position 0 again, even after
					// updateServicePlaylist.
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The seek bar and blinking are brought in line with the service for the new
					// playlist.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = repeatMode();
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				Playlist loadedPlaylist = Audio201886_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(shuffleMode());
					updateRepeatIndicator(repeatMode());

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist arrived, since expansion has ended
				// either way.
				stopProgress();
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String playlistStatus = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus constant name.
					// Only ERROR_EXPANDING gets any handling.
					status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and player. Complete entries
	 * whose file is missing are marked incomplete, queued entries are downloaded when
	 * auto-download is on, stale PLAYING or STREAMING entries become STOPPED, and the service's
	 * current track gets STREAMING, PLAYING or PAUSED. The result is true when any entry changed.
	 * It reads activity fields from the worker thread and stops early once cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {
		Audio201886 activity = Audio201886.this;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean dirty = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Items are matched with the player's current track only when the service
					// holds this playlist.
					boolean viewServicePlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentServiceTrack;
					if (viewServicePlaylistMatch) {
						currentServiceTrack = activity.audioService.getCurrentItem();
					} else {
						// When the playlists differ, isCurrentTrack is acted on only together with
						// viewServicePlaylistMatch, which is false.
						currentServiceTrack = AudioItem.empty();
					}
					for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameTrack(currentServiceTrack);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.complete) {
									// With caching disabled this is false, so every complete entry
									// is marked incomplete.
									boolean isCacheItemFilePresent = cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									if (! isCacheItemFilePresent) {
										activity.cacheService.setComplete(uri, false);
										dirty = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start a download only when auto-download is on
								// and the item is downloadable and not live.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is left from earlier playback, so it is reset
									// to STOPPED.
									if (! (viewServicePlaylistMatch && isCurrentTrack)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, depending on how it plays, and PAUSED when paused.
							if (viewServicePlaylistMatch && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file-presence check runs.
					for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.cacheService.contains(uri)) {
								if (activity.cacheService.getItem(uri).complete) {
									boolean isFilePresent = cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
									if (! isFilePresent) {
										activity.cacheService.setComplete(uri, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean dirty) {
			if (! isCancelled()) {
				if (dirty && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * A negative index means no row was hit and is ignored.
	 */
	@Override
	public final void onItemTap(int index) {
		if (index >= 0) {
			selectTrack(index);
		}
	}

	/**
	 * Builds a row's long-press menu. The group id names the action and the item id carries the
	 * track index for onContextItemSelected. Track info is offered only when the item exists, and
	 * ringtone only on devices with telephony. An invalid index gets no entries.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenu && isPhoneCapable()) {
				menu.add(GROUP_AUDIO_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenu) {
				menu.add(GROUP_AUDIO_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu) {
				menu.add(GROUP_AUDIO_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenu) {
				menu.add(GROUP_AUDIO_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs on return from the write-settings screen. If writing is now allowed and a request is
	 * pending, it continues with the storage permission step. Otherwise the pending request is
	 * dropped. Every code still goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrack != -1) {
					setSoundWithPermission(pendingPermission, pendingTrack);
				}
			} else {
				pendingPermission = -1;
				pendingTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop go to the service. Previous and next go to the
	 * service only while it holds this playlist, and otherwise just move the selection in the
	 * shown list. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the service this screen's playlist first, so it takes over
					// from any list the service held.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						// Starts from the playlist's current index, or 0 when no playlist exists.
						intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist also proves audioService is non-null.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						// Moving the selection without a matching service only changes the list's
						// current index, and the list is redrawn to show it.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = repeatMode();
				switch (repeatMode) {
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
	}

	/**
	 * Runs the long-press action for a track. The item id is the track index, and -1 means the
	 * item is not a track entry, so super handles it. Sound-setting groups first check that system
	 * settings may be changed, and open the settings screen if not. Handled groups return true,
	 * and unknown groups return super's result directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = false;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case GROUP_AUDIO_RINGTONE:
				if (ringtoneMenu) {
					// With write access the flow moves to the storage permission step. Without it,
					// requestWriteSettings keeps the type and track for when the user returns.
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_RINGTONE, index);
					} else {
						requestWriteSettings(PERMISSION_RINGTONE, index);
					}
				}
				break;
			case GROUP_AUDIO_NOTIFICATION_SOUND:
				if (notificationMenu) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettings(PERMISSION_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case GROUP_AUDIO_ALARM_SOUND:
				if (alarmMenu) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_ALARM_SOUND, index);
					} else {
						requestWriteSettings(PERMISSION_ALARM_SOUND, index);
					}
				}
				break;
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						trackInfoItem = audioItem;
						// showDialog calls onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
							if (cacheService != null) {
								// The third argument matches the AUTOPLAY extra used when the
								// cache service is not bound. The fallback starts
								// AudioCacheService with a DOWNLOAD intent instead.
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent cacheIntent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case GROUP_BACKGROUND_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
							if (cacheService != null) {
								// A background download is the same request with autoplay off.
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent cacheIntent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case GROUP_PLAY:
				selectTrack(index);
				break;
			case GROUP_RESUME:
				selectTrack(index);
				break;
			case GROUP_AUDIO_SHARE:
				if (shareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = nowPlayingText(audioItem);
							String name;
							// Shares the track's text built by nowPlayingText, or the app name
							// when that text is empty.
							if (nowPlayingText.length() == 0) {
								name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							} else {
								name = nowPlayingText;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause, stop and rewind act on the service only when the chosen row is its
					// current track in the same playlist.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;

						audioService.setResumeFromLastPosition(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean cachedPlaylistTrackSelected = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						cachedPlaylistTrackSelected = true;
					}
					if (cachedPlaylistTrackSelected) {
						audioService.startPosition = 0;

						audioService.setResumeFromLastPosition(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					boolean cachedPlaylistTrackSelected = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						cachedPlaylistTrackSelected = true;
					}
					// The current track is sought to 0 in the player. In every case the cached
					// progress for that URL is reset to 0 when the cache service is bound, and the
					// list is redrawn if anything changed.
					if (cachedPlaylistTrackSelected) {
						audioService.startPosition = 0;

						audioService.setResumeFromLastPosition(false);
						audioService.seekTo(0);
						updateAdapter = true;
					} else {
						if (cacheService != null) {
							updateAdapter = true;
						}
					}
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(index), 0);
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent cacheIntent = new Intent("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			success = true;
		}
		if (! success) {
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	/**
	 * Sets up the screen in order: controls inflated into the stub, click listeners, list,
	 * restored state, and then the playlist. When the manager is idle, an expandable playlist is
	 * loaded from its saved file and any other is built from resources at once. While the manager
	 * is busy, only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio201886_activity_title);

		int layoutResId = R.layout.music_controls;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(layoutResId);
			// NO_ID leaves the inflated layout with its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch in progress or an open info dialog both mean track info must come back after
			// recreation.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				// The saved title is shown again before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingReload = false;
		if (! Audio201886_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio201886_track_types, R.array.Audio201886_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = MAX_PLAYLIST_AGE;
				// Restoring track info asks for a load with maximum age 0.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same playlist id is used in expandPlaylist.
				builder.id = "Audio201886/playlist_676856_633959_201886";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio201886_track_files, R.array.Audio201886_track_titles,
						R.array.Audio201886_track_descriptions, R.array.Audio201886_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = shuffleMode();
				resourceBuilder.repeatMode = repeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A recreated screen keeps its saved expandable flag. Only a fresh start works it out
			// from resources while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio201886_track_types, R.array.Audio201886_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The refresh spinner is shown if expansion is still running.
			if (Audio201886_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColors to take the colors from the toolbar theme until onToolbarSwatchReady
		// supplies real colors.
		applyColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG holds the inflated info layout in trackInfoView, and OK or cancel clears
	 * showingTrackInfo so it is not restored later. GETTING_TRACK_INFO_DIALOG is an indeterminate
	 * progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling aborts the running fetch and removes the dialog, so the next
					// request builds it fresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share becomes an always-visible action with an icon. The refresh item is kept only for
	 * expandable playlists, and a spinner request made before the menu existed is applied now that
	 * refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	/**
	 * A fetch still running is cancelled, and the service reference is dropped so callbacks after
	 * this point find none.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share builds its text from the service when it has a prepared track: the now-playing text
	 * unless it is no-track, plus the URL for URL items. Otherwise it uses the playlist's current
	 * track, and finally the app name. Refresh saves the list position and re-expands the
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean valueHasChanged = false;
		switch (item.getItemId()) {
		case R.id.share:
			{
				String name = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (name.length() > 0) {
							name += " ";
						}
						name += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					name = nowPlayingText(audioItem);
				}
				if (name.length() == 0) {
					name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(intent);

				valueHasChanged = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			valueHasChanged = true;
			break;
		// Always shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			valueHasChanged = true;
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			valueHasChanged = true;
			break;
		// The shuffle items leave valueHasChanged false, so super.onOptionsItemSelected also runs
		// for them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items are handled only when a playlist exists. Without one they fall through to
		// super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				valueHasChanged = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				valueHasChanged = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				valueHasChanged = true;
			}
			break;
		}
		if (! valueHasChanged) {
			valueHasChanged = super.onOptionsItemSelected(item);
		}
		return valueHasChanged;
	}

	/**
	 * The list position and the playlist's state and index are saved each time the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retaining = false;
	}

	/**
	 * Fills the track info dialog or starts its fetch each time it is shown. Each info section's
	 * heading, divider and text are shown only when the text is non-empty and hidden otherwise. An
	 * empty title shows track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until the new text is laid out, so the
								// saved offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// For the progress dialog the fetch method depends on the item: stream status for live
			// streams, file metadata from an asset descriptor, or a URL lookup.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastBadHtml. The
					// listener stores the stream's URL there when its server has no status page.
					// Asking again for that stream opens the dialog at once, with empty stream info.
					boolean changeBad7Html = isNewBadHtml(audioItem.url);
					if (changeBad7Html) {
						trackInfoItem = audioItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio201886_MetadataLoadListener(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;

					TrackInfoListener callback = new Audio201886_TrackInfoReadyListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = audioItem.url;
							// Asset paths are relative to the playlist folder when one is set. For
							// example folder audio and file a.mp3 give audio/a.mp3.
							String audioFolder = playlist.folder;
							if (audioFolder != null && ! "".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor. The item is then shown without metadata
							// through a posted runnable.
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio201886_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// This runs inside showDialog, before the dialog is shown. Removing it right away
				// would not stop the show that follows, so the removal, with a toast, is posted.
				if (handler != null) {
					handler.post(new Audio201886_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		MenuItem item;
		SubMenu subMenu;
		MenuItem subMenuItem;
		int subMenuItemId;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				subMenuItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					subMenuItemId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
				default:
					subMenuItemId = R.id.shuffle_mode_on;
					break;
				}
				subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				subMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = repeatMode();
				switch (repeatMode) {
				case OFF:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Codes 1 to 3 answer the storage request from setSoundWithPermission. A grant runs setTrackAs
	 * with the pending track. The pending state is cleared for every code, including those passed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermission = -1;
		pendingTrack = -1;
	}

	/**
	 * For expandable playlists on return to the screen, the ad is refreshed. EXPANDED status
	 * re-expands, and SAVED reloads the file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio201886_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startLoadPlaylist(MAX_PLAYLIST_AGE);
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

	/**
	 * Marks that a configuration change is retaining state. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track info text is always saved. The scroll offset is read from the live view and saved
	 * only while the dialog is showing. Otherwise it is not written, and onCreate reads the
	 * default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		bundle.putString(LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showProgress);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService with the START action unless already bound or pending. Each receiver
	 * is registered only when its field is null, which onStop restores by unregistering and
	 * nulling it. The seek bar is then synced to whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound) {
			if (! bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.alratec.inc.masteran.burung.gemak.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter msgr = new IntentFilter("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.POSITION_CHANGED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.TRACK_CHANGED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.broadcast.ERROR");
			msgr.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, msgr);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter msgr = new IntentFilter("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.RINGTONE_SET");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.SetRingtoneService.ERROR");
			msgr.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, msgr);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter msgr = new IntentFilter("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_LOADED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			msgr.addAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.ERROR");
			msgr.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, msgr);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, and unregisters all three receivers. Cached views are dropped so they are looked up
	 * again after restart, and the spinner is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio201886_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing trackTitleView makes updateSeekBar set the title from the service again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * A real swatch color tints the control bar background. applyColors then recolors the controls
	 * from the background color, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int backgroundColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Writing system settings needs no grant below API 23. From API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT < 23) {
			canWriteSettings = true;
		} else {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony service counts as phone-capable. Only a reported PHONE_TYPE_NONE blocks
	 * ringtones.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item exists, it turns into a spinner now. If not, showProgress remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and cancels any deferred spinner request.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		showProgress = false;
	}

	/**
	 * Looks up the seek bar again and enables it only when the service holds this playlist. For a
	 * prepared track it sets max to the duration, fills the title if no title view is cached, sets
	 * progress and both time labels, and starts the progress updater while playing. A -1 position
	 * or duration shows 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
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
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it holds this playlist. The label follows
				// the drag either way, and changes not made by the user are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}

					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do here.
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do here.
					}
				});
				// The play and pause buttons are resynced each time the seek bar is refreshed.
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The stored name decides, defaulting to SEQUENTIAL. valueOf throws if the stored name is not
	 * a constant. The playlist, the service and SEQUENTIAL serve as fallbacks only if preferences
	 * is null.
	 */
	private Playlist.ShuffleMode shuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as shuffleMode(), for repeat with OFF as the default.
	 */
	private Playlist.RepeatMode repeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). refreshList
	 * scrolls back to it.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name. The playlist itself goes through the manager's static
	 * holder, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.SAVE", null, this, Audio201886_PlaylistManager.class);
		saveIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio201886_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Both callers have already assigned newPlaylist to the playlist field. If the service
		// holds an unrelated list, it is left untouched and the method returns. If it holds this
		// same list, its current track is found in the new list: first by the service's index when
		// that item still matches, otherwise by item and then by URL, and the index is set when
		// valid.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (! serviceList.isEqualTo(playlist)) {
					if (! serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// For example, if the service index is 3 but that slot now holds another item,
					// the current item is searched for instead.
					if (trackIndex == -1 || ! AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceCurrentTrack = audioService.getCurrentItem();
						if (serviceCurrentTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceCurrentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(serviceCurrentTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state so row indicators match the
				// player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds a placeholder playlist with the shared id, stored modes and owner class, and gives it
	 * to the manager. It then sends the track resource array ids and file name, asks for a save
	 * after expanding, and shows the spinner until PLAYLIST_EXPANDED or an expansion ERROR
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent docIntent = new Intent("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio201886_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio201886/playlist_676856_633959_201886";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = shuffleMode();
		builder.repeatMode = repeatMode();
		builder.ownerClassName = getClass().getName();
		Audio201886_PlaylistManager.setCurrentPlaylist(builder.build());
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201886_track_files);
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201886_track_titles);
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201886_track_descriptions);
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201886_track_types);
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		docIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(docIntent);
		startProgress();
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still reaches the saved
	 * bundle.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the saved
	 * row. On a pending reload it starts track 0 when the service is stopped, or when paused on
	 * another list, and does nothing while playing.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio201886));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int lastVisibleTrackIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastVisibleTrackIndex);
				}
			}
			if (pendingReload && playlist != null && audioService != null) {
				boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					selectTrack(0);
				} else if (audioService.isPaused()) {
					if (! sameServicePlaylist) {
						selectTrack(0);
					}
				}
				pendingReload = false;
			}
		}
	}

	/**
	 * True when a service is bound and holds the same playlist as this screen. It does not check
	 * whether anything is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
}
