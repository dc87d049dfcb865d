/*
 * Runs an Android service that holds an in-memory map of cached audio items and answers every
 * CacheServiceLoader call by delegating to that map. Downloads, cache-file saves and cache-file
 * loads are handed to other services by intent, and the three inner receivers take their result
 * broadcasts, update the map and re-broadcast under this service's own actions. The fields cache,
 * currentFile, pendingFile and the saving/loading names are shared by all receivers and methods.
 * Switching cache files is ordered: queueLoad saves the current file first, and the saver receiver
 * starts the pending load only once that save reports back.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every delegating method checks cache for null because onDestroy sets it to null, and calls may
 * still arrive after that.
 */
public class AudioCacheService extends Service implements CacheServiceLoader {
	private final Handler handler = new Handler();
	/**
	 * The saving and loading flags and file names are set when a saver or loader service is
	 * started and cleared by the matching receiver; a receiver ignores broadcasts whose FILENAME
	 * differs from the name recorded here.
	 */
	private boolean saving;
	private boolean loading;
	private String loadingFile;
	private String savingFile;
	/**
	 * Starts as a fresh map, is replaced wholesale by the map delivered with a LOADED broadcast,
	 * and becomes null in onDestroy.
	 */
	private CacheServiceLoader cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Optional outside listener, notified after the STATUS_CHANGE broadcast for each state change
	 * the map reports.
	 */
	private CacheListener listener;
	/**
	 * Name of the cache file most recently loaded; it stays empty until the first LOADED
	 * broadcast, and onDestroy saves to it.
	 */
	private String currentFile = "";
	/**
	 * File whose load waits until the current cache has been saved; it is emptied once the load
	 * starts or is no longer needed.
	 */
	private String pendingFile = "";
	
	/**
	 * Relays FileDownloader progress broadcasts into the map and out again under this service's
	 * AudioCache actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
				// URIs the map does not contain are ignored, so downloads started by other code
				// leave this cache untouched.
				if(f != null && f.length() > 0 && cache.contains(f)) {
					String t = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH");
					cache.setState(f, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", f);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH", t);
					sendBroadcast(broadcast);
				}
			}
			// An intent carries one action, so at most one of these branches matches even though
			// this one starts a new if.
			if("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
				if(f != null && f.length() > 0 && cache.contains(f)) {
					String t = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH");
					// The item is marked complete before its state moves to DOWNLOADED, and
					// AUTOPLAY is copied from the downloader's broadcast with false as the
					// default.
					cache.setComplete(f, true);
					cache.setState(f, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", f);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH", t);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
				if(f != null && f.length() > 0 && cache.contains(f)) {
					// A cancel only updates the item's state; nothing is re-broadcast from here.
					cache.setState(f, CacheItem.CacheState.CANCELLED);
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
				if(f != null && f.length() > 0 && cache.contains(f)) {
					cache.setState(f, CacheItem.CacheState.ERROR);
					String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the FILE extra; without one
					// the generic error with an empty FILE is sent.
					if(msg != null && msg.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILE", msg);
						sendBroadcast(broadcast);
					}else{
						sendError();
					}
				}
			}
		}
	}
	
	/**
	 * Completes the save half of a cache-file switch: on SAVED, CANCELLED or ERROR for the file
	 * being saved, the saving fields are cleared and any pending load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				if(f != null && (f.equals(savingFile))) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", f);
					sendBroadcast(broadcast);
					saving = false;
					savingFile = "";
					// Starting the load only after the save outcome keeps the outgoing map from
					// being replaced before it is written. loadCache clears pendingFile only when
					// it actually starts, so this line also clears it when loadCache skips, e.g.
					// because that file is already loading.
					if(pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				if(f != null && (f.equals(savingFile))) {
					sendCancelled(f);
					saving = false;
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				if(f != null && (f.equals(savingFile))) {
					sendError();
					saving = false;
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Completes a load: on LOADED for the file being loaded, the map carried by the broadcast
	 * becomes the live cache; CANCELLED and ERROR only report and clear the loading fields.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				if(f != null && (f.equals(loadingFile))) {
					currentFile = f;
					// The previous map and all its entries are dropped here, so a save started
					// earlier keeps only the copy it was given.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUDIO_CACHE");
					if(f.equals(pendingFile)) {
						pendingFile = "";
					}
					// The listener attached in onCreate belongs to the replaced map, so the new
					// map must be given the same forwarding listener or state changes would stop
					// being broadcast.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStateChanged(String from, CacheItem.CacheState state) {
							sendStatus(from, state);
							if(listener != null) {
								listener.onStateChanged(from, state);
							}
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", f);
					sendBroadcast(broadcast);
					loading = false;
					loadingFile = "";
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				// On cancel or error, cache and currentFile keep their earlier values.
				if(f != null && (f.equals(loadingFile))) {
					sendCancelled(f);
					loading = false;
					loadingFile = "";
				}
			}else if("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
				if(f != null && (f.equals(loadingFile))) {
					sendError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * On API 33 and above the receiver is registered as not exported, so broadcasts from other
	 * apps cannot reach it; older versions use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra, which requires cache to be
	 * an AudioCacheMap. A request for the file already being saved is dropped, and an empty name
	 * or a null cache saves nothing.
	 */
	private void saveCache(String f) {
		if(f != null && f.length() > 0 && cache != null && !f.equals(savingFile)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			service.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			service.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", f);
			saving = true;
			savingFile = f;
			startService(service);
		}
	}
	
	/**
	 * Each getter below returns a neutral default (empty item, empty string, false, NONE) when
	 * cache is null.
	 */
	@Override
	public final CacheItem getItem(String from) {
		return cache != null ? cache.getItem(from) : CacheItem.empty();
	}
	
	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Each setter below does nothing when cache is null.
	 */
	@Override
	public final void setProgress(final String from, final int progress) {
		if(cache != null) {
			cache.setProgress(from, progress);
		}
	}
	
	@Override
	public final void setProgress(final String from, final int progress, final CacheItem.CacheState state) {
		if(cache != null) {
			cache.setProgress(from, progress, state);
		}
	}
	
	@Override
	public final void setState(final String from, final CacheItem.CacheState state) {
		if(cache != null) {
			cache.setState(from, state);
		}
	}
	
	@Override
	public final void setPath(String from, String to) {
		if(cache != null) {
			cache.setPath(from, to);
		}
	}
	
	@Override
	public final void setComplete(String from, boolean complete) {
		if(cache != null) {
			cache.setComplete(from, complete);
		}
	}
	
	/**
	 * Returns false when cache is null, from is null or empty, or CachePolicy forbids downloading;
	 * otherwise it returns true, including when the item is already cached. A download starts if
	 * overwrite is set, the item is not cached, or its recorded file is gone. Example: cached,
	 * overwrite false, file deleted from disk gives false || true, so the file is downloaded
	 * again.
	 */
	public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
		boolean rval = true;
		if(cache != null && from != null && from.length() > 0) {
			if((overwrite || !cache.isCached(from)) || !new File(cache.getPath(from)).exists()) {
				if(CachePolicy.isAllowed()) {
					cache.setState(from, CacheItem.CacheState.QUEUED);
					// The cache directory is created before a path inside it is built and given to
					// the downloader.
					new File(cache.getDirectory()).mkdirs();
					// A new path is created and stored for each download. The caller's overwrite
					// flag only affects the decision above; the downloader always receives
					// OVERWRITE false.
					String path = cache.createPath(from);
					cache.setPath(from, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", from);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH", cache.getPath(from));
					// Requests audio through the Accept header and lists text/html as unacceptable
					// for the downloader.
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps073.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
				}else rval = false;
			}else{
				//Already cached: mark it ready and announce it
				cache.setState(from, CacheItem.CacheState.READY);
				Intent action = new Intent();
				action.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.ALREADY_IN_CACHE");
				action.addCategory(Intent.CATEGORY_DEFAULT);
				action.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", from);
				action.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH", cache.getPath(from));
				action.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", autoplay);
				sendBroadcast(action);
			}
		}else rval = false;
		return rval;
	}
	
	/**
	 * Generic error broadcast with an empty FILE extra, used when no message or file is known.
	 */
	final void sendError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	
	/**
	 * The state is sent as its enum name string, so receivers must compare names rather than enum
	 * values.
	 */
	final void sendStatus(String from, final CacheItem.CacheState state) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATUS", state.name());
		broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILE", from);
		sendBroadcast(broadcast);
	}
	
	@Override
	public final boolean contains(String from) {
		return cache != null ? cache.contains(from) : false;
	}
	
	@Override
	public final boolean isCached(String from) {
		return cache != null ? cache.isCached(from) : false;
	}
	
	@Override
	public final CacheItem.CacheState getState(String from) {
		return cache != null ? cache.getState(from) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getPath(String from) {
		return cache != null ? cache.getPath(from) : "";
	}
	
	@Override
	public final String getName(String from) {
		return cache != null ? cache.getName(from) : "";
	}
	
	@Override
	public final String createPath(String from) {
		return cache != null ? cache.createPath(from) : "";
	}
	
	/**
	 * Starts AudioCacheLoader for f unless f is empty, cache is null or f is already loading. It
	 * does not check whether a save is in progress; that ordering comes from queueLoad.
	 */
	final void loadCache(String f) {
		if(f != null && f.length() > 0 && cache != null && !f.equals(loadingFile)) {
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", f);
			loading = true;
			loadingFile = f;
			startService(service);
			if(f.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * f must not be null. With no current file the load starts at once; with a different current
	 * file f becomes pending and the current file is saved first; with the same file nothing is
	 * loaded. Example: currentFile "a.dat", queueLoad("b.dat") stores b.dat as pending and saves
	 * a.dat, and the SAVED broadcast for a.dat then calls loadCache("b.dat").
	 */
	public final void queueLoad(String f) {
		if(f.length() > 0) {
			if(currentFile == null || currentFile.length() == 0) {
				loadCache(f);
			}else if(!f.equals(currentFile)) {
				pendingFile = f;
				saveCache(currentFile);
			}else pendingFile = "";
		}
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL action sent to FileDownloader; QUEUED and
	 * every other state are left alone.
	 */
	public final void cancelDownload(String from) {
		if(cache != null && from != null && from.length() > 0) {
			CacheItem.CacheState state = cache.getState(from);
			if(state != CacheItem.CacheState.QUEUED) {
				if(state == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", from);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns false when cache or from is missing, CachePolicy forbids it or the item is not
	 * cached. Otherwise it returns true while deletion runs in the background, even if the
	 * recorded path is empty, in which case nothing changes.
	 */
	public final boolean deleteCachedFile(String from) {
		boolean can = true;
		if(cache != null && from != null && from.length() > 0 && CachePolicy.isAllowed() && cache.isCached(from)) {
			String fpath = cache.getPath(from);
			if(fpath != null && fpath.length() > 0) {
				File target = new File(fpath);
				if(target.exists()) {
					// Final copies for capture by the anonymous callback, which runs after this
					// method has returned.
					final String uri = from;
					final String path = fpath;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							// After a successful delete the entry stays in the map, marked
							// incomplete and READY, so it can be downloaded again. A failure sends
							// ERROR with a readable message and the URI.
							if(success) {
								cache.setComplete(uri, false);
								cache.setState(uri, CacheItem.CacheState.READY);
								Intent intent = new Intent();
								intent.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", uri);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH", path);
								sendBroadcast(intent);
							}else{
								String message = getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILE", uri);
								sendBroadcast(intent);
							}
						}
					}).execute(fpath);
				}else{
					// The file is already gone, so only the entry is reset, with no DELETED
					// broadcast.
					cache.setComplete(from, false);
					cache.setState(from, CacheItem.CacheState.READY);
				}
			}
		}else can = false;
		return can;
	}
	
	final void sendCancelled(String f) {
		Intent response = new Intent();
		response.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCache.broadcast.CANCELLED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", f);
		sendBroadcast(response);
	}
	
	/**
	 * Each bind gets a new ServiceBinder holding this service, through which bound clients call it
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Replaces a null map or the AudioCacheMap.EMPTY instance, compared by reference, with a fresh
	 * map, attaches the forwarding listener, and registers each receiver only if it is not
	 * registered yet.
	 */
	@Override
	public void onCreate() {
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheListener() {
			@Override
			public final void onStateChanged(String from, CacheItem.CacheState state) {
				sendStatus(from, state);
				if(listener != null) {
					listener.onStateChanged(from, state);
				}
			}
		});
		if(downloaderReceiver == null) {
			//Create an intentfilter that's listening for downloaded, downloading, cancelled, error actions
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * Receivers are unregistered first so no broadcast reaches a null cache. The save of
	 * currentFile must come before cache is nulled, since saveCache does nothing without a map;
	 * with an empty currentFile nothing is saved.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(currentFile);
		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Every started intent needs an action; START and SET_ITEM deliberately do nothing.
		String action = intent.getAction();
		if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.START")) {
			//Nothing to do on start
		}else if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				// A missing or empty FILENAME falls back to this default cache file, shared by
				// save and load.
				filename = "com.E.L.I.lab.dev3939.andapps073_cache.dat";
			}
			saveCache(filename);
		}else if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "com.E.L.I.lab.dev3939.andapps073_cache.dat";
			}
			loadCache(filename);
		}else if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.SET_ITEM")) {
			//Setting items is not handled here
		}else if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD")) {
			String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps073.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", false);
			// The boolean result is dropped; a refused download is not reported to the sender of
			// the intent.
			this.download(f, overwrite, autoplay);
		}else if(action.equals("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DELETE")) {
			String f = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI");
			this.deleteCachedFile(f);
		}
		// START_NOT_STICKY: the system does not restart the service after killing it, so pending
		// intents are not redelivered.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
