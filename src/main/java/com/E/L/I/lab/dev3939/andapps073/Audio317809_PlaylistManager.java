/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. A load reads a stored playlist only if its timestamp is
 * within a freshness window, and keeps it in a static field. An expand rebuilds that playlist with
 * tracks from string-array resources and can then save it. A save writes the current playlist to a
 * file. Status goes both to a field and to private SharedPreferences, so other components can poll
 * it through the static checks. A cancel skips the queue, flags the service and stops the active
 * loader or builder.
 */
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
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the single
 * worker thread, so the fields they share are volatile.
 */
public class Audio317809_PlaylistManager extends IntentService {
	
	/**
	 * action constants for Audio317809_PlaylistManager IntentService to receive orders
	 */
	public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.EXPAND";
	/**
	 * CANCEL is acted on in onStartCommand before the intent is queued, so it takes effect while
	 * an earlier request is still running.
	 */
	public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.CANCEL";
	
	/**
	 * status identifiers for PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * PlaylistLoader and PlaylistBuilder objects used by PlaylistManager for various operations
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader is replaced by every load and every save, and expander by every expansion, so a
	 * cancel reaches whichever operation set them last.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * keyword app data extras for Audio317809_PlaylistManager IntentService to receive orders
	 */
	public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A zero or negative value accepts a stored playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource id extras name string-array resources that are passed together to
	 * addTracks; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An absent filename still passes the empty-string test, so savePlaylist is then called with
	 * null and reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * broadcast actions sent by Audio317809_PlaylistManager
	 */
	public static final String ON_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ON_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ON_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load was not cancelled but gave no playlist; its STATUS extra tells why, such as
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String ON_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries STATUS plus the filename or playlist id when known; cancellations are reported
	 * through it as well.
	 */
	public static final String ON_ERROR = "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.ERROR";
	
	/**
	 * holds the playlist last loaded or expanded,
	 * shared with other components through the accessors below
	 */		
	private static volatile Playlist currentPlaylist;

	/**
	 * routines to check playlists manager status
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so callers outside the service see it;
		// EXPANDING counts here and in isSaving because an expansion may end with a save.
		PlaylistStatus cachedStatus = getStatus(contextWrapper);
		return ((cachedStatus == PlaylistStatus.LOADING) || (cachedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus cachedStatus = getStatus(contextWrapper);
		return ((cachedStatus == PlaylistStatus.SAVING) || (cachedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * accessors for the playlist last loaded or expanded by the manager service
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of the service and outlives any one of them
		// while the process lives.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio317809_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedSettings = getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager", Context.MODE_PRIVATE);
		if (savedSettings != null) {
			SharedPreferences.Editor editor = savedSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; the preference file name must match
	 * the one in setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences savedSettings = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager", Context.MODE_PRIVATE);
		if ((savedSettings != null) && savedSettings.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(savedSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * The system creates services through a public no-argument constructor.
	 */
	public Audio317809_PlaylistManager() {
		// creates a worker thread whose name identifies the class
		super("Audio317809_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/**
	 * A cancel marks the loader's state CANCELLED directly and calls cancel on the builder; the
	 * cancel intent is still handed to super, so it is also queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// stop loader
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// stop expander
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set by a cancel in onStartCommand; nothing in this class resets it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Each branch first sets a working status for pollers, then ends with a final status and a
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// begin processing received intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long freshSpan = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An absent or empty filename ends in ERROR_LOADING without creating a loader.
				if ((filename != null) && (!("").equals(filename))) {
					Playlist playlist = loadPlaylist(filename, freshSpan);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// broadcast success/data
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ON_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so after a failed
							// load expand and save still use the previous one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// broadcast failure
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ON_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// no file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a setCurrentPlaylist call from another thread during expansion
				// cannot mix two playlists.
				Playlist currentPlaylistCopy = currentPlaylist;
				
				// expand playlist
				if (currentPlaylistCopy != null) {
					String playlistId = currentPlaylistCopy.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = ((!("").equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist builtPlaylist = null;
					// A cancel received before this request started ends it without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						// A builder left from an earlier request must not report this one again.
						expander = null;
					}
					else if (currentPlaylistCopy != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the current playlist's id and title, its other
							// metadata is copied below, and its tracks are added from the four
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.title);
							if (expander != null) {
								try {
									String[] fileUrls = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylistCopy.description;
									expander.coverArt = currentPlaylistCopy.coverArt;
									expander.category = currentPlaylistCopy.category;
									expander.notes = currentPlaylistCopy.notes;
									builtPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id (a missing extra gives 0) leaves
									// no playlist, so the expansion ends in ERROR_EXPANDING below.
								}
							}
						}
					}
					// Checked before the result, so a cancel that arrives during addTracks or
					// build wins even when a playlist was produced.
					if ((expander != null) && (expander.isCancelled() == true)) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast success
						if (builtPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ON_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = builtPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// save playlist
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast and
							// moves status through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(builtPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// broadcast error; a cancel that came before building was reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	// private methods
	private Playlist loadPlaylist(String filename, long freshSpan) {
		// Opens the file with a new loader and reads the playlist only when it is fresh; otherwise
		// it returns null and leaves the reason in status.
		Playlist loadedPlaylist;
		loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before open, so the time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing loaded
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// With freshSpan 86400000 and a timestamp two hours old, age is 7200000, which
					// is in range, so the result is FRESH; a timestamp in the future gives a
					// negative age and STALE unless freshSpan is 0 or less.
					if ((freshSpan <= 0) || ((age >= 0) && (age <= freshSpan))) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Sends whatever status was set last, so callers set the final status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ON_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The empty-string check follows the null check, so equals is never called on a null
		// filename.
		if ((playlist == null) || (filename == null) || ("").equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces any loader left from an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast success/data
					Intent savedIntent = new Intent();
					savedIntent.setAction(ON_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
} // end Audio317809_PlaylistManager
