/*
 * Drives the Audio599706 screen and AudioService together through AppHost, checking playback
 * state, control visibility, time text, play modes and the notification. Every source is
 * registered with the shadow player as 5000 ms long, and time moves only when play idles the main
 * looper. Times such as "0:02" therefore follow directly from the milliseconds idled. The tap,
 * click, play and open helpers each end by letting the host run started services, so what the
 * screen sent has reached the service before a test asserts. tearDown destroys the screen and the
 * service, so no player or receiver carries into the next test.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * Playing the playlist from Audio599706 with AudioService, hosted by AppHost. To the shadow player every
 * bundled tone, the radio entry and its stream are 5-second sources.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The fixed port has to match the server that the live radio test binds, because the data
     * sources are registered under these exact strings.
     */
    private static final String RADIO = "http://localhost:47631/radio.pls";
    private static final String STREAM = "http://localhost:47631/stream";

    private AppHost host;
    private ActivityController<Audio599706> controller;
    private Audio599706 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // The radio entry as the shipped arrays give it, and as expansion gives it when a server runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The stream that the radio entry expands to is also a 5-second source, so it plays just
        // like a tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Every asset file descriptor is named "asset", so the single 5000 ms media info below
        // covers all bundled tones.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.offerBindings();
        // The bindings are offered before the service is taken, so the screen binds to this same
        // instance.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // As when the process ends: no screen keeps its receivers and no player runs into the next test.
        if (controller != null) {
            // controller is null only if a test never built the screen.
            controller.pause().stop().destroy();
        }
        service.onDestroy();
    }

    /**
     * A null intent opens the screen as a plain launch. setup takes the activity through create,
     * start and resume, and the started services then run so that the service holds the playlist.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio599706.class, intent);
        activity = controller.setup().get();
        host.runStartedServices();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private TextView row(int position) {
        View recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out the list at 480 by 800 makes the RecyclerView bind its visible
        // rows. Without that, findViewHolderForAdapterPosition has no holder to return, so only
        // positions that fit on this screen can be asked for.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return (TextView) ((RecyclerView) recycler).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    private void tap(int position) {
        row(position).performClick();
        host.runStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    /**
     * Advances the main looper clock by millis, which drives both the shadow player's playback and
     * the screen's time updates.
     */
    private void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.runStartedServices();
    }

    /**
     * A row counts as highlighted only when its title's typeface is set and bold; a null typeface
     * counts as not bold.
     */
    private boolean bold(int position) {
        return row(position).getTypeface() != null && row(position).getTypeface().getStyle() == Typeface.BOLD;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the title of the service's current item, or null when it has none.
     */
    private String playing() {
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    @Test
    public void tapPlaysTheRow() {
        open(null);
        tap(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The seek bar's maximum is the source's 5000 ms duration, shown as "0:05".
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        play(1000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(bold(0));
        // Only the playing row carries a left drawable.
        assertNotNull(row(0).getCompoundDrawables()[0]);
        assertNull(row(1).getCompoundDrawables()[0]);
    }

    @Test
    public void pauseResumesWhereItWasAndStopClearsTheScreen() {
        open(null);
        tap(0);
        play(2000);
        click(R.id.pause);
        int position = service.getPosition();
        assertTrue(shown(R.id.play));
        // While paused, the current time is hidden after 500 ms and shown again after another 500
        // ms.
        play(500);
        assertFalse(shown(R.id.time_current));
        play(500);
        assertTrue(shown(R.id.time_current));
        play(2000);
        // The position stays where it was while paused. After play it resumes within 100 ms of
        // that point.
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying() && service.getPosition() - position < 100);
        // Stop from the menu clears the title and both times and shows play again. The stop button
        // does the same later on.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        tap(1);
        play(1000);
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevMoveTheServiceWhileItHoldsThePlaylist() {
        open(null);
        // Even with ONE_TRACK, which repeats a track only when it ends.
        click(R.id.indicator_repeat);
        // The clicks on next and prev must move the service even though repeat is set to one
        // track.
        tap(0);
        click(R.id.next);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", playing());
    }

    @Test
    public void nextWithoutTheServiceOnlyMovesTheHighlight() {
        // The service's start action is declared unbindable, so the screen never gets a connection
        // and the service never receives the playlist.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.obdenix.audio.action.START");
        controller = Robolectric.buildActivity(Audio599706.class);
        activity = controller.setup().get();
        click(R.id.next);
        // Without a playlist in the service, next shows the error_no_playlist toast.
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.runStartedServices();
        tap(0);
        // Only the playlist's current index moves; nothing plays and the list is not redrawn.
        assertEquals(0, adapter().playlist.getCurrentIndex());
        click(R.id.next);
        // next moves the bold highlight from row 0 to row 1 while the service still has no
        // playlist.
        assertTrue(bold(1));
        assertFalse(bold(0));
        assertNull(service.getPlaylist());
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        open(null);
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A change with fromUser true stands for a drag to 3000 ms. The player seeks there and the
        // current time reads "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void endOfTrackWithRepeatOffPlaysTheNextAndStopsAfterTheLast() {
        open(null);
        tap(1);
        // 5500 ms runs past the 5000 ms track, so Tone B ends and Local Radio starts. A second
        // 5500 ms ends the last track and playback stops.
        play(5500);
        assertEquals("Local Radio", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        play(5500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void endOfTrackFollowsRepeatOneRepeatAllAndShuffle() {
        open(null);
        // The first click on repeat gives one-track repeat, so the end of Tone B restarts it near
        // position 0.
        click(R.id.indicator_repeat);
        tap(1);
        play(5500);
        assertEquals("Tone B", playing());
        assertTrue(service.getPosition() < 1000);
        // The second click moves to the next repeat mode, under which the end of the last row
        // wraps to Tone A.
        click(R.id.indicator_repeat);
        tap(2);
        play(5500);
        assertEquals("Tone A", playing());
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // Taps the row at the last of the three shuffle positions. Its end wraps to shuffle
        // position 0, and the end of that one leads to position 1.
        tap(playlist.shuffleOrder.get(2));
        play(5500);
        assertEquals(playlist.getItem(playlist.shuffleOrder.get(0)).title, playing());
        play(5500);
        assertEquals(playlist.getItem(playlist.shuffleOrder.get(1)).title, playing());
    }

    @Test
    public void modesToggleReachTheServiceAndSurviveARestart() {
        open(null);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The shuffle icon's tint before the click, which must change once shuffle is on.
        ColorFilter sequentialTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Two more clicks after one-track repeat bring the repeat mode back to off, as the toast
        // shows.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu's choice is stored under REPEAT_MODE in the screen's preferences, and the
        // reopened screen restores it from there.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.obdenix.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        controller.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // After the screen is destroyed and opened again, the prepared menu must show all-tracks
        // repeat and shuffle checked, and the service's playlist must be in shuffle mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().mode);
    }

    @Test
    public void liveRadioPlaysAsAStream() throws Exception {
        // Binds the fixed port and serves a one-entry playlist file that points to STREAM. The
        // server stops right after the screen opens, so the radio entry has already been expanded
        // by then.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
        server.createContext("/radio.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            open(null);
        } finally {
            server.stop(0);
        }
        tap(2);
        // The current item is the stream address, not the playlist file, and it plays as a stream.
        assertEquals(STREAM, service.getCurrentItem().url);
        assertTrue(service.isPlaying() && service.isStreamingNow());
    }

    @Test
    public void aSourceThatFailsToPrepareShowsTheError() {
        // Both the playlist address and the stream fail to prepare, so the radio row has no source
        // that can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("refused"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        open(null);
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Local Radio", text(R.id.track_title));
    }

    @Test
    public void notificationWhilePlayingReopensTheScreenWithoutAutoPlay() {
        open(null);
        tap(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification while playing is ongoing. Its content intent opens the
        // screen with fromNotification set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio599706.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        play(2000);
        controller.pause().stop().destroy();
        // Reopened from that intent, the screen must not restart the track. Tone B keeps playing
        // from at least 2000 ms, and pause ends the foreground state.
        open(intent);
        assertEquals("Tone B", playing());
        assertTrue(service.getPosition() >= 2000);
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reopeningTheScreenShowsThePlayingTrack() {
        open(null);
        tap(0);
        // The screen is stopped while Tone A keeps playing for 2000 ms. On return it shows the
        // track at "0:02" and uses the very same playlist object as the service.
        controller.pause().stop();
        play(2000);
        controller.restart().resume();
        host.runStartedServices();
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertSame(service.getPlaylist(), adapter().playlist);
    }

    @Test
    public void nextAtTheLastTrackWithRepeatOffKeepsPlayingIt() {
        open(null);
        // Row 2 is the last track. With repeat off, next keeps playing it instead of stopping.
        tap(2);
        click(R.id.next);
        assertEquals("Local Radio", playing());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
