package com.alratec.inc.masteran.burung.gemak;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IntentService that loads, expands and saves the shared Playlist. Each intent is handled one at a
 * time on a worker thread. Progress is written to SharedPreferences so other components can poll
 * it, and results go out as broadcasts.
 */
public class Audio201890_PlaylistManager extends IntentService
{
	/** Prefix of the intent extras' keys */
	private static final String PACKAGE = "com.alratec.inc.masteran.burung.gemak";

	/** Prefix of the actions, broadcasts and the SharedPreferences file name */
	private static final String CLASS = PACKAGE + ".Audio201890";

	/** The current Playlist */
	private static Playlist currentPlaylist = null;

	/** For reading and writing Playlist files */
	private volatile Playlist.PlaylistLoader loader = null;

	/** For expanding currentPlaylist */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** For indicating if a service operation has been cancelled */
	private volatile boolean cancelled = false;
	
	/** For indicating state of current playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio201890_PlaylistManager()
	{
		super("Audio201890_PlaylistManager");
	}

	/**
	 * Accessible by, and refreshable from, Activity
	 * @return the current Playlist field
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Load a .playlist file and try to create a Playlist.
	 *
	 * @param filename
	 * @param maxAge
	 *          - the maximum age in milliseconds for an existing .playlist
	 *            file to be considered a valid Playlist. Bear in mind that a
	 *            minute has 60,000 millis and a day has 86,400,000 millis.
	 *            0 millis or less means that there is no maximum age for the
	 *            .playlist (i.e. if it exists, it's a valid playlist )
	 *
	 * @return null - no valid playlist found. Or an actual
	 *         {@link Playlist}, parsed from an existing, valid playlist
	 *         file.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAge )
	{
		Playlist pl = null;

		this.loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// The time is taken before reading, so time spent reading does not count towards
				// the file's age.
				final long timeNow = System.currentTimeMillis();

				loader.load( this, filename );

				if ( loader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ( loader.isCancelled() || loader.hasFailed() )
					return null; // The file couldn't be loaded

				// A timestamp in the future gives a negative age and counts as stale. With the
				// default maxAge of 86,400,000 ms, a file written 25 hours ago has an age of
				// 90,000,000 ms and is STALE. In that case null is returned.
				final long dataAge = timeNow - this.loader.timestamp;
				// Got a playlist...but is it too old to use?
				if ( maxAge > 0 && ( dataAge < 0 || dataAge > maxAge ) )
					setStatus(PlaylistStatus.STALE);
				else
				{
					pl = loader.createPlaylist( this );
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch ( FileNotFoundException exc )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException iOE )
			{
				iOE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	/** 
	 * Read status of Playlist management operations from the manager's SharedPreferences file.
	 * @return The current {@link PlaylistStatus}, or PlaylistStatus.UNKNOWN if no status exists
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences( CLASS + ".PlaylistManager", MODE_PRIVATE );

		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			final String statusName = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			
			// valueOf throws if the stored name is no longer a constant, so renaming
			// PlaylistStatus constants breaks previously stored values.
			status = PlaylistStatus.valueOf( statusName );
		}
		return status;
	}

	/** Sets the Playlist to a new instance */
	static void setPlaylist( final Playlist plst )
	{
		currentPlaylist = plst;
	}
	
	/**
	 * Save a Playlist to a .playlist file.
	 *
	 * @param plst
	 *          - the Playlist to save
	 * @param filename
	 *          - the name of the output .playlist file
	 *
	 */
	private void savePlaylist( final Playlist plst, final String filename )
	{
		if ( plst != null && filename != null && !"".equals( filename ) )
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader( plst );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					
					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction( CLASS + ".PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcast );

					// Only a completed write returns here. Every other path, including a null
					// playlist or a null or empty filename, falls through to ERROR_SAVING.
					return;
				}
				catch ( IOException iOE )
				{
					iOE.printStackTrace();
				}
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Save Playlist status to the manager's SharedPreferences file.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences( CLASS + ".PlaylistManager", MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the error information to some listener.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( CLASS + ".PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.STATUS", this.status.name() );
		if (filename != null)
		{
			broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", filename );
		}
		if (playlistId != null)
		{
			broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcast );
	}
	
	/**
	 * Is Playlist currently being expanded?
	 * @param ctx
	 * @return true if PlaylistStatus.EXPANDING; 
	 * <br>
	 * false if any other PlaylistStatus 
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is Playlist being read from file?
	 * @param ctx
	 * @return true if PlaylistStatus.LOADING or PlaylistStatus.EXPANDING;<br>
	 * false if any other PlaylistStatus
	 */
	static boolean isLoading(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is Playlist being saved to file?
	 * @param ctx
	 * @return true if PlaylistStatus.SAVING or PlaylistStatus.EXPANDING;<br>
	 * false if any other PlaylistStatus
	 */
	static boolean isSaving(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return ((status ==PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a write in progress is
		// left to run.
		if ( status != PlaylistStatus.SAVING && this.loader != null
				&& ( loader.isRunning() || loader.isPending() ))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if ( this.expander != null
				&& ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String inPlaylistFilename = null;
		String outPlaylistFilename = null;

		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ( CLASS + ".PlaylistManager.action.LOAD" ).equals( action ) )
			{
				setStatus(PlaylistStatus.LOADING);

				// Load a .playlist file into a Playlist
				inPlaylistFilename = intent.getStringExtra( PACKAGE + ".PlaylistManager.extra.FILENAME" );
				// If the extra is absent, a file older than one day is treated as stale.
				final long maxAge = intent.getLongExtra( PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
						TimeUnit.DAYS.toMillis( 1L ) );

				if ( inPlaylistFilename == null || "".equals( inPlaylistFilename ) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inPlaylistFilename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist( inPlaylistFilename, maxAge );
					// Cancellation takes precedence over whatever loadPlaylist returned.
					if ( cancelled || ( loader != null  && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inPlaylistFilename, null);
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							final Intent broadcast = new Intent();
							broadcast.setAction( CLASS + ".PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// This is assigned before broadcasting, so receivers that call
							// getPlaylist() get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", inPlaylistFilename );
							sendBroadcast( broadcast );
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction( CLASS + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra(  PACKAGE + ".PlaylistManager.extra.STATUS", this.status.name() );
						broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.FILENAME", inPlaylistFilename );
						sendBroadcast( broadcast );
					}
				}
			}
			else if ( ( CLASS + ".PlaylistManager.action.EXPAND" ).equals( action ) )
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expand currentPlaylist from the given string-array resources
				final Playlist playlist = getPlaylist();
				Playlist expandedPlaylist = null;
				if ( playlist != null )
				{
					// Get Playlist ID, for error reporting purposes
					final String playlistId = playlist.id;

					int playlistResId = 0;
					int lisaResId = 0;
					int homerResId = 0;
					int maggieResId = 0;
					boolean isSaveAfterExpand = false;

					// A missing extra leaves the ID at 0, which ends in ERROR_EXPANDING.
					// lisaResId, homerResId and maggieResId come from the TITLES, DESCRIPTIONS and
					// TRACK_TYPES extras.
					playlistResId = intent.getIntExtra( PACKAGE + ".PlaylistManager.extra.FILES_RES_ID", 0 );
					lisaResId = intent.getIntExtra( PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID", 0 );
					homerResId = intent.getIntExtra( PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					maggieResId = intent.getIntExtra( PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					outPlaylistFilename = intent.getStringExtra( PACKAGE + ".PlaylistManager.extra.FILENAME" );
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					isSaveAfterExpand = !"".equals( outPlaylistFilename )
							&& intent.getBooleanExtra( PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id);
						return;
					}
					else if ( playlist != null )
					{
						Resources appRez = getResources();
						if ( appRez != null && playlistResId != 0 && lisaResId != 0 && homerResId != 0 && maggieResId != 0 )
						{
							expander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
							if ( expander != null )
							{
								final String[] playlistData = appRez.getStringArray( playlistResId );
								final String[] lisaData = appRez.getStringArray( lisaResId );
								final String[] homerData = appRez.getStringArray( homerResId );
								final String[] maggieData = appRez.getStringArray( maggieResId );
								expander.author = playlist.author;
								expander.created = playlist.created;
								expander.description = playlist.description;
								expander.modified = playlist.modified;
								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								expandedPlaylist = expander
										.addTracks( playlistData, lisaData, homerData, maggieData )
										.build();
							}
						}
					}

					if ( expander != null && expander.isCancelled() )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						if ( expandedPlaylist != null )
						{
							final Intent broadcast = new Intent();
							broadcast.setAction( CLASS + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// This is set before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra( PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( broadcast );
						}

						// This runs only after a successful expand. The save then overwrites the
						// EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
						if ( isSaveAfterExpand )
							savePlaylist( expandedPlaylist, outPlaylistFilename );
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId );
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			}
			else if ( ( CLASS + ".PlaylistManager.action.SAVE" ).equals( action ) )
			{
				this.setStatus(PlaylistStatus.SAVING);

				// Write the currentPlaylist to a (new or overwritten) file
				outPlaylistFilename = intent.getStringExtra( PACKAGE + ".PlaylistManager.extra.FILENAME" );
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				this.savePlaylist( getPlaylist(), outPlaylistFilename );
			}
			else if ( ( CLASS + ".PlaylistManager.action.CANCEL" ).equals( action ) )
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL reach a loader or
	 * expander that the worker thread is still running, which is why those fields are volatile.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ( CLASS + ".PlaylistManager.action.CANCEL" ).equals( action ) )
			{
				// Once set, this stays true for the rest of this service instance, so later LOAD
				// and EXPAND intents in the same instance report as cancelled.
				cancelled = true;
				
				if ( this.loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( this.expander != null )
					expander.cancel();

				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, so onHandleIntent must treat it as a no-op.
		return super.onStartCommand( intent, flags, startId );
	}
}
