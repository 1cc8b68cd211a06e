/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives separate
 * downloader, loader, saver and updater services, learning their results through local broadcasts
 * and reporting its own state the same way. A download request marks the item queued, starts the
 * downloader, records the URL as pending and raises activeDownloads while the service runs in the
 * foreground. Terminal downloader or updater events clear the pending entry and lower the count;
 * at zero the map is saved if it changed and the foreground notification is removed. Named maps
 * live in a static registry that the saver and loader paths share, and savingFilename,
 * loadingFilename and pendingLoad keep a second save or load of the same file from starting while
 * one is running.
 */
package com.obdenix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	
	/**
	 * Handles downloader events only for downloads tagged with the current cache file name or
	 * whose URL the current map already holds. DOWNLOADED events tagged with another file name are
	 * also passed to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isForCurrent = false;
			String filename = intent.getStringExtra("com.obdenix.extra.AUDIO_CACHE_FILENAME");
			// A null tag or one naming a different file leaves isForCurrent false, so the event
			// then counts only if the URL is already in the map.
			if ((filename != null) && (filename.equals(currentFilename))) {
				isForCurrent = true;
			}
			if ("com.obdenix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((isForCurrent) || (cache.contains(fromUri))) {
						String toPath = intent.getStringExtra("com.obdenix.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Also recorded here, not just in startDownload, so a download the
						// downloader started on its own is counted when it finishes.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.obdenix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((isForCurrent) || (cache.contains(fromUri))) {
						String toPath = intent.getStringExtra("com.obdenix.extra.TO_PATH");
						// The downloaded flag is set before the status, so a listener reacting to
						// the DOWNLOADED status already sees the item as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.obdenix.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obdenix.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {}
							}
						}
						// Worked out before the entry is removed below; after removal
						// isPendingDownload would return false and the count would never drop.
						boolean updateDownloadCount = isForCurrent || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (updateDownloadCount) {
							// The count is clamped at zero, so an extra terminal event cannot push
							// it negative. Reaching zero saves any pending changes and takes the
							// service out of the foreground.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				// downloads for another cache file are handed to the updater
				if (!isForCurrent) {
					String sourceUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
					String toPath = intent.getStringExtra("com.obdenix.extra.TO_PATH");
					// The updater is started only when the tag, the source URL and the target path
					// are all non-empty.
					if (filename != null && filename.length() > 0 && sourceUri != null && sourceUri.length() > 0 && toPath != null && toPath.length() > 0) {
						Intent updaterIntent = new Intent("com.obdenix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// All original extras are copied first, then the file name, key and path
						// are written under the names the updater reads.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.obdenix.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.obdenix.extra.KEY", sourceUri);
						updaterIntent.putExtra("com.obdenix.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				return;
			}
			if ("com.obdenix.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.contains(fromUri))) {
					long current = intent.getLongExtra("com.obdenix.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.obdenix.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.obdenix.extra.TO_PATH");
					// Shows only the last path segment. "/music/a/song.mp3" gives "song.mp3"; with
					// no '/', "C:\x\y.mp3" gives "y.mp3"; a path with neither separator is shown
					// whole.
					String shownName = "";
					if (path != null) {
						int separator = path.lastIndexOf('/');
						if (separator < 0) {
							separator = path.lastIndexOf('\\');
						}
						if (separator >= 0) {
							shownName = path.substring(separator + 1);
						} else {
							shownName = path;
						}
					}
					// The builder is shared, so this changes the text and progress of the single
					// download notification rather than creating a new one.
					Notification notification = getNotificationBuilder()
							.setContentText(shownName)
							.setProgress((int)total, (int)current, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.obdenix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					// Only downloads counted by this service lower activeDownloads; a cancellation
					// for a URL that is merely in the map changes its status and nothing else.
					if (isForCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.obdenix.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdenix.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.obdenix.extra.ERROR_MESSAGE");
					// A non-empty message is sent with the URL; otherwise a generic error with an
					// empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					if (isForCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Reacts to loader results. A normal LOADED event for the current file makes the loaded map
	 * current, while a MERGE_AND_DELETE event folds the current entries into a map loaded from
	 * another file, deletes that file and marks it as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdenix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.obdenix.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// A merge is skipped when the loaded file is the current one, and also
						// when no map is registered under that name.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap newCache = getCache(filename);
							if (newCache != null) {
								newCache.cacheListener = cacheListener;
								newCache.statusCallback = statusListener;
								// Entries of the in-memory map are merged into the loaded one, so
								// items that changed in this session are kept on top of the loaded
								// data.
								if (newCache != cache) {
									if (cache != null) {
										newCache.mergeFrom(cache);
									}
								}
								cache = newCache;
								// The merged map is registered under the current name, so the next
								// save of the current file writes the combined entries.
								registerCache(currentFilename, cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion runs in the background and its result is
									// ignored; the not-found mark below is written whether or not
									// the file is removed.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								// The registry entry for the merged-away file is dropped so
								// getCache no longer returns it.
								caches.remove(filename);
								merged = true;
							}
						}
						if (merged) {
							// Marks the merged map as changed so hasPendingChanges makes the next
							// saveIfChanged write it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Loads for any other file are ignored on this path. switchCache merges
						// entries that changed while the load was running into the loaded map.
						switchCache(filename, true);
						if (filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				// CANCELLED, FILE_NOT_FOUND and ERROR only clear loadingFilename when they match
				// the load this service started, so a stale event cannot release a newer load.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.obdenix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				if (intent.getBooleanExtra("com.obdenix.extra.MERGE_AND_DELETE", false)) {
					// In merge mode a missing file is only marked; no error is broadcast and
					// loadingFilename is left alone.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				// Errors during a merge load are ignored, so only a normal load reports an error.
				if (!intent.getBooleanExtra("com.obdenix.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Finishes a save that this service started. Each of the three outcomes clears savingFilename
	 * and then starts any load waiting in pendingLoad, so a deferred load runs even when the save
	 * failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdenix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save advances lastSaveTime, which makes hasPendingChanges
					// false until the next change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Handles results from the updater that recorded a download belonging to another cache file.
	 * Each outcome for a URL this service counted clears its pending entry and lowers
	 * activeDownloads, the same way the downloader receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdenix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.obdenix.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.obdenix.extra.PATH");
					if (intent.getBooleanExtra("com.obdenix.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obdenix.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {}
						}
					}
					// A SAVED event for a URL not counted here is still broadcast as downloaded,
					// but leaves the count unchanged.
					if (isPendingDownload(key)) {
						// isPendingDownload just returned true, so pendingDownloads is not null
						// here.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obdenix.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.obdenix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obdenix.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Local broadcast manager used both to send this service's events and to receive those of its
	 * helper services; set in onCreate.
	 */
	LocalBroadcastManager broadcaster;
	
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to; empty until switchCache sets it. Download
     * requests are tagged with it so their results can be matched.
     */
    String currentFilename = "";
    /**
     * Updated on status changes and loads; together with lastSaveTime it tells whether the map
     * needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File name of the save in progress, or empty; startSaver refuses a second save of the same
     * name until a saver result clears it.
     */
    private String savingFilename;
    /**
     * File name of the load in progress, or empty; used the same way by startLoader and the loader
     * receiver.
     */
    private String loadingFilename;
    /**
     * A file name waiting to be loaded once the current save ends; empty means none.
     */
    private String pendingLoad = "";
    /**
     * Number of downloads started or counted by this service that have not yet ended; the service
     * stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads are being counted; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Registry of maps by file name, shared by every instance in the process. It is created on
     * first registration, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    
    /**
     * A null map removes the name instead of storing it. Empty or null names are ignored, which
     * also keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
    	if (filename != null && filename.length() > 0) {
    		if (caches == null) {
    			caches = new ConcurrentHashMap<String, AudioCacheMap>();
    		}
    		if (cache != null) {
    			caches.put(filename, cache);
    		} else {
    			caches.remove(filename);
    		}
    	}
    }
    
    /**
     * Keeps the map in the registry under its file name, so a save requested for that name still
     * finds it after the service has switched to another file.
     */
    public static void saveCache(String filename, AudioCacheMap cache) {
    	registerCache(filename, cache);
    }

    /**
     * Returns null for an empty name, an unregistered name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String filename) {
    	AudioCacheMap result = null;
    	if (filename != null && filename.length() > 0) {
    		if (caches != null) {
    			result = caches.get(filename);
    		}
    	}
    	return result;
    }
    
    /**
     * filename must not be null; an empty name returns false without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
    	boolean result = false;
    	if (filename.length() > 0) {
    		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if (prefs != null) {
    			result = prefs.getBoolean("notfound_" + filename, false);
    		}
    	}
    	return result;
    }
    
    /**
     * The flag is stored as "notfound_" plus the file name and written asynchronously with apply.
     */
    private static void markNotFound(Context context, String filename) {
    	if (filename != null && filename.length() > 0) {
    		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putBoolean("notfound_" + filename, true);
    				editor.apply();
    			}
    		}
    	}
    }

	/**
	 * Example: a change at time 1000 after a save at 900 gives true; a save at 1200 makes it false
	 * until the next change.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasPendingChanges()) {
			// Saves under currentFilename, so nothing is written while that name is still empty.
			startSaver(currentFilename, cache);
		}
	}
	
	/**
	 * Turns the map's delete results into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

    /**
     * Replaced by switchCache and by loader results; set to null in onDestroy, which is why every
     * accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
	
	/**
	 * Set as the status callback on every map that becomes current. It forwards each status change
	 * as a broadcast and to the optional callback field.
	 */
	private AudioCacheApi.StatusCallback statusListener = new AudioCacheApi.StatusCallback() {
		@Override
		public void onStatusChange(String key, CacheItem.CacheStatus status) {
			broadcastStatusChange(key, status);
			if (callback != null) {
				callback.onStatusChange(key, status);
			}
		}
	};

    void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FILENAME", filename);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FILENAME", filename);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FILENAME", filename);
    	broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra so receivers that read FILE always get a
     * string.
     */
    void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obdenix.extra.FILE", "");
    	broadcaster.sendBroadcast(intent);
    }
    
    void broadcastErrorMessage(String file, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obdenix.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.obdenix.extra.FILE", file);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FROM_URI", fromUri);
    	intent.putExtra("com.obdenix.extra.TO_PATH", toPath);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.DOWNLOADING");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FROM_URI", fromUri);
    	intent.putExtra("com.obdenix.extra.TO_PATH", toPath);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.ALREADY_IN_CACHE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FROM_URI", fromUri);
    	intent.putExtra("com.obdenix.extra.TO_PATH", toPath);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
    	// Every status change timestamps the map as changed, which is what lets saveIfChanged see
    	// work to do after downloads end.
    	lastChangeTime = System.currentTimeMillis();
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its enum name, so receivers can turn it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.obdenix.extra.STATUS", status.name());
		intent.putExtra("com.obdenix.extra.FILE", key);
    	broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.obdenix.AudioCache.broadcast.DELETED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.obdenix.extra.FROM_URI", fromUri);
    	intent.putExtra("com.obdenix.extra.TO_PATH", toPath);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Always uses the current map, even when filename names another file.
     */
    void requestSave(String filename) {
    	startSaver(filename, cache);
    }

	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A request for a file that is already being saved is dropped rather than queued; a
			// different name replaces savingFilename, so only the newest save is tracked.
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered under the name before the saver starts, so
				// getCache(filename) returns it from then on.
				registerCache(filename, cache);
				intent.putExtra("com.obdenix.extra.FILENAME", filename);
				savingFilename = filename;
				// Started as a foreground service, unlike the loader, which is started with
				// startService.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			// A repeated request for the file already loading is ignored, and a request equal to
			// pendingLoad clears it so it is not started twice.
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.obdenix.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingLoad)) {
					pendingLoad = "";
				}
			}
		}
	}

    /**
     * With no registered map for the file, an empty map is registered and a load started; its data
     * arrives later in a LOADED broadcast. With a registered map, the listeners are re-pointed at
     * this service, and when mergeCurrent is true the current entries are merged into it.
     * currentFilename is updated last in both cases.
     */
    void switchCache(String filename, boolean mergeCurrent) {
		// A map may already be registered here by an earlier load or by startSaver.
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(cacheListener);
			cache.statusCallback = statusListener;
			registerCache(filename, cache);
			// The load is started only after the empty map is registered and made current, so the
			// LOADED result finds the registry entry.
			startLoader(filename);
		} else {
			newCache.cacheListener = cacheListener;
			newCache.statusCallback = statusListener;
			if (mergeCurrent) {
				if (cache != null && newCache != cache) {
					newCache.mergeFrom(cache);
				}
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; callers change the content text and progress on this shared
		// builder before each build.
		if (notificationBuilder == null) {
			// Uses the "audio_cache" channel created in onCreate on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    /**
     * Returns true as soon as the item is cached and storage is available; whether the file was
     * really deleted is reported later by a DELETED or ERROR broadcast. Uncached URLs, a null map
     * and unavailable storage return false.
     */
    public boolean deleteCached(String url) {
    	boolean result = false;
    	if (cache != null && url != null && url.length() > 0) {
    		if (StorageUtil.isAvailable() && cache.isCached(url)) {
    	    	result = true;
    			final String path = cache.getPath(url);
    			if (path != null && path.length() > 0) {
    				File file = new File(path);
    				if (file.exists()) {
		    			// On success the item is reset to not downloaded and READY; on failure the
		    			// entry is left as it was.
		    			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
		    				@Override
		    				public void onResult(boolean result) {
		    					if (result) {
		    						cache.setDownloaded(url, false);
		    						cache.setStatus(url, CacheItem.CacheStatus.READY);
				    				broadcastDeleted(url, path);
		    					} else {
				    				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
		    					}
		    				}
		    			});
		    			task.execute(path);
    				} else {
						cache.setDownloaded(url, false);
						cache.setStatus(url, CacheItem.CacheStatus.READY);
    				}
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * The set is created on first use, matching the receivers that set it back to null once it is
     * empty.
     */
    private void addPendingDownload(String url) {
    	if (pendingDownloads == null) {
    		pendingDownloads = new ArraySet<String>();
    	}
    	pendingDownloads.add(url);
    }

    final boolean isPendingDownload(String url) {
    	return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * A url already pending returns true without another count or foreground start. Otherwise,
     * once the download is queued, activeDownloads goes up by one and the service enters the
     * foreground.
     */
    public boolean startDownload(String url, boolean overwrite, boolean playWhenDone, PendingIntent playWhenDoneIntent) {
    	boolean result = false;
    	if (isPendingDownload(url)) {
    		return true;
    	}
    	if (cache != null && url != null && url.length() > 0) {
    		// With overwrite false, an item marked cached whose file still exists is reported as
    		// already cached and nothing is downloaded. If the file is missing, a new download is
    		// started.
    		if (!overwrite && cache.isCached(url)) {
    			String path = cache.getPath(url);
    			if (new File(path).exists()) {
    				cache.setStatus(url, CacheItem.CacheStatus.READY);
    		    	broadcastAlreadyInCache(url, path);
    		    	return true;
    			}
    		}
    		// Without available storage nothing is queued and the method returns false.
    		if (StorageUtil.isAvailable()) {
	    		result = true;
	    		cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
		    	File dir = new File(cache.getDirectory());
		    	// The directory is created before the target path is chosen so the downloader can
		    	// write into it.
		    	dir.mkdirs();
		    	String filename = cache.makePath(url);
		    	cache.setPath(url, filename);
		    	Intent intent = new Intent(this, FileDownloader.class);
		    	intent.putExtra("com.obdenix.extra.FROM_URI", url);
		    	intent.putExtra("com.obdenix.extra.TO_PATH", cache.getPath(url));
		    	intent.putExtra("com.obdenix.extra.ACCEPT_HEADER", "audio/*");
		    	intent.putExtra("com.obdenix.extra.AUTOPLAY", playWhenDone);
		    	// Tags the request with the current cache file so results can still be matched
		    	// after a switch to another file.
		    	intent.putExtra("com.obdenix.extra.AUDIO_CACHE_FILENAME", currentFilename);
		    	intent.putExtra("com.obdenix.extra.TIMESTAMP", System.currentTimeMillis());
		    	if (playWhenDoneIntent != null) {
		    		intent.putExtra("com.obdenix.extra.AUTOPLAY_INTENT", playWhenDoneIntent);
		    	}
		    	intent.putExtra("com.obdenix.extra.OVERWRITE", false);
		    	ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		    	// Asks the downloader to treat HTML responses as unacceptable.
		    	unacceptableMimeTypes.add("text/html");
		    	intent.putStringArrayListExtra("com.obdenix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		    	startService(intent);
		    	// Marked pending after the downloader is started; a second request for the same
		    	// URL now returns at the top without being counted again.
		    	addPendingDownload(url);
    	Notification notification = getNotificationBuilder()
    			.setContentText("")
    			.build();
    	activeDownloads++;
    	// The notification is posted with the same id as the progress updates, so those updates
    	// replace this first empty one.
    	startForeground(R.id.audio_download_notification, notification);
    		}
    	}
    	return result;
    }

    public boolean download(String url) {
    	return startDownload(url, false, false, null);
    }

    /**
     * The lookup helpers below fall back to an empty item, false or an empty path when the map is
     * null, as it is after onDestroy.
     */
    public CacheItem getItem(String url) {
    	CacheItem result;
    	if (cache != null) {
    		result = cache.getItem(url);
    	} else {
    		result = CacheItem.empty();
    	}
    	return result;
    }
    
    public boolean isStored(String url) {
    	boolean result;
    	if (cache != null) {
    		result = cache.contains(url);
    	} else {
    		result = false;
    	}
    	return result;
    }

    public boolean isCached(String url) {
    	boolean result;
    	if (cache != null) {
    		result = cache.isCached(url);
    	} else {
    		result = false;
    	}
    	return result;
    }

    public String getCachePath(String url) {
    	String result;
    	if (cache != null) {
    		result = cache.getPath(url);
    	} else {
    		result = "";
    	}
    	return result;
    }

    public void setDownloaded(String key, boolean downloaded) {
    	if (cache != null) {
    		cache.setDownloaded(key, downloaded);
    	}
    }

    /**
     * The playback position is stored through the map's progress setter.
     */
    public void setPlaybackPosition(String key, int progress) {
    	if (cache != null) {
    		cache.setProgress(key, progress);
    	}
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
    	if (cache != null) {
			cache.setStatus(key, status);
    	}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    	notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	// Notification channels exist only on Android O and later; the low importance and disabled
    	// lights, vibration and badge keep the progress notification quiet.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationChannel channel = new NotificationChannel("audio_cache",
    				getString(R.string.audio_manager_notification_channel),
    				NotificationManager.IMPORTANCE_LOW
    				);
    		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        	channel.setShowBadge(false);
        	channel.enableLights(false);
        	channel.enableVibration(false);
    		notificationManager.createNotificationChannel(channel);
    	}
		// A shared EMPTY map is never used as the working map; a new one is created instead.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheListener);
		}
		cache.statusCallback = statusListener;
		// Each receiver is registered only once. The saving and loading names are reset to empty
		// at registration so the equals checks in the receivers start from a known state.
		if (downloaderReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.obdenix.FileDownloader.broadcast.DOWNLOADED");
			commandFilter.addAction("com.obdenix.FileDownloader.broadcast.DOWNLOADING");
			commandFilter.addAction("com.obdenix.FileDownloader.broadcast.PROGRESS");
			commandFilter.addAction("com.obdenix.FileDownloader.broadcast.CANCELLED");
			commandFilter.addAction("com.obdenix.FileDownloader.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, commandFilter);
		}
		if (saverReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.obdenix.AudioCacheSaver.broadcast.SAVED");
			commandFilter.addAction("com.obdenix.AudioCacheSaver.broadcast.CANCELLED");
			commandFilter.addAction("com.obdenix.AudioCacheSaver.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, commandFilter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.obdenix.AudioCacheLoader.broadcast.LOADED");
			commandFilter.addAction("com.obdenix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			commandFilter.addAction("com.obdenix.AudioCacheLoader.broadcast.CANCELLED");
			commandFilter.addAction("com.obdenix.AudioCacheLoader.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, commandFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.obdenix.AudioCacheUpdater.broadcast.SAVED");
			commandFilter.addAction("com.obdenix.AudioCacheUpdater.broadcast.CANCELLED");
			commandFilter.addAction("com.obdenix.AudioCacheUpdater.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, commandFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saving is requested before the map is detached and nulled, because startSaver needs a
		// non-null map.
		saveIfChanged();
		if (cache != null) {
			// Both listeners are cleared so the map, which can stay in the static registry, no
			// longer calls back into the destroyed service.
			cache.statusCallback = null;
			cache.cacheListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obdenix.AudioCache.action.START")) {
        	// ignore
        } else if (action.equals("com.obdenix.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
        	// An empty or missing file name falls back to the current cache file for both save and
        	// load.
        	if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        		filename = currentFilename;
        	}
        	boolean onlyIfChanged = intent.getBooleanExtra("com.obdenix.extra.ONLY_IF_CHANGED", false);
        	// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
        	// save; otherwise it is always requested.
        	if (!onlyIfChanged || hasPendingChanges()) {
            	requestSave(filename);
        	}
        } else if (action.equals("com.obdenix.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.obdenix.extra.FILENAME");
        	if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        		filename = currentFilename;
        	}
        	startLoader(filename);
        } else if (action.equals("com.obdenix.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.obdenix.AudioCache.action.DOWNLOAD")) {
        	String url = intent.getStringExtra("com.obdenix.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.obdenix.extra.OVERWRITE", false);
        	boolean autoPlay = intent.getBooleanExtra("com.obdenix.extra.AUTOPLAY", false);
        	PendingIntent playIntent = intent.getParcelableExtra("com.obdenix.extra.AUTOPLAY_INTENT");
        	// A null URL or an unavailable map makes startDownload return false, and the result is
        	// not reported back to the sender.
        	startDownload(url, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.obdenix.AudioCache.action.DELETE")) {
        	String url = intent.getStringExtra("com.obdenix.extra.FROM_URI");
        	deleteCached(url);
        } else {
        	// ignore
        }
        // The system does not restart the service with a null intent after it is killed.
        return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

    /**
     * When set, receives each status change after it is broadcast; statusListener skips it while
     * it is null.
     */
    private AudioCacheApi.StatusCallback callback;
	
}
