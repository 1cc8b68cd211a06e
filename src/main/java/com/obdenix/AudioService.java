package com.obdenix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} on a MediaPlayer. Screens bind to it for its state and
 * start it with the play, pause, stop, previous and next actions; PLAY takes the track index in
 * TRACK_INDEX. Every change is reported through LocalBroadcastManager: STATE_CHANGED (STATE, a
 * {@link State} name), POSITION_CHANGED (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE). A bundled asset plays from the
 * assets (playlist folder, then the item name), any other item from its URL. When a track ends
 * the playlist's repeat and shuffle modes pick the next one. While a track plays the service is in
 * the foreground with an ongoing notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.obdenix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obdenix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obdenix.audio.action.STOP";
    private static final String ACTION_PREV = "com.obdenix.audio.action.PREV";
    private static final String ACTION_NEXT = "com.obdenix.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.obdenix.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The created service, which the playlist manager's static calls reach. Null when none runs.
     */
    private static AudioService runningService;

    /**
     * The track an auto-play starts with.
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * The item in the player; null while stopped.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.advance(Playlist.AdvanceType.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A playlist the manager has loaded from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * A playlist the manager has expanded from the track arrays.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * The manager calls from its worker thread, so the running service takes the playlist on its
     * own thread.
     */
    private static void adopt(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A new instance of the playlist the service holds replaces it; its current index is set to
     * the item in the player when it holds that item, and it takes the service's state. Any other
     * playlist is ignored.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist.sameAs(newPlaylist)) {
            int index = newPlaylist.items != null ? newPlaylist.items.indexOf(currentItem) : -1;
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playState = state;
            playlist = newPlaylist;
            if (autoPlay && state == State.Stopped) {
                play(startIndex);
            }
        }
    }

    /**
     * Resumes the item in the player when it is paused on that same item; otherwise starts the
     * track at index from the beginning. An index that is not in the playlist starts the track
     * after the current one in play order (the first when there is no current track); when there
     * is none, nothing plays.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.advance(Playlist.AdvanceType.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state == State.Paused && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcaster.sendBroadcast(new Intent("com.obdenix.broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * The current item could not be played: the player is dropped, the state goes to Stopped and
     * ERROR carries a message naming the item.
     */
    private void fail() {
        String title = getTitle();
        stop();
        Intent intent = new Intent("com.obdenix.broadcast.ERROR");
        intent.putExtra("com.obdenix.extra.ERROR_MESSAGE", getString(R.string.audio_player_error, title));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist's playState follows, STATE_CHANGED is sent, and the service is in the
     * foreground with its notification exactly while playing.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playState = newState;
        }
        Intent intent = new Intent("com.obdenix.broadcast.STATE_CHANGED");
        intent.putExtra("com.obdenix.extra.STATE", newState.name());
        broadcaster.sendBroadcast(intent);
        if (newState == State.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Ongoing, titled with the track; a tap opens Audio599706 with fromNotification set, so the
     * screen does not auto-play.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio599706.class);
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
        Intent intent = new Intent("com.obdenix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.obdenix.extra.NOW_PLAYING_TEXT", getTitle());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The same track again with ONE_TRACK, otherwise the next track by the repeat and shuffle
     * modes; none after the last stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = -1;
        if (playlist != null) {
            index = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                    ? playlist.getCurrentIndex() : playlist.advance(Playlist.AdvanceType.MANUAL);
        }
        if (index != -1) {
            // Not paused, so even the same track starts again from the beginning.
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * Preparing or playing a track.
     */
    public boolean isActive() {
        return state == State.Preparing || state == State.Playing;
    }

    /**
     * Preparing, playing or paused on a live stream.
     */
    public boolean isStreamingNow() {
        return currentItem != null && currentItem.type.isLive();
    }

    /**
     * A prepared track is in the player, playing or paused.
     */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The current item's title, its URL when it has no title, "no track" without an item.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * Moves the prepared track to ms and sends POSITION_CHANGED.
     */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent("com.obdenix.broadcast.POSITION_CHANGED");
            intent.putExtra("com.obdenix.extra.SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * When set, a new instance of the held playlist from the manager starts playing at startIndex
     * if nothing plays.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
