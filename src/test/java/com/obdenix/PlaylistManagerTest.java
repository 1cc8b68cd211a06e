/*
 * Runs the playlist screen Audio599706 and its intent service Audio599706_PlaylistManager under
 * Robolectric. Each test checks what the manager broadcasts, what the list shows, the saved file
 * and the stored status. Tests start the screen through start(), which also runs the services the
 * screen started, so loading, expanding and saving have finished before the asserts. A local HTTP
 * server on port 47631, the host of the third default entry, serves radio.pls for expansion, and
 * its latches can hold a fetch open so a cancel lands mid-expansion. setUp and tearDown reset the
 * static playlist, the receiver and the port between tests.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio599706 and its PlaylistManager load, expand, save and refresh the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the playlist file in app-private storage; save() and json() write it, and the tests
     * hand it to the manager's load intent.
     */
    private static final String FILE = "Audio599706_playlist.json";
    /**
     * Prefix of the default list as urls() joins it; the third entry ends at the test server's
     * root, so startsWith(SHIPPED) holds whatever path it has after expansion, e.g. SHIPPED +
     * "stream" once radio.pls is expanded.
     */
    private static final String SHIPPED = "tone_a.wav tone_b.wav http://localhost:47631/";
    /**
     * Common prefix of the manager's names: with "broadcast." or "action." appended it names a
     * broadcast or a command, and without its final dot it names the preferences file that holds
     * STATUS.
     */
    private static final String M = "com.obdenix.Audio599706.PlaylistManager.";

    private Application app = RuntimeEnvironment.getApplication();
    /**
     * Offers the app's service bindings and runs services the app started, which lets start() and
     * stop() finish the manager's work on the test thread.
     */
    private AppHost host = new AppHost(app);
    private HttpServer server;
    /**
     * Set by start(); tearDown stops it unless a test has set it to null after stopping the screen
     * itself.
     */
    private ActivityController<Audio599706> controller;
    /** The manager's broadcasts, as ACTION or ACTION:STATUS. */
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio599706_PlaylistManager.EXTRA_STATUS);
            // Strips M plus the 10 characters of "broadcast.", e.g. M +
            // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
            // PLAYLIST_NOT_LOADED:NOT_FOUND.
            seen.add(intent.getAction().substring(M.length() + 10) + (status == null ? "" : ":" + status));
        }
    };

    @Before
    public void setUp() {
        host.offerBindings();
        // The loaded playlist is static and outlives a test; clearing it keeps one test's list
        // from being picked up by the next.
        Audio599706_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Listens to all five broadcasts the tests expect, so a missing, extra or reordered one
        // among them shows up in seen.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + action);
        }
        // An intent filter must hold every category the intent carries, so adding the default one
        // lets broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test; the screen's receivers go with onStop.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) {
            // A test that already stopped the screen sets controller to null so it is not stopped
            // a second time here.
            controller.pause().stop();
        }
        if (server != null) {
            // Stops at once, with no grace period, so the next test can bind port 47631 again.
            server.stop(0);
        }
    }

    /** Serves radio.pls; with asked given, answers only after release. */
    private void serve(final CountDownLatch asked, final CountDownLatch release) throws IOException {
        // Binds the loopback host and port the third default entry points to; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
        server.createContext("/radio.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counting asked down tells the test the fetch has reached the server; the handler
                // then waits for release, or 5 seconds, before answering, which keeps the
                // expansion busy while a cancel arrives.
                if (asked != null) {
                    asked.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // A one-entry PLS whose File1 is the server's /stream URL, which expansion puts in
                // place of the radio entry, giving SHIPPED + "stream".
                byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:47631/stream\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    private Audio599706 start() {
        // setup() takes the screen through create, start and resume; running the started services
        // afterwards completes the manager's work so seen already holds its broadcasts.
        controller = Robolectric.buildActivity(Audio599706.class).setup();
        host.runStartedServices();
        return controller.get();
    }

    private void stop() {
        // Services started while the screen pauses and stops are run too, and seen is cleared so
        // the next start's broadcasts are checked on their own.
        controller.pause().stop();
        host.runStartedServices();
        seen.clear();
    }

    private static Playlist shownList(Audio599706 activity) {
        // The playlist held by the list's adapter, that is, what the screen shows.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private static String shown(Audio599706 activity) {
        return urls(shownList(activity));
    }

    private static String urls(Playlist playlist) {
        StringBuilder urls = new StringBuilder();
        for (AudioItem item : playlist.items) {
            // One space between URLs and none before the first; an empty playlist gives "".
            urls.append(urls.length() > 0 ? " " : "").append(item.url);
        }
        return urls.toString();
    }

    private static MenuItem refreshItem(Audio599706 activity) {
        // Read by reflection from the screen's refreshMenuItem field.
        return ReflectionHelpers.getField(activity, "refreshMenuItem");
    }

    private static boolean spinning(Audio599706 activity) {
        // While an expansion runs the refresh item shows a ProgressBar as its action view; any
        // other view, or none, counts as no spinner.
        return refreshItem(activity).getActionView() instanceof ProgressBar;
    }

    /** Saves tracks saved_a/b/c.wav with the timestamp. */
    private Playlist save(long timestamp) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio599706/playlist_1040436_869516_599706", "S");
        String[] files = {"saved_a.wav", "saved_b.wav", "saved_c.wav"};
        // Item types ASSET, URL and LIVE in that order, so each type is written and read back.
        expander.setItems(files, files, files, new String[]{"ASSET", "URL", "LIVE"});
        Playlist playlist = expander.build();
        json(playlist, timestamp);
        return playlist;
    }

    /** Writes playlist with the timestamp to FILE and returns the file's text. */
    private String json(Playlist playlist, long timestamp) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
        // Overrides the file's timestamp so a test can make a saved list look fresh, stale or from
        // the future.
        file.timestamp = timestamp;
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
        file.write(out);
        out.close();
        // Reads the written file back as UTF-8 text so two writes can be compared exactly.
        return new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
    }

    private void runManager(Intent intent) {
        // Runs one intent through the service on this thread, from create to destroy, so its work
        // is done when the call returns.
        Robolectric.buildIntentService(Audio599706_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    @Test
    public void firstStartExpandsTheRadioPlaylistAndSavesIt() throws Exception {
        // No saved file exists, so the manager reports NOT_FOUND and falls back to expanding the
        // default list, fetching radio.pls from this server.
        serve(null, null);
        Audio599706 activity = start();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertEquals(SHIPPED + "stream", shown(activity));
        // Index 2 is the stream taken from radio.pls, and it keeps the LIVE type.
        assertEquals(AudioItem.Type.LIVE, shownList(activity).getItem(2).type);
        assertFalse(spinning(activity));
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The status stored after the save reads back as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio599706_PlaylistManager.readStatus(app));
    }

    @Test
    public void secondStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // A file saved one hour ago (3600000 ms) is still fresh, so it is loaded as it is and then
        // saved.
        save(System.currentTimeMillis() - 3600000L);
        assertEquals("saved_a.wav saved_b.wav saved_c.wav", shown(start()));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", seen.toString());
        stop();
        // Saved 25 hours ago (90000000 ms) it counts as stale, so the default list is expanded
        // instead; with no server here, startsWith(SHIPPED) holds whether or not the radio entry
        // was replaced.
        save(System.currentTimeMillis() - 90000000L);
        assertTrue(shown(start()).startsWith(SHIPPED));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
    }

    @Test
    public void refreshRemembersTheTopRowAndExpandsWithTheSpinner() {
        Audio599706 activity = start();
        seen.clear();
        // Choosing refresh stores the list position under listIndex and shows the spinner before
        // any service has run.
        assertTrue(activity.onOptionsItemSelected(refreshItem(activity)));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        assertTrue(spinning(activity));
        // Running the started manager expands and saves; the end of that work puts the plain
        // refresh item back.
        host.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertFalse(spinning(activity));
        assertTrue(shown(activity).startsWith(SHIPPED));
    }

    @Test
    public void anExpansionEndingAfterTheScreenStopsReachesThePlayer() throws Exception {
        save(System.currentTimeMillis());
        Audio599706 activity = start();
        // Refresh is chosen, but the manager runs only inside stop(), after the screen has
        // stopped, so its result can reach only the AudioService's playlist.
        activity.onOptionsItemSelected(refreshItem(activity));
        stop();
        // Already stopped, so tearDown must not stop it again.
        controller = null;
        assertTrue(urls(host.service(AudioService.class).getPlaylist()).startsWith(SHIPPED));
    }

    @Test
    public void returningToTheScreenReloadsASavedOrReexpandsAnExpandedList() throws Exception {
        start();
        stop();
        // A fresh file saved while the screen is stopped is loaded on restart instead of
        // expanding.
        save(System.currentTimeMillis());
        controller.restart();
        host.runStartedServices();
        assertEquals("saved_a.wav saved_b.wav saved_c.wav", shown(controller.get()));
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        stop();
        // Stores EXPANDED as the manager's status in its preferences, named by M without its
        // trailing dot; the next restart then expands the list again instead of loading the file.
        app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart();
        host.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        assertTrue(shown(controller.get()).startsWith(SHIPPED));
    }

    @Test
    public void cancelStopsARunningExpansionAndAnExpandErrorStopsTheSpinner() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The screen starts before the server is up, and the server then comes up with latches for
        // the expansion that refresh will ask for.
        Audio599706 activity = start();
        serve(asked, release);
        // Built and created but not driven by a handler, so the test can call onHandleIntent and
        // onStartCommand on different threads itself.
        final Audio599706_PlaylistManager manager =
                Robolectric.buildIntentService(Audio599706_PlaylistManager.class).create().get();
        activity.onOptionsItemSelected(refreshItem(activity));
        // The expand intent that refresh started, taken so it can be handed to the manager
        // directly.
        final Intent expand = Shadows.shadowOf(app).getNextStartedService();
        seen.clear();
        // The worker thread runs the expansion while CANCEL arrives on the main thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // Waits until the fetch is at the server so CANCEL really arrives mid-expansion; false
        // after 5 seconds fails the test.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand on the main thread while onHandleIntent is still
        // blocked on the worker.
        manager.onStartCommand(new Intent(M + "action.CANCEL", null, app, Audio599706_PlaylistManager.class), 0, 2);
        // Lets the server answer so the worker sees the cancel once the fetch returns.
        release.countDown();
        worker.join(5000);
        // Runs the broadcasts queued for the main thread so the receiver records them.
        ShadowLooper.idleMainLooper();
        assertEquals("[ERROR:CANCELLED_EXPANDING]", seen.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio599706_PlaylistManager.readStatus(app));

        seen.clear();
        // With the loaded playlist cleared, the same expand intent run again ends in
        // ERROR_EXPANDING, and that error also stops the screen's spinner.
        Audio599706_PlaylistManager.setLoadedPlaylist(null);
        runManager(expand);
        assertEquals("[ERROR:ERROR_EXPANDING]", seen.toString());
        assertFalse(spinning(activity));
    }

    @Test
    public void aCorruptFileIsNotAdoptedAndTheListIsExpandedAgain() throws Exception {
        // Writes a truncated JSON prefix as the playlist file; reading it fails, which the manager
        // reports as NOT_LOADED with status LOADING before it expands.
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
        out.writeBytes("{\"id\": \"Audio599706/");
        out.close();
        assertTrue(shown(start()).startsWith(SHIPPED));
        assertEquals("[PLAYLIST_NOT_LOADED:LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
    }

    @Test
    public void cancelledLoadAndMissingFilenamesEndInErrors() throws Exception {
        save(System.currentTimeMillis());
        Audio599706_PlaylistManager manager = Robolectric.buildIntentService(Audio599706_PlaylistManager.class).create().get();
        // CANCEL before any work makes the next load end as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio599706_PlaylistManager.createLoadIntent(app, FILE));
        // LOAD and SAVE intents without EXTRA_FILENAME each end in their own error.
        runManager(new Intent(M + "action.LOAD"));
        runManager(new Intent(M + "action.SAVE"));
        // Delivers the queued broadcasts in the order they were sent.
        ShadowLooper.idleMainLooper();
        assertEquals("[ERROR:CANCELLED_LOADING, ERROR:ERROR_LOADING, ERROR:ERROR_SAVING]", seen.toString());
    }

    @Test
    public void aFileFromTheFutureIsStale() throws Exception {
        // A timestamp one hour ahead of now is not taken as fresh: the load reports STALE.
        save(System.currentTimeMillis() + 3600000L);
        runManager(new Intent(M + "action.LOAD").putExtra(Audio599706_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", seen.toString());
    }

    @Test
    public void theFileRoundTripsAWholePlaylist() throws Exception {
        Playlist saved = save(1234L);
        // Sets every optional field to a value other than its default, so any field lost on the
        // way changes the rewritten text.
        AudioItem item = saved.items.get(1);
        item.artist = "Art";
        item.album = "Alb";
        item.year = "1999";
        saved.author = "au";
        saved.description = "de";
        saved.image = "im";
        saved.language = "en";
        saved.folder = "music";
        saved.ownerClassName = "com.obdenix.Audio599706";
        saved.mode = Playlist.PlaylistMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.sourceType = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
        saved.setCurrentIndex(2);
        String written = json(saved, 1234L);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // Builds the playlist back from the loaded file alone.
        Playlist loaded = new Playlist(file, app);
        // Written again, the loaded playlist gives the same file: every field came back.
        assertEquals(written, json(loaded, file.timestamp));
        assertEquals(saved.items, loaded.items);
        // The equality above would also pass if both writes left these fields out, so this checks
        // that the text really carries year and currentIndex.
        assertTrue(written.contains("\"year\":\"1999\"") && written.contains("\"currentIndex\":2"));
    }
}
