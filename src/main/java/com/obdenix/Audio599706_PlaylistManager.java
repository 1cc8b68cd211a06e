package com.obdenix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obdenix.Playlist.PlaylistExpander;
import com.obdenix.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load playlists, expand them and save them.
 * 
 * Status is stored in and read from SharedPreferences under the key 
 * {@link #STATUS} to make it accessible by every context.
 * 
 * Broadcasts are sent using {@link LocalBroadcastManager} on the following events.
 * <br>- {@link Playlist} is successfully loaded:
 * 	{@link #ACTION_PLAYLIST_LOADED}
 * <br>- {@link Playlist} could not be loaded:
 * 	{@link #ACTION_PLAYLIST_NOT_LOADED}
 * <br>- {@link Playlist} is successfully expanded:
 * 	{@link #ACTION_PLAYLIST_EXPANDED}
 * <br>- {@link Playlist} is successfully saved:
 * 	{@link #ACTION_PLAYLIST_SAVED}
 * <br>- Any error that occurs:
 * 	{@link #ACTION_ERROR}
 * 
 * Intent actions to load, expand, save playlist and cancel current action:
 * <br>- Load playlist from local storage. If the time it was saved is older
 * 	than the maximum age specified, it will not be loaded:
 * 	{@link #ACTION_LOAD}
 * <br>- Expand previously loaded {@link Playlist}. If requested and a filename
 * 	is given, save it to local storage after expanding:
 * 	{@link #ACTION_EXPAND}
 * <br>- Save previously loaded playlist to local storage:
 * 	{@link #ACTION_SAVE}
 * <br>- Cancel whatever current action may be: 
 * 	{@link #ACTION_CANCEL}
 */
public class Audio599706_PlaylistManager extends IntentService {
	
	public static String getPreferencesName() { 
		return "com.obdenix.Audio599706.PlaylistManager."; 
	}


	/* PlaylistManager Broadcasts */
	/** Broadcast, when playlist is loaded. */
	public static final String ACTION_PLAYLIST_LOADED = 
		"com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast, when playlist could not be loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast, when playlist is expanded successfully. */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast, when playlist is saved successfully. */
	public static final String ACTION_PLAYLIST_SAVED = "com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast, when an error occurs. */
	public static final String ACTION_ERROR = "com.obdenix.Audio599706.PlaylistManager.broadcast.ERROR";
	/** Local broadcast manager instance. */
	private LocalBroadcastManager broadcaster;

	
	/* PlaylistManager Intent actions */
	/** Load playlist from filesystem. */
	public static final String ACTION_LOAD = "com.obdenix.Audio599706.PlaylistManager.action.LOAD";
	/** Expand loaded playlist. */
	public static final String ACTION_EXPAND = "com.obdenix.Audio599706.PlaylistManager.action.EXPAND";
	/** Save loaded playlist to file. */
	public static final String ACTION_SAVE = "com.obdenix.Audio599706.PlaylistManager.action.SAVE";
	/** Cancel running action. */
	public static final String ACTION_CANCEL = "com.obdenix.Audio599706.PlaylistManager.action.CANCEL";
	
	
	/* Intent extras */
	/** Extra: long milli seconds. Maximum age of file to load. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obdenix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra: boolean. True to save loaded playlist after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdenix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra: String. Filename of file to load or save. */
	public static final String EXTRA_FILENAME = "com.obdenix.PlaylistManager.extra.FILENAME";
	/**
	 * Extra: String. Playlist id, sent with load, expand and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.obdenix.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra: String. PlaylistStatus.name() of the status at the time of the broadcast.
	 */
	public static final String EXTRA_STATUS = "com.obdenix.PlaylistManager.extra.STATUS";

	
	/**
	 * Extras: int resource ids of string arrays used by expansion. Missing extras read as 0, so
	 * all four must name real string-array resources.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obdenix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdenix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.obdenix.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdenix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	
	/** Name of shared preferences to save status. */
	private static final String PREFERENCES_NAME = "com.obdenix.Audio599706.PlaylistManager";
	
	/** Playlist loaded. */
	private static Playlist loadedPlaylist = null;
	
	
	/** Status value saved in shared preferences. */
	private static final String STATUS = "STATUS";
	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Instance of {@link PlaylistFile} loading or saving playlist from or into local file. */
	private volatile PlaylistFile saveTask;
	/** Instance of {@link PlaylistExpander} to expand the playlist. */
	private volatile PlaylistExpander expandTask;
	/** Service was cancelled. */
	private volatile boolean cancelled = false;
	
	
    /**
     * A constructor is required, and must call the super 
     * IntentService(String) constructor with a name for the worker thread.
     */
    public Audio599706_PlaylistManager() {
        // IntentService runs onHandleIntent for one intent at a time on this worker thread.
        super("Audio599706_PlaylistManager");
    }
    
    
    /**
     * Convenience method for creating an intent action to load playlist from 
     * local storage. The maximum age is set to 0, so the playlist is loaded 
     * regardless of its age.
     * 
     * @param context {@link Context} from which to start service.
     * @param filename Name of file (including extension, excluding path)
     * 			to load playlist from.
     * @return {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			ACTION_LOAD, 
    			null, 
    			context, 
    			Audio599706_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// An age of 0 turns off the age check. Without this extra, onHandleIntent uses its 24-hour
    	// default.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    
	/**
	 * Loads playlist from private file. If file was older than given maximum
	 * age, it will not be loaded.
	 * <br>A maximum age of 0 or less means no limit.
	 * 
	 * @param filename {@link String}
	 * @param maxAgeMillis maximum age of the file in milliseconds
	 * @return {@link Playlist}
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		
		// The loader is kept in saveTask so onStartCommand and onDestroy can cancel it while it
		// runs.
		this.saveTask = new PlaylistFile();
		if (this.saveTask != null) {
			try {
				// The time is taken before loading, so the load time does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				this.saveTask.load(this, filename);
				// Cancel or failure returns null without changing status, so it stays LOADING.
				if (this.saveTask.isCancelled() || this.saveTask.state == PlaylistFile.FileState.FAILED) {
					return null;
				}
				
				long timeDiff = now - this.saveTask.timestamp;
					
				// A negative difference means the timestamp is in the future, and it also counts
				// as stale. Example: limit 86400000 with a file 90000000 ms old gives STALE and a
				// null result.
				if (maxAgeMillis > 0 && 
					(timeDiff < 0 || timeDiff > maxAgeMillis)) 
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(this.saveTask, this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    
	/**
	 * Reads the status other contexts last committed. Returns UNKNOWN when none is stored. valueOf
	 * throws IllegalArgumentException on a name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
											PREFERENCES_NAME, 
											Context.MODE_PRIVATE);
		if (preferences != null) {

			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

    
	/**
	 * Sets current playlist, in case it was loaded by another service.
	 * @param playlist {@link Playlist} to set.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// The playlist is held in a static field, so it is shared by every instance in the
		// process.
		Audio599706_PlaylistManager.loadedPlaylist = playlist;
	}
	

	/**
	 * Save information about expanded playlist to private file.
	 * 
	 * @param playlist {@link Playlist} to save.
	 * @param filename {@link String} Name of file (including extension, 
	 * 			excluding path) to save playlist in.
	 */
	private void savePlaylist(
				final Playlist playlist, 
			 	final String filename)
	{
		
		// With no playlist or no filename, nothing is written. The error broadcast carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		this.saveTask = new PlaylistFile(playlist);
		if (this.saveTask != null) {
			try {
				this.saveTask.state = PlaylistFile.FileState.SAVING;
				DataOutputStream fileOut = null;
				IOException exception = null;
				
				// If openFileOutput throws, fileOut stays null and only the exception is kept.
				try {
					fileOut = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(
												filename, 
												Context.MODE_PRIVATE)));
	
					this.saveTask.write(fileOut);
					this.saveTask.state = PlaylistFile.FileState.SAVED;
				} catch (IOException e) {
					exception = e;
					this.saveTask.state = 
						PlaylistFile.FileState.FAILED;
				} finally {
					// The stream is flushed and closed before a write error is rethrown, and closed
					// even when the flush fails; the first error is the one kept. The outer catch
					// then sets ERROR_SAVING.
					if (fileOut != null) {
						try {
							fileOut.flush();
						} catch (IOException e) {
							exception = (exception != null) ? exception : e;
						}
						try {
							fileOut.close();
						} catch (IOException e) {
							exception = (exception != null) ? exception : e;
						}
					}
					if (exception != null) {
						throw exception;
					}
				}
				
				// SAVED is set only after the write and close have both finished without error.
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						EXTRA_FILENAME, 
						filename);
								
				this.broadcaster.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
	

	/**
	 * Sets current status and saves it in shared preferences.
	 * @param status {@link PlaylistStatus} to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts. It is committed synchronously so readStatus
		// in any context sees it at once.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
											PREFERENCES_NAME, 
											Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_STATUS, 
				this.status.name());
						        	
		if (filename != null) {
			intent.putExtra(
					EXTRA_FILENAME, 
					filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(
					EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		
		this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Get current playlist.
	 * @return {@link Playlist}
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Determines, if playlist is currently being expanded.
	 * @return <b>true</b>, if expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines, if playlist is being loaded or expanded currently.
	 * @return <b>true</b>, if {@link Playlist} is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines, if playlist is being saved or expanded currently.
	 * @return <b>true</b>, if {@link Playlist} is saving or expanding.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || 
		   	   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast path uses this instance, so it must exist before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A file task is left alone while a save is in progress. Otherwise a pending or running
		// one is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			
			if (this.saveTask != null) {
				if (this.saveTask.state == PlaylistFile.FileState.PENDING ||
					this.saveTask.state == PlaylistFile.FileState.SAVING)
				{
					this.saveTask.state = PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if (this.expandTask != null) {
			if (this.expandTask.state == PlaylistExpander.ExpanderState.PENDING ||
				this.expandTask.state == PlaylistExpander.ExpanderState.RUNNING) 
			{
				this.expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is set first so isLoading reports true during the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours.
			final long maxAgeMillis = 
				intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel seen after loading overrides the result. Even a loaded playlist is then
			// neither stored nor broadcast.
			if (this.cancelled || 
				(this.saveTask != null && this.saveTask.isCancelled()) || 
				(this.expandTask != null && this.expandTask.isCancelled())) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart. After a cancel or
			// failure inside the load it still reads LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
		        broadcast.putExtra(
		        		EXTRA_STATUS, 
		        		this.status.name());
		        
		        broadcast.putExtra(
		        		EXTRA_FILENAME, 
		        		filename);
				
				this.broadcaster.sendBroadcast(broadcast);
				
				return;
			}
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The playlist is stored before the broadcast, so receivers calling
				// getLoadedPlaylist already see it.
				loadedPlaylist = playlist; 
				
		        broadcast.putExtra(
		        		EXTRA_FILENAME, 
		        		filename);
				
		        broadcast.putExtra(
		        		EXTRA_PLAYLIST_ID, 
		        		playlist.id);
				
				this.broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			String filename = "";
			boolean saveLoadedPlaylist = false;
			Playlist newPlaylist = null;
			// Expansion works on the playlist from an earlier load or from setLoadedPlaylist.
			Playlist playlist = loadedPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}

			String playlistId = playlist.id;
			
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 
					0);

			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 
					0);

			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 
					0);

			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 
					0);

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (playlist != null) {
					
					Resources resources = getResources();
					if (resources != null) {
						
						filename = 
							intent.getStringExtra(EXTRA_FILENAME);
						
						// A null filename also passes this check, so the save flag is read.
						// savePlaylist then rejects the name.
						if (!"".equals(filename)) {
							saveLoadedPlaylist = 
								intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
						}
						
						this.expandTask = 
							new PlaylistExpander(
									playlist.id, 
									playlist.name);
						
						if (this.expandTask != null) {
							String[] files = 
								resources.getStringArray(filesResId);
							String[] titles = 
								resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
							
							// The expander gets the source playlist's metadata, since only id and
							// name go through its constructor.
							this.expandTask.author = 
								playlist.author;

							this.expandTask.description = 
								playlist.description;

							this.expandTask.image = 
								playlist.image;
							
							this.expandTask.language = 
								playlist.language;
							
							newPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
			}
						
			// A cancel during expansion overrides the result, even if a playlist was produced.
			if (this.expandTask != null && this.expandTask.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
			
			if (newPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlaylist);
				
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist replaces the stored one before the broadcast goes out.
				loadedPlaylist = newPlaylist;
		        broadcast.putExtra(
		        		EXTRA_PLAYLIST_ID, 
		        		newPlaylist.id);
				
				this.broadcaster.sendBroadcast(broadcast);

				// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveLoadedPlaylist) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. A null playlist or filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
    
	
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
			// would only reach a queued cancel after the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.saveTask != null) {
					this.saveTask.state = 
						PlaylistFile.FileState.CANCELLED;
				}
				
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The super call still queues the intent, so onHandleIntent later receives CANCEL and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
