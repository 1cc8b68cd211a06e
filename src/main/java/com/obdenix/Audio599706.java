package com.obdenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons and as both PlaylistAdapter listeners, so taps
 * on list rows and requests for their context menus come back to this activity.
 */
public class Audio599706 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * State for the track-info dialog. showingTrackInfo tells onPrepareDialog to fill the dialog
     * view. It is saved in onSaveInstanceState together with the text fields below, so a dialog
     * re-created after rotation shows the same values and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose details are being fetched and pendingTask is the fetch that is
     * running. Both are cleared when a result arrives or the progress dialog is cancelled;
     * pendingItem is also saved so a fetch in progress can be resumed after recreation.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * A live item whose URL equals this value skips the status fetch in onPrepareDialog (see
     * isNewUrl). The field is volatile, so a write made on any thread is visible to the read on
     * the UI thread, and it is saved and restored under the LAST_BAD_HTML key.
     */
    volatile String lastBadUrl;

    private static boolean defaultFlag = true;

    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Reads the repeat mode from shared preferences and defaults to OFF when nothing is stored, so
     * the stored value wins over any playlist. Example: a stored "ONE_TRACK" gives ONE_TRACK.
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // valueOf never returns null, so this fallback (activity playlist, then service, then OFF)
        // runs only when getPreferences returned null.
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
    /**
     * Same lookup order as getRepeatMode: the stored "PLAYLIST_MODE" name comes first, with
     * SEQUENTIAL when nothing is stored. The activity playlist, the service and the SEQUENTIAL
     * literal are used only when there are no preferences.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode;
        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.mode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Tints the shuffle button to show the mode. SEQUENTIAL sets the plain shuffle icon in
     * iconTint; SHUFFLE keeps the current drawable and switches to accentTint. The switch throws
     * on a null mode, which getShuffleMode never returns.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the activity's playlist, the playlist loaded
     * in the service, the indicator and preferences, then shows the toast. Choosing SHUFFLE
     * reshuffles each time, even when shuffle was already on.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
        if (playlist != null) {
            // Save the shuffle mode to the playlist.
            playlist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // This will reshuffle the list.
                playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Save the mode to the playlist that has been loaded into the service.
            servicePlaylist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service playlist takes the activity's shuffle order only when the sizes
                // agree, so both walk the tracks in the same order. Example: an order of 10
                // against 10 service items is copied, but against 12 items the service reshuffles
                // on its own.
                boolean sameOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // A new list is made, so later reshuffles of one playlist do not
                            // reorder the other.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            sameOrder = true;
                        }
                    }
                }
                if (!sameOrder) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Persisted so that getShuffleMode, which reads preferences first, returns this mode from
        // now on. commit() writes synchronously on the calling thread.
        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes a message.
        if (toastText != null) {
            if (!toastText.isEmpty()) {
                showToast(toastText);
            }
        }
    }

    /**
     * Sets the repeat icon and tint for the mode. OFF shows the plain repeat icon in iconTint,
     * ONE_TRACK shows the repeat-one icon in accentTint, and ALL_TRACKS shows the plain icon with
     * accentTint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(
                            primaryColor
                    );
                    color = accentTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service, to the activity's playlist, to the indicator and to
     * preferences, in that order, then shows the optional toast. Unlike shuffle, there is no order
     * to keep in step, so the service is simply told the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // Save the mode to the playlist that has been loaded into the service.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // Save the repeat mode to the current playlist.
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (!toastText.isEmpty()) {
                showToast(toastText);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions. Both outcomes are
     * accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdenix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.obdenix.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * These receiver fields double as "registered" flags: onStart creates and registers each only
     * while it is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. For LOADED and EXPANDED, the decision to hand
         * the playlist to the service is made before `playlist` is replaced, because sameAs must
         * compare the service's playlist with the previous one. The service gets the new playlist
         * only if it had none or was holding this same playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusString;
            String action = intent.getAction();
            if ("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Success in loading.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        updateService = true;
                    } else if (servicePlaylist.sameAs(playlist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager passes the finished playlist through its static slot rather than in
                // the broadcast.
                Playlist loadedPlaylist = Audio599706_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held, so the screen keeps
                    // the user's current shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // Written straight back so the saved file carries the modes that were just
                    // applied.
                    savePlaylist();
                    // updateService can be true only when audioService was non-null, so this call
                    // has a service to act on.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        // If the service is paused on this playlist, the paused blink of the
                        // current time resumes after the reload.
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded, so expand the playlist and save it.
                expandPlaylist();
            }
            else if ("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, but with no savePlaylist call, since the expand
                // request already carries SAVE_AFTER_EXPANDING. It then stops the refresh spinner
                // that expandPlaylist started.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        updateService = true;
                    } else if (servicePlaylist.sameAs(playlist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599706_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAnimation();
            }
            else if ("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Success in saving.
            }
            else if ("com.obdenix.Audio599706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other text. Only an expanding error changes the screen, by stopping the spinner;
                // load and save errors are ignored.
                statusString = intent.getStringExtra("com.obdenix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles cache entries with files on storage for each item in the
     * activity's playlist. A pinned entry whose file is gone is marked not downloaded. An unpinned
     * DOWNLOADED entry is confirmed, or reset to NONE if its file is missing. When the audio
     * service is bound, queued entries may start downloading and the playing status is moved to
     * the service's current item. The task returns whether anything changed, and `activity` must
     * be set before execute, as startCacheSync does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio599706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean updated = false;

            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Read-only media counts as available, because only the existence of each file is
                // checked.
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable = false;
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageAvailable = true;
                }
                boolean autoDownload = StorageUtil.isAutoDownload();
                if (activity.audioService != null) {
                    // Playlist and cache may be out of sync or even not yet
                    // ready since the cache might not even be loaded yet.
                    AudioItem current;
                    // Statuses are taken from the service only when it holds this same playlist;
                    // otherwise AudioItem.placeholder() is compared instead of the service's
                    // current item.
                    boolean sameAsService = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    if (sameAsService) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.placeholder();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a pass replaced by
                    // startCacheSync or cancelled in onStop stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean playingItem;
                            if (current != null && item.url != null && current.url != null) {
                                // URLs are compared after normalizeUrl and without regard to case,
                                // so two spellings that differ only in letter case count as the
                                // playing item.
                                playingItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(current.url));
                            } else {
                                playingItem = false;
                            }
                            // Only URLs already stored in the cache are reconciled here. The
                            // status update for the playing item further down runs whether or not
                            // the URL is stored.
                            if (activity.audioCacheService.isStored(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is only demoted when its file is missing; it is
                                // not re-confirmed when the file is present.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        // The local file is no longer available.
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // The status read earlier decides the next step. With
                                // auto-download on, a QUEUED entry starts downloading if it is
                                // playable and not live. Otherwise a PLAYING or STREAMING entry
                                // that is not the service's current item of this playlist is set
                                // to STOPPED.
                                CacheItem.CacheStatus stateToValidate = cacheItem.status;
                                if (autoDownload && stateToValidate == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isPlayable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((stateToValidate == CacheItem.CacheStatus.PLAYING ||
                                        stateToValidate == CacheItem.CacheStatus.STREAMING) &&
                                        (!sameAsService || !playingItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreamingNow, and PAUSED while paused.
                            // Other states leave the status as it is.
                            if (sameAsService && playingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreamingNow()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Playlist and cache may be out of sync or even not yet
                    // ready since the cache might not even be loaded yet.
                    int count = activity.playlist.size();
                    // With no audio service, only the file checks run. The `continue` statements
                    // skip entries that need no change, so `updated` is set only when a write
                    // happens.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isStored(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    // The local file is no longer available.
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * At most one sync pass is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and clears the field.
     */
    private PlaylistCacheSyncTask playlistSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Set when the cache service connects. Until then it is null, and menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            if (service.cache != null) {
                if (!"audio_cache.dat".equals(service.currentFilename)) {
                    if ((service.currentFilename != null) &&
                            ((service.currentFilename.length() > 0))) {
                        AudioCacheService.saveCache(service.currentFilename, service.cache);
                        service.requestSave(service.currentFilename);
                        service.switchCache("audio_cache.dat", false);
                    } else {
                        service.switchCache("audio_cache.dat", true);
                    }
                }
            } else {
                service.switchCache("audio_cache.dat", false);
            }
            if ((AudioCacheService.wasNotFound(service, "Audio599706_cache.dat")) ||
                    ("Audio599706_cache.dat".equals(service.currentFilename))) {
                // Nothing to load.
            } else {
                Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                loadIntent.putExtra("com.obdenix.extra.FILENAME", "Audio599706_cache.dat");
                loadIntent.putExtra("com.obdenix.extra.MERGE_AND_DELETE", true);
                service.startService(loadIntent);
            }
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    private AudioCacheApi pendingCacheTask;
    /**
     * Position of this activity's class in R.array.activity_000_classes, or -1 when not found. It
     * is filled once in onCreate and used for the share-text fallback title.
     */
    int currentActivityIndex = -1;
    /**
     * Carry the pending context-menu group and track position across the permission dialog, the
     * system settings screen and the permission result callback. -1 means nothing is pending, and
     * every exit path of that flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until it is built or loaded. It is replaced when the manager reports a playlist, and by
     * the service's own instance when both are sameAs, so the two then share one object.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The spinner state asked for while the refresh menu item may not exist yet.
     * onCreateOptionsMenu calls showRefreshAnimation again when this is set, and it is saved
     * across recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 for none;
     * autoPlayPending is set on a fresh launch not started from a notification. showPlaylist or
     * the service connection consumes them, so autoplay happens at most once per launch.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation, and other code compares it with the no_track string to decide whether a
     * service title may replace it.
     */
    private String statusText;
    /**
     * One Toast is reused, so messages shown in quick succession replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyThemeColors; the literal starting value is used only until
     * then.
     */
    private int accentTint = -536870913;
    private int iconTint = -536870913;

    private int toolbarColor;

    /**
     * serviceBinding is set when a bind is requested, so onStart does not bind twice. onStop
     * clears both flags, but only after a connection was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the entries that onItemContextMenu adds and the actions that
     * onContextItemSelected performs; nothing shown here changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * needsRefresh keeps the refresh item in the options menu. playlistExpandable means the
     * playlist comes from the manager service, which drives the reload in onRestart and the save
     * in onStop.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private boolean retainingInstance;

    private int displayRotation = -1;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. LAST_BAD_HTML stores lastBadUrl.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String REFRESH_STATE = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";

    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible, so two ticks
            // make one blink. stopTitleBlink forces the view visible again so the time is not left
            // hidden.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        // Use the instance already loaded in the service.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes priority over the default first track,
                // and both markers are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", followed by a space and the URL when hasUrl() is true.
     * Without a title, only the URL is used, and a null item gives an empty name. The result is
     * always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String displayableName = "";

        // Emit whatever name of the track is available, and alongside it
        // the stream URL if available.
        if (currentItem != null) {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtistInfo = ( (artist != null) && (artist.length() > 0) );
                final boolean haveAlbumInfo = ( (album != null) && (album.length() > 0) );
                final boolean haveYearInfo = ( (year != null) && (year.length() > 0) );
                if (haveArtistInfo || haveAlbumInfo || haveYearInfo) {
                    title += " (";
                    if (haveArtistInfo) {
                        title += artist;
                        if (haveAlbumInfo) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYearInfo) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (haveAlbumInfo) {
                            title += album;
                            if (haveYearInfo) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (haveYearInfo) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                displayableName = title;
                if (currentItem.hasUrl()) {
                    if (displayableName.length() > 0) {
                        displayableName += " ";
                    }
                    displayableName += currentItem.url;
                }
            } else {
                String url = currentItem.url;
                if ((url != null) && (url.length() > 0)) {
                    displayableName = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, displayableName);
    }
    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is already granted, the
     * ringtone type is set at once. If the system wants a rationale, a confirm dialog comes first;
     * otherwise the system request is sent directly. The menu group id is used as the request
     * code, so onRequestPermissionsResult can switch on RINGTONE_MENU and the others.
     */
    private void requestStoragePermission(int type, int position) {
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = type;
        pendingTrackIndex = position;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean needExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (needExplanation) {
                final String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system permission request; Cancel, any
                                // other button and dismissal clear the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio599706.this,
                                                new String[]{permission},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(prompt, okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    type);
            return;
        }
        // Permission has already been granted.
        switch (type) {
            case RINGTONE_MENU:
                setRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU:
                setRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU:
                setRingtoneType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so after
     * confirmation the user is sent to the system screen for this package. The result returns to
     * onActivityResult under PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS, which then continues with
     * the storage step. Setting a ringtone therefore needs write-settings first and storage
     * second.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obdenix"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The OK and Cancel buttons share okListener, which tells them apart by `which`. The back
        // key or a tap outside the dialog goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        // The cancel button reports through the same listener.
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long allowedAgeMillisecs) {
        Intent intent = new Intent(
                "com.obdenix.Audio599706.PlaylistManager.action.LOAD", null, this, Audio599706_PlaylistManager.class);
        intent.putExtra("com.obdenix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obdenix.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMillisecs);
        startService(intent);
    }
    /**
     * Fills the dialog fields for a live item. With non-empty metadata, a non-empty stream title
     * is added under the item title after a blank line, and a status block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared so values
     * from an earlier dialog do not show.
     */
    private void prepareTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero `online` value selects the online string; zero selects the offline
            // string.
            shoutcastInfo = getString(metadata.online != 0 ? (R.string.metadata_status_online) : (R.string.metadata_status_offline))
                    + newline;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the pending fetch first, so the progress dialog's cancel listener no longer
        // cancels a finished task. The dialog work is posted to uiHandler so it runs on the UI
        // thread whichever thread calls this method.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    prepareTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // Show the track info dialog only after the values above are set
                    // so onPrepareDialog() has the initial values to show.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Brings the playlist loaded in the service in line with the given one and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist, the activity's current playlist is compared
        // with it field by field. If they differ and the service's playlist is not sameAs
        // newPlaylist, the method returns and the service keeps what it is playing. If they differ
        // but are sameAs, newPlaylist's current index is moved to the service's current item. Play
        // state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.noteUpdate();
                Playlist current = playlist;
                boolean same = true;
                // The same instance always counts as matching, which avoids the field-by-field
                // comparison.
                if (current != servicePlaylist) {
                    // A missing activity playlist counts as different.
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.mode, current.mode)
                                || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    found: {
                        // The service's own index is kept when it is valid and its item matches
                        // the service's current item. Otherwise the current item is looked for in
                        // newPlaylist, first with equals and then by URL ignoring case. Example:
                        // the current item X sits at index 5 of newPlaylist, so index becomes 5.
                        if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                search: {
                                    if (newPlaylist.items != null) {
                                        int size = newPlaylist.items.size();
                                        // `break search` leaves index at the match. Finishing the
                                        // loop falls through to index = -1 and the URL fallback.
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break search;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching the URL.
                                    String url = currentItem.url;
                                    if (newPlaylist.items != null && url != null) {
                                        int size = newPlaylist.items.size();
                                        // `break found` keeps the matching index and skips both -1
                                        // assignments.
                                        for (index = 0; index < size; index++) {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a failed search leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static final String PLAYLIST_FILENAME = "Audio599706_playlist.json";

    /**
     * The flag is set first so that, if the menu item does not exist yet, onCreateOptionsMenu will
     * call this method again. Once a ProgressBar replaces the item's action view, the flag is
     * cleared.
     */
    private void showRefreshAnimation() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            refreshSpinning = false;
        }
    }
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }
    /**
     * Writes to the activity's own preference file (Activity.getPreferences(int)), not to the
     * shared one returned by the private getPreferences(). Nothing is saved when the layout
     * manager is missing.
     */
    private void savePlaylistState() {
        // Store certain details from the playlist in persistent storage.
        if (layoutManager != null) {
            // Remember the index of the top item in the list, not the selected
            // (highlighted) item.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no item is fully visible, for example in an empty list,
            // so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The play state and current index go with the scroll position so that all
                        // three are written in a single commit.
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * The fixed file name makes the shuffle and repeat modes independent of this activity's own
     * preference file, unlike the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.obdenix.AudioActivity", MODE_PRIVATE);
    }
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private boolean isPlaybackActive() {
        // Whether the playlist of this activity is the one loaded in the service.
        return ((audioService != null) && (playlist != null) &&
                (playlist.sameAs(audioService.getPlaylist())));
    }
    /**
     * Before API 23 (M) there is no runtime check for writing settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false, which
     * blocks the ringtone entry and action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Resolves the cache-relative path through the bound cache service, so the check is false
     * while that service is not connected or the path is empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }
    private void updatePlayControls(boolean playing) {
        // Pause is shown only when the service is playing this activity's playlist; in every other
        // case Play is shown. The buttons are looked up lazily because the controls are inflated
        // from a ViewStub.
        boolean showPause = playing && isPlaybackActive();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * A color of -1 means none was given: the accent is derived from the toolbar theme's control
     * color, or keeps its old value if there is no theme. iconTint is the theme's inactive variant
     * of the accent. onCreate passes -1; onToolbarSwatchReady passes the color it received.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
                accentTint = color;
            }
        } else {
            accentTint = color;
        }
        iconTint = accentTint;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), accentTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentTint);
        }
        // A shuffle or repeat mode that is on keeps the accent when the tints change.
        updateModeIndicators();
    }
    /**
     * Checks in order, with a toast at each failure: external storage mounted, a playlist, an item
     * at a valid position, not a live stream, and, for a ringtone, telephony. Then
     * SetRingtoneService is started with the item, the playlist folder and the type; its result
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtoneType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obdenix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obdenix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obdenix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    /**
     * Throws for any type other than the three RingtoneManager types; setRingtoneType is only
     * called with those.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }
    /**
     * Marks the track as current, reads the item through the adapter's playlist, hands the
     * playlist to the service and starts its play action with TRACK_INDEX. Nothing happens when
     * the service is null or no item exists at the index. titleView is cleared so the next
     * setTrackTitle looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Mark the clicked item as the current track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                playItem = adapter.playlist.getItem(index);
            }
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.obdenix.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // When not yet bound, the play intent is reused for binding and the UI refresh is left
            // to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }
    private void expandPlaylist() {
        // Puts an empty playlist shell with this id, the stored modes and the owner class into the
        // manager's static slot, then asks the manager to fill it from the four resource arrays
        // and save it. The spinner keeps turning until PLAYLIST_EXPANDED or ERROR_EXPANDING
        // arrives. The application context is used for the intent.
        Intent intent = new Intent(
                "com.obdenix.Audio599706.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio599706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio599706/playlist_1040436_869516_599706";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio599706_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.obdenix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599706_track_files);
        intent.putExtra("com.obdenix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599706_track_titles);
        intent.putExtra("com.obdenix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599706_track_descriptions);
        intent.putExtra("com.obdenix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599706_track_types);
        intent.putExtra("com.obdenix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obdenix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }
    private void startTitleBlink() {
        // The running flag stops a second start from posting the tick twice. The first tick comes
        // after intervalMillis, so the time stays visible briefly before it begins to blink.
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }
    /**
     * Removes the pending tick and forces the time visible. This happens only while the
     * current-time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                TitleBlinker blinker = titleBlinker;
                blinker.handler.removeCallbacks(blinker.task);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is not found, so saved state and the no_track
        // comparisons still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void updatePlayerUi() {
        // Always looks up the seek bar again, because onStop clears it. With the service playing
        // this playlist, it fills in duration, position and times, takes the service title only
        // when no title or no_track is showing, and schedules progressRunnable while playing.
        // Otherwise it resets everything to the no_track state. Nothing happens if the seek bar
        // view is absent.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    // -1 means the service has no position yet, so the bar goes to 0 and the time
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks the service only for user drags and only when this playlist
                // is active. Programmatic setProgress calls arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }
            // Idle state: the seek bar is disabled, the times are zeroed, the no_track title is
            // shown and the blink is stopped. The list is redrawn so no row stays marked as
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private void showPlaylist() {
        // Returns early if called before onCreate has set the RecyclerView. The first call creates
        // the adapter and later calls only swap its playlist; the scroll position saved by
        // savePlaylistState is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only when the service reports isActive, or when it is paused on a
        // different playlist, so a pause on this same playlist is not overridden. autoPlayTrack is
        // cleared either way, and autoPlayPending is cleared unless it was already false.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    private void savePlaylist() {
        // The playlist goes to the manager through its static slot rather than in the intent. The
        // reply arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent(
                "com.obdenix.Audio599706.PlaylistManager.action.SAVE", null, this, Audio599706_PlaylistManager.class);
        intent.putExtra("com.obdenix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio599706_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Registered with LocalBroadcastManager in onStart. Once the cache service has loaded its
     * file, a new sync pass replaces a running one, which may have seen the empty map.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }
    /**
     * Starts a new cache sync pass in place of a running one.
     */
    private void startCacheSync() {
        if (playlistSyncTask != null) {
            // Cancelling lets the old pass stop at its next isCancelled check and skip its
            // onPostExecute, so only the newest pass updates the list.
            playlistSyncTask.cancel(true);
        }
        playlistSyncTask = new PlaylistCacheSyncTask();
        // Must be set before execute because doInBackground reads the activity's playlist and
        // services through it.
        playlistSyncTask.activity = this;
        playlistSyncTask.execute();
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so events
         * for another playlist do not change this screen. STATE_CHANGED moves the controls to
         * match the new state, and the position, title and error actions update the seek bar and
         * title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.obdenix.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceState = intent.getStringExtra("com.obdenix.extra.STATE");
                // The state extra must name an AudioService.State constant; valueOf throws on a
                // null or unknown name.
                AudioService.State state = AudioService.State.valueOf(audioServiceState);
                switch (state) {
                    // While preparing, the service title and the Pause button are shown and
                    // progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears progress and times and blanks the title, unless the title
                    // already shows no_track.
                    case Stopped:
                        resetProgress();
                        setTotalTime("0:00");
                        updatePlayControls(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh also reschedules the once-a-second progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the whole list so that the row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obdenix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obdenix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty or missing text becomes no_track. A non-empty text is blanked while
            // stopped, so a stopped player keeps an empty title unless no_track is showing.
            if ("com.obdenix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.obdenix.extra.NOW_PLAYING_TEXT");
                if (newStatusText != null && newStatusText.length() != 0) {
                    // Keep the title blank while stopped.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                } else {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitle(newStatusText);
                return;
            }
            if ("com.obdenix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obdenix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Wait another second to update.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track position as its item id, which is
     * how onContextItemSelected gets the position back. Track info is offered only when the item
     * exists, and the ringtone entry only with telephony. An invalid position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599706_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen does not report a grant in its result, so canWriteSettings is checked
     * again. If it now passes and a request is still pending, the flow continues with the storage
     * step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Permission was not granted.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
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
     * Play hands the playlist to the service and starts playback at the playlist's current index,
     * or 0 without a playlist. Prev and Next go to the service when it holds this playlist;
     * otherwise they only move the highlighted track of the local playlist, without playing
     * anything. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.obdenix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obdenix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the highlighted item.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        // Update the highlighted item.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // True when shuffle is currently off, meaning this click turns it on.
                final boolean nowShuffleOn = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL);
                if (nowShuffleOn) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat modes: off, repeat track, repeat playlist.
                switch (currentRepeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    /**
     * The item id is the track position and the group id is the action. An id of -1 or an unknown
     * group goes to the superclass. Every handled group returns true, even when it took no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int position = id;
            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch for pendingItem.
                case TRACK_INFO_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Write-settings is checked before storage, so the ringtone flow may pass through
                // the settings screen and then the storage permission request.
                case RINGTONE_MENU:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_MENU, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU, position);
                        }
                    }
                    break;
                case NOTIFICATION_MENU:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_MENU, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU, position);
                        }
                    }
                    break;
                case ALARM_MENU:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_MENU, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU, position);
                        }
                    }
                    break;
                // Uses describeNowPlaying for the selected item, with the activity title wrapped
                // in listening_to as a fallback for empty text.
                case SHARE_MENU:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String extraText = describeNowPlaying(selectedItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to,
                                            ActivityNames.getTitle(this, currentActivityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService with the track index, playlist id, manager
                // preference name, title and a PendingIntent that reloads the playlist, then wraps
                // it in a PendingIntent for the cache service to fire after the download. Two
                // separate IdGenerator request codes keep the two PendingIntents from being
                // matched to each other or to earlier ones.
                case DOWNLOAD_AND_PLAY_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isPlayable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist requestPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.obdenix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obdenix.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obdenix.extra.PLAYER_TYPE", 0);
                            if (requestPlaylist != null) {
                                playIntent.putExtra("com.obdenix.extra.PLAYLIST_ID", requestPlaylist.id);
                            }
                            playIntent.putExtra("com.obdenix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio599706_PlaylistManager.getPreferencesName());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.obdenix.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio599706_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.obdenix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playServiceIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playServiceIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            // Download the item and play it once it is available.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url,
                                        false, true, playServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obdenix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.obdenix.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.obdenix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obdenix.extra.AUTOPLAY_INTENT", playServiceIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download path as above, without autoplay and with no PendingIntent.
                case DOWNLOAD_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isPlayable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.obdenix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.obdenix.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.obdenix.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU:
                    // Ask the downloader to cancel a queued or running download.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String url = audioItem.url;
                            // Only QUEUED or DOWNLOADING entries get a cancel request. The request
                            // carries the URL, the current time and the active cache file name.
                            if (service.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheStatus status = service.cache.getStatus(url);
                                if ((status == CacheItem.CacheStatus.QUEUED) ||
                                        (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.obdenix.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.obdenix.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.obdenix.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.obdenix.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case PLAY_MENU:
                    // Fall through
                case PLAY_LOCALLY_MENU:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service holds this playlist and
                // playlist.matchesIndex(position) holds; otherwise the selection does nothing.
                case PAUSE_LOCALLY_MENU:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.sameAs(audioService.getPlaylist()) &&
                                    playlist.matchesIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_LOCALLY_MENU:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.sameAs(audioService.getPlaylist()) &&
                                    playlist.matchesIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the playing track of this playlist, playback seeks to 0 and the stored
                // position is reset. For any other track, only the cached playback position is
                // reset to 0, which needs the cache service. The list is redrawn only when one of
                // these happened.
                case RESTART_LOCALLY_MENU:
                    if ((audioService != null) && (playlist != null)) {
                        boolean restarted = false;
                        if ((playlist.sameAs(audioService.getPlaylist()) &&
                                playlist.matchesIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUrl(position), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_ITEM_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.obdenix.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.obdenix.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Context-menu group ids. RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU are also the
     * permission request codes, so all of them must stay distinct.
     */
    private static final int TRACK_INFO_MENU = 6;
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int PLAY_LOCALLY_MENU = 15;
    private static final int PAUSE_LOCALLY_MENU = 16;
    private static final int STOP_LOCALLY_MENU = 17;
    private static final int RESTART_LOCALLY_MENU = 18;
    private static final int DELETE_CACHED_ITEM_MENU = 19;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Sets up the controls and list, restores the dialog and refresh state, reads the autoplay
     * extras, then gets a playlist. If the manager is idle, an expandable playlist is requested
     * from it and any other playlist is built from resources and shown at once. If the manager is
     * busy, the code only waits for its broadcasts. Theme tints are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599706_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // Make sure not to retain the old ID of the ViewStub.
            View controlsView = stub.inflate();
            if (controlsView == null) {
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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView, because later code uses it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance slightly by removing size checks later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in the activity list by full name. Example: an entry "Audio599706" with
        // the prefix "com.obdenix." equals getClass().getName(), so its position i becomes the
        // index.
        if (currentActivityIndex == -1) {
            // Find the position of this activity among the app's activities.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            currentActivityIndex = index;
        }
        boolean needResume = false;
        // After recreation, a dialog that was open or a fetch that was in progress sets
        // needResume, which changes the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needResume = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needResume = (pendingItem != null) || needResume;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
                    0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_STATE);
            needsRefresh = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification plays the first track
        // automatically; rotation and notification launches do not.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        if (!Audio599706_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // When a track-info dialog is open or being restored, 0 is passed instead.
                needsRefresh = true;
                // Reload the saved playlist only if it is less than a day old.
                loadPlaylist(!showingTrackInfo && !needResume ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The playlist is not expandable, so it is built from the resources here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio599706/playlist_1040436_869516_599706";
                expander.sourceType = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                expander.setItems(resources.getStringArray(R.array.Audio599706_track_files),
                        resources.getStringArray(R.array.Audio599706_track_titles),
                        resources.getStringArray(R.array.Audio599706_track_descriptions),
                        resources.getStringArray(R.array.Audio599706_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // Built synchronously, so the list shows at once. The hand-off to the service
                // waits for onServiceConnected.
                playlist = expander.build();

                showPlaylist();
            }
        } else {
            // A load or expand is already under way, so no new request is sent. The flags are set
            // only on a fresh launch, and the result arrives through the receiver that onStart
            // registers.
            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this);
                playlistExpandable = needsRefresh;
            }
            if (Audio599706_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }
    /**
     * Managed dialogs are created once per id and cached until removeDialog. The progress dialog's
     * cancel stops the pending fetch and removes it so the next request builds a new one. Both
     * exits of the track-info dialog clear showingTrackInfo so it is not reopened after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                final DialogInterface.OnCancelListener cancelDialogListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, okListener).
                        setOnCancelListener(cancelDialogListener).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when visible. The refresh item stays only when
     * needsRefresh is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(
                    R.id.refresh);
            if (refreshSpinning) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(
                    R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.show(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding is done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Refresh saves the scroll state and then expands the playlist again. The repeat items need a
     * playlist and are otherwise passed to the superclass. The shuffle items apply the mode but
     * report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text comes from the service's current track when it has one, with its URL
            // added; otherwise from the activity's current item; and otherwise from the activity
            // title.
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String serviceTitle = audioService.getTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeNowPlaying(playlist.getCurrentItem());
                }
                final String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, ActivityNames.getTitle(this, currentActivityIndex))
                        : trackTitle;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Saves the list position and play state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * For DIALOG_TRACK_INFO, fills each section and hides its heading, divider and text when the
     * value is empty. For DIALOG_GETTING_TRACK_INFO, starts the fetch for pendingItem and stores
     * it in pendingTask so the progress dialog can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo &&
                        (trackInfoView != null)) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String titleText =
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, status and description sections all follow the same
                    // rule: heading, divider and text are shown together only when the value is
                    // non-empty, and all three are hidden otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting delays the scroll until the view has been laid out, when the
                            // restored offset can take effect.
                            if (scrollView != null) {
                                // Restore the scroll position saved before rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live items fetch stream status unless their URL equals lastBadUrl, in which
                    // case BasicTrackInfoShower is posted without fetching.
                    if (item.type.isLive()) {
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            // Fetch the stream status page for the live stream.
                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamInfoCallback(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            uiHandler.post(new BasicTrackInfoShower(this, item));
                        }
                    } else {
                        pendingItem = item;
                        final MetadataTask.Listener listener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataRetrieved(final String title, final String artist,
                                                                    final String album, final String year) {
                                        pendingTask = null;
                                        pendingItem = null;
                                        // When every value comes back null, a failure toast is
                                        // posted; otherwise the dialog fields are filled on the UI
                                        // thread.
                                        if ((title == null) && (artist == null) && (album == null) && (year == null)) {
                                            // Nothing could be read: the progress dialog closes with a toast.
                                            uiHandler.post(new TrackInfoFailureToast(Audio599706.this));
                                        } else if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    // An empty fetched title falls back to the playlist
                                                    // item's title.
                                                    trackInfoTitle = (title != null && title.length() > 0)
                                                            ? title : item.title;
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Asset paths are joined with the playlist folder. Example: folder "audio"
                        // and url "a.mp3" open "audio/a.mp3", while an empty or null folder opens
                        // "a.mp3". If openFd fails, the fetch is abandoned with a failure toast.
                        if (item.isAsset()) {
                            // Read the tags from the bundled asset.
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetName = item.url;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioEx) {
                                ioEx.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                uiHandler.post(new TrackInfoFailureToast(this));
                            }
                        } else {
                            HttpMetadataTask webTask = new HttpMetadataTask(listener);
                            pendingTask = webTask;
                            webTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
    /**
     * Checks the submenu item that matches the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                MenuItem modeItem;
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem modeItem;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The request code is the menu group set by requestStoragePermission. Only the first result is
     * read because a single permission was requested. The pending values are cleared for every
     * request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Only for an expandable playlist, the manager's saved status decides what happens: EXPANDED
     * expands again, SAVED reloads the file if it is at most a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistState =
                    Audio599706_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The scroll offset is read only while the dialog is open. Otherwise the key is not written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo &&
                (trackInfoView != null)) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the scroll position in case the dialog is open and the
                // device is rotated.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_STATE, refreshSpinning);
        outState.putBoolean(REFRESH_NEEDED, needsRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    /**
     * The audio service is bound only when no bind is already in progress. The cache service is
     * bound on every start because onStop always unbinds it. The four receivers are registered,
     * and the controls are refreshed from current state before any connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action carries player type 0, and BIND_AUTO_CREATE creates the service if
            // it is not already running.
            Intent serviceIntent = new Intent("com.obdenix.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.obdenix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.obdenix.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the receivers that update the UI while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.obdenix.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obdenix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obdenix.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obdenix.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obdenix.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter(
                    "com.obdenix.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.obdenix.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    ringtoneServiceFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter(
                    "com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.obdenix.Audio599706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.obdenix.Audio599706.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(
                    playlistReceiver,
                    playlistServiceFilter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.obdenix.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
        }

        updatePlayerUi();
    }
    /**
     * True for a URL that differs from lastBadUrl; null is never new.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }
    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync pass, unbinds both
     * services and unregisters the receivers. The cached view references are dropped so the
     * lookups are done again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio599706_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache, connected or not yet.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the receivers that update the UI.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Detach UI elements.
        titleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }
    /**
     * A background of -1 leaves the controls' background unchanged. The control color goes to
     * applyThemeColors, where -1 means the tint is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(
                        toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
