package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}
 * s.  This service is idle except when actually loading, expanding or saving a {@link Playlist} <br>
 * 
 * The current {@link PlaylistStatus} is kept in a {@link SharedPreferences} and can be
 * read with {@link #readStatus(ContextWrapper)}. Results and errors are sent back as broadcasts.
 */
public class Audio317396_PlaylistManager extends IntentService {

	/** Current playlist */
	private static volatile Playlist currentPlaylist = null;

	/** Current status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag for cancellation */
	private volatile boolean cancelled = false;

	/** Used to load the current {@link Playlist} from a file */
	private volatile Playlist.PlaylistLoader loader;

	/** Used to expand the current {@link Playlist}  */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Gets the {@link Playlist} that was most
	 * recently loaded or expanded by this service
	 * 
	 * @return {@link Playlist} or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a {@link Playlist} from the specified
	 * file, fails if the file is older than the specified max age
	 * and sets an error status
	 * 
	 * @param filename to load from
	 * @param maxAge of file in milliseconds.  If exceeded the file will be ignored.
	 * @return {@link Playlist} or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader!= null) {
			try {
				final long loadStartMilliseconds = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Whatever best efforts we made, it's not a playlist we will be proud of.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// The age is measured from when the load began, so a slow read does not count
					// against the file.
					final long ageOfFile = loadStartMilliseconds - loader.timestamp;
					// A maxAge of zero or less turns the age check off. A timestamp later than the
					// load start gives a negative age and is also treated as stale. Example: with
					// the default 86400000 ms, a file stamped 90000000 ms before the load is
					// stale.
					if (maxAge > 0 && (ageOfFile < 0 || ageOfFile > maxAge)) { // Oh dear... Playlist is a bit old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh, completed load becomes a playlist; stale, cancelled or
						// failed loads return null with the status already set.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException has to be caught before IOException, because it is a
				// subclass and would otherwise land in the general error branch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current status of this service.
	 * This value is shared via a
	 * {@link SharedPreferences} to provide a bit more of a sure-fire
	 * mechanism than listening for a broadcast.
	 * 
	 * @param context used to open the {@link SharedPreferences}
	 * @return stored {@link PlaylistStatus}, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This must use the same preferences name and "STATUS" key that setStatus writes, or
		// readers will always see UNKNOWN.
		final SharedPreferences prefs =
				context.getSharedPreferences(
						"com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			// Without the contains check, a missing key would still give UNKNOWN, but a stored
			// name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sets the current {@link Playlist} on this service
	 * 
	 * @param playlist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio317396_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the current {@link Playlist}
	 * to the supplied file path
	 * 
	 * @param playlist to save
	 * @param filepath to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filepath) {

		// A null or empty path, or no playlist, is reported as a save error without touching any
		// file.
		if (playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the shared loader field, so a cancel that arrives during a save
			// targets this save loader instead of an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filepath);
					// SAVED is stored before the broadcast goes out, so a receiver that calls
					// readStatus already sees the final state.
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastSendIntent = new Intent();
					broadcastSendIntent.setAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", filepath);
					sendBroadcast(broadcastSendIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filepath, null);
				}
			}
		}
	}

	/**
	 * Stores the specified {@link PlaylistStatus}
	 * in a {@link SharedPreferences}.
	 * 
	 * @param status {@link PlaylistStatus} to set.  Cannot be null.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcastError reads status.name() from it rather
		// than from preferences.
		this.status = status;
		
		final SharedPreferences prefs =
				getSharedPreferences(
						"com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value once this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error. <br/>
	 * 
	 * @param filepath, can be null
	 * @param playlistId, can be null
	 */
	private void broadcastError(final String filepath, final String playlistId) {
		final Intent broadcastSendIntent = new Intent();
		broadcastSendIntent.setAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.ERROR");
		broadcastSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers must call setStatus before
		// broadcastError.
		broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) {
			broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", filepath);
		}
		if (playlistId != null) {
			broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastSendIntent);
	}

	/**
	 * Is the specified context currently expanding a playlist?
	 * 
	 * @return true if the stored status is EXPANDING
	 */
	static  boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the specified context currently loading or expanding a playlist?
	 * 
	 * Not allowed to start a new load or expand process while in these states
	 * 
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}	/**
	 * Is the specified context currently saving or expanding a playlist?
	 * 
	 * Not allowed to start a new save or expand process while in these states
	 * 
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/* *********************************************
	 * Service plumbing
	 */

	public Audio317396_PlaylistManager() {
		super("Audio317396_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Cancel the loader or builder if it or they are running at time service is shutdown
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * This service processes LOAD, EXPAND, SAVE AND CANCEL events (see {@link IntentService#onHandleIntent(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filepath, maxAge);

					// If playlist loaded OK then broadcast the return
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastSendIntent = new Intent();
								broadcastSendIntent.setAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only after a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", filepath);		
								sendBroadcast(broadcastSendIntent);
							}
						}
						else {
							final Intent broadcastSendIntent = new Intent();
							broadcastSendIntent.setAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS", status.name());
							broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", filepath);
							sendBroadcast(broadcastSendIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Start with the last loaded playlist
				final Playlist playlistSkeleton = currentPlaylist;

				Playlist expandedPlaylist = null;
				if (playlistSkeleton != null) {

					final String expandedPlaylistId = playlistSkeleton.id;

					// Aspects of playlist
					final int filesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Do we save?
					final String filepath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
					// A null path passes the empty-string check here; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean shouldSave =
							!"".equals(filepath) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Expand the last loaded playlist with the track resource arrays
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSkeleton.id);
						// A builder left from an earlier request must not report this one again.
						expander = null;
					}
					else if (playlistSkeleton != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistSkeleton.id, playlistSkeleton.title);
							if (expander != null) {
								try {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									// Don't lose useful extra details
									expander.creator = playlistSkeleton.creator;
									expander.info = playlistSkeleton.info;
									expander.annotation = playlistSkeleton.annotation;
									expander.image = playlistSkeleton.image;

									// The four arrays are passed together as parallel per-track data.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException ex) {
									// A missing or unknown resource id (a missing extra gives 0) leaves
									// no playlist, so the expansion ends in ERROR_EXPANDING below.
								}
							}
						}
					}

					// Result of expansion broadcast
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								final Intent broadcastSendIntent = new Intent();
								broadcastSendIntent.setAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one, so a later SAVE
								// or EXPAND acts on the expanded version.
								currentPlaylist = expandedPlaylist;
								broadcastSendIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastSendIntent);
							}

							if (shouldSave) {
								// Saving happens only after EXPANDED has been stored and
								// broadcast, and it moves the status on to SAVING and then SAVED
								// or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filepath);
							}
						}
						else if (!cancelled) {
							// A cancel that came before building was reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filepath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filepath);
			}
			else if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.CANCEL".equals(action)) { 
				// This is just here for completeness - the cancel code is executed out-of-band.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IntentService#onStartCommand(Intent, int, int) ()
	 * 
	 * We'll override {@link IntentService#onStartCommand(Intent, int, int)} so that
	 * we can handle cancel requests out-of-band. 
	 * 
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread, which is why these fields are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf triggers onDestroy, which cancels any loader or expander that is
				// pending or running, apart from a save.
				stopSelf();
			}
		}	
		// The CANCEL intent is still queued, and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
