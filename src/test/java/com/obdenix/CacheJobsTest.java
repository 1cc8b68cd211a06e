/*
 * Runs the audio cache service and its download jobs against a local HTTP server, then checks the
 * broadcasts, the files on disk, the cache items and the foreground state. setUp starts the
 * server, calls registerCache with null for each cache file name the tests use, builds the service
 * through AppHost and registers one receiver that turns each cache broadcast into a string in got.
 * Tests assert on got directly or through statuses. Download jobs run only when a test runs them,
 * through host.runStartedServices, runNext or the downloader's own onStartCommand. The slow latch
 * can hold one download after its first 8192 bytes, and tearDown releases it before the server
 * stops.
 */
package com.obdenix;

import static com.obdenix.CacheItem.CacheStatus.CANCELLED;
import static com.obdenix.CacheItem.CacheStatus.DOWNLOADED;
import static com.obdenix.CacheItem.CacheStatus.NONE;
import static com.obdenix.CacheItem.CacheStatus.PLAYING;
import static com.obdenix.CacheItem.CacheStatus.QUEUED;
import static com.obdenix.CacheItem.CacheStatus.READY;
import static com.obdenix.CacheItem.CacheStatus.STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs, with AppHost as the host and an HTTP server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * One body of 100000 zero bytes is served for every audio path. Only its first 8192 bytes go
     * out before the optional wait, so a partial file of 8192 bytes shows that a download is held
     * mid-flight.
     */
    private static final byte[] BODY = new byte[100000];
    /**
     * Prefix for every extra, used both to read broadcast extras and to build command intents.
     */
    private static final String X = "com.obdenix.extra.";
    /**
     * Handlers for paths starting with /slow wait up to 10 seconds on this latch after the first
     * chunk. The cancel test counts it down, and so does tearDown, so a waiting handler thread
     * never outlives its test by more than that.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /** Cache broadcasts as "ACTION subject", status changes as "STATUS_CHANGE status key". */
    private final List<String> got = new ArrayList<>();
    private Application app;
    private AppHost host;
    private AudioCacheService svc;
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest request. Each request overwrites it, including a request for
     * /missing.
     */
    private String accept;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted before the service is built, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread instead of a pool. Its results are
        // therefore in place as soon as the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        // Port 0 lets the system choose a free port. A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // Recorded before the 404 branch, so a request for a missing page also updates
                // accept.
                accept = ex.getRequestHeaders().getFirst("Accept");
                if (path.equals("/missing")) {
                    // A length of -1 sends the 404 with no body at all.
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                // Paths ending in .html are labelled as a web page; every other path is labelled
                // as audio. The error test relies on this to fetch a page with status 200 that is
                // still not audio.
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Always declares the full 100000 bytes. The download's progress maximum is
                // therefore BODY.length, as the foreground test expects.
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream out = ex.getResponseBody();
                // Sends and flushes the first 8192 bytes before any wait, so the client can write
                // part of the file while a /slow handler is blocked.
                out.write(BODY, 0, 8192);
                out.flush();
                try {
                    if (path.startsWith("/slow")) {
                        slow.await(10, TimeUnit.SECONDS);
                    }
                    // Errors are ignored here because a cancelled client may already have closed
                    // the connection when the rest is written.
                    out.write(BODY, 8192, BODY.length - 8192);
                } catch (InterruptedException | IOException ignore) {
                }
                ex.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Runs for every cache file name that any test touches, before the host builds the
        // service.
        for (String name : new String[]{"audio_cache.dat", "Audio599706_cache.dat", "one.dat", "two.dat", "job6.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        host = new AppHost(app);
        svc = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The filter carries the default category in addition to the seven actions: six AudioCache
        // broadcasts and the loader's FILE_NOT_FOUND.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction("com.obdenix.AudioCache.broadcast." + action);
        }
        filter.addAction("com.obdenix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot. For example,
                // "com.obdenix.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String uri = intent.getStringExtra(X + "FROM_URI");
                // A status change becomes "STATUS_CHANGE <STATUS> <FILE>". Any other broadcast
                // shows FROM_URI, or FILENAME if that is absent, as in "SAVED job6.dat". It reads
                // "ERROR null" when both are missing.
                got.add(action + " " + (action.endsWith("CHANGE") ? intent.getStringExtra(X + "STATUS") + " "
                        + intent.getStringExtra(X + "FILE") : uri != null ? uri : intent.getStringExtra(X + "FILENAME")));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.stop(0);
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is the command name after the
     * fixed prefix, with one string extra. Callers chain further extras onto the result.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent("com.obdenix.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value);
    }

    /**
     * Takes the next started-service intent from the application's queue and runs it through one
     * whole FileDownloader life: create, handle and destroy. It then idles the main looper so that
     * broadcasts and callbacks posted by the job are delivered before the test asserts.
     */
    private void runNext() {
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects in order the statuses reported for one key. For example, got ["STATUS_CHANGE QUEUED
     * u", "DOWNLOADED u"] with key u gives ["QUEUED"]. Matching is on the line's ending, and the
     * status is the second space-separated word.
     */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (String line : got) {
            if (line.startsWith("STATUS_CHANGE") && line.endsWith(" " + key)) {
                list.add(line.split(" ")[1]);
            }
        }
        return list;
    }

    /**
     * A saved global cache and the screen's own cache file exist before the screen opens. On open
     * the service should use the global file, take in the own file's item and remove that file,
     * and reset items that no longer hold.
     */
    @Test
    public void openingTheScreenSwitchesMergesAndSyncs() throws Exception {
        // Every asset file descriptor is named "asset" for the shadow player, so the single 5000
        // ms media info below covers both tones.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioCacheMap saved = new AudioCacheMap(null);
        // tone_b is marked downloaded at a path that does not exist, and tone_a is left PLAYING
        // from the earlier run.
        saved.setStatus("tone_b.wav", DOWNLOADED);
        saved.setPath("tone_b.wav", "/gone/tone_b.wav");
        saved.setStatus("tone_a.wav", PLAYING);
        AudioCacheSaver.save(app, "audio_cache.dat", saved);
        AudioCacheMap own = new AudioCacheMap(null);
        // The screen's own cache file holds one READY item. The assertions below expect to find it
        // in the service after the own file is gone.
        own.setStatus(base + "/old.mp3", READY);
        AudioCacheSaver.save(app, "Audio599706_cache.dat", own);
        // The playlist saved by an earlier run, so this start is a fresh process after one.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio599706/playlist_1040436_869516_599706", "S");
        String[] files = {"tone_a.wav", "tone_b.wav"};
        expander.setItems(files, files, files, new String[]{"ASSET", "ASSET"});
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(expander.build());
        file.timestamp = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio599706_playlist.json", 0))) {
            file.write(out);
        }
        host.offerBindings();
        ActivityController<Audio599706> screen = Robolectric.buildActivity(Audio599706.class).setup();
        host.runStartedServices();
        // After setup the service works on the global file, holds old.mp3 from the screen's file,
        // has deleted that file and has noted it as not found.
        assertEquals("audio_cache.dat", svc.currentFilename);
        assertEquals(READY, svc.getItem(base + "/old.mp3").status);
        assertFalse(app.getFileStreamPath("Audio599706_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio599706_cache.dat"));
        // The pass after the cache file is loaded: the gone file's track and the stale mark.
        assertEquals(NONE, svc.getItem("tone_b.wav").status);
        assertEquals(STOPPED, svc.getItem("tone_a.wav").status);
        // tone_b is set back to DOWNLOADED here, so the NONE asserted after the restart must come
        // from a second pass over the gone file.
        svc.cache.setStatus("tone_b.wav", DOWNLOADED);

        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Clicking row 0 plays tone_a. Its status must still be PLAYING after the screen is
        // stopped and restarted.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runStartedServices();
        screen.pause().stop().restart();
        host.runStartedServices();
        assertEquals(PLAYING, svc.getItem("tone_a.wav").status);
        assertEquals(NONE, svc.getItem("tone_b.wav").status);
    }

    @Test
    public void stopBeforeTheCacheConnectsLeavesNoBinding() {
        host.offerBindings();
        Audio599706 activity = Robolectric.buildActivity(Audio599706.class).create().get();
        // Started and stopped in one step of the main thread: the connection is still on its way.
        activity.onStart();
        activity.onStop();
        // The connection object is private to the activity, so it is read by reflection. It must
        // not be among the connections still bound after onStop.
        Object connection = ReflectionHelpers.getField(activity, "cacheConnection");
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void downloadFetchesTheFileAndTellsEachStep() throws Exception {
        // Only download a carries AUTOPLAY with this intent, so exactly one test.PLAY broadcast is
        // expected once both jobs finish.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        svc.onStartCommand(command("DOWNLOAD", "FROM_URI", a).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        svc.onStartCommand(command("DOWNLOAD", "FROM_URI", b), 0, 2);
        host.runStartedServices();
        for (String url : new String[]{a, b}) {
            // Each URL must report its three statuses in this order. Its cached file must equal
            // the served body byte for byte, and a DOWNLOADED broadcast must name it.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
            assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getCachePath(url)).toPath()));
            assertTrue(got.contains("DOWNLOADED " + url));
        }
        // accept holds the header of the last request made, which was for b.
        assertEquals("audio/*", accept);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A download of the already cached a is answered after just one looper idle, with no job
        // run, by an ALREADY_IN_CACHE broadcast.
        svc.onStartCommand(command("DOWNLOAD", "FROM_URI", a), 0, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(got.contains("ALREADY_IN_CACHE " + a));
    }

    @Test
    public void htmlMissingPageOrNoServerIsAnError() throws Exception {
        // The port is taken and then freed at once, so a connection to it is expected to be
        // refused. This gives the third kind of failure next to the web page and the 404.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String url : new String[]{base + "/page.html", base + "/missing", "http://localhost:" + closed.getLocalPort() + "/c.mp3"}) {
            // got is cleared for each URL, so the status list and the error line belong to that
            // URL alone.
            got.clear();
            svc.download(url);
            host.runStartedServices();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
            // The error broadcast carries neither FROM_URI nor FILENAME, so the receiver records
            // it as "ERROR null".
            assertTrue(got.contains("ERROR null"));
            // No file may be left at the cache path after a failed download.
            assertFalse(new File(svc.getCachePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String running = base + "/slow.mp3";
        String queued = base + "/c.mp3";
        svc.download(running);
        svc.download(queued);
        // The downloader is built but no intent is handled by hand. Its onStartCommand queues the
        // two jobs, and the test thread keeps going while the first request waits on the latch, so
        // the loops below poll with sleeps.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        File part = new File(svc.getCachePath(running));
        // Polls for up to 5 seconds (500 times 10 ms) until the partial file holds the first 8192
        // bytes. At that point the running download is stuck at the latch and the second is still
        // queued.
        for (int i = 0; i < 500 && part.length() < 8192; i++) {
            Thread.sleep(10);
        }
        for (String url : new String[]{running, queued}) {
            // Sends one CANCEL per URL, one for the running download and one for the queued one,
            // both with start id 3.
            downloader.onStartCommand(new Intent("com.obdenix.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(X + "FROM_URI", url), 0, 3);
        }
        // Releases the held handler so the running request ends and the downloader can act on the
        // cancel.
        slow.countDown();
        // Polls for up to 5 seconds, idling the main looper each time so that status changes
        // posted from the job reach the service.
        for (int i = 0; i < 500 && svc.getItem(queued).status != CANCELLED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        for (String url : new String[]{running, queued}) {
            assertEquals(CANCELLED, svc.getItem(url).status);
            assertFalse(new File(svc.getCachePath(url)).exists());
        }
        // Foreground must have ended once both downloads were cancelled.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        for (String url : new String[]{base + "/a.mp3", base + "/b.mp3"}) {
            svc.download(url);
            host.runStartedServices();
            File file = new File(svc.getCachePath(url));
            assertTrue(file.exists());
            // The DELETE command removes the file. The item goes back to READY rather than
            // disappearing, and a DELETED broadcast names the URL.
            svc.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
            ShadowLooper.idleMainLooper();
            assertFalse(file.exists());
            assertEquals(READY, svc.getItem(url).status);
            assertTrue(got.contains("DELETED " + url));
        }
    }

    @Test
    public void savedCacheComesBackInAFreshService() {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // Loading a file that does not exist yet must give exactly FILE_NOT_FOUND and then "ERROR
        // null", with no other broadcast.
        svc.onStartCommand(command("LOAD_CACHE", "FILENAME", "job6.dat"), 0, 1);
        host.runStartedServices();
        assertEquals(Arrays.asList("FILE_NOT_FOUND job6.dat", "ERROR null"), got);
        svc.setStatus(a, DOWNLOADED);
        svc.setDownloaded(a, true);
        svc.cache.setPath(a, "/music/a.mp3");
        svc.setPlaybackPosition(a, 1234);
        // Pinning has no setter here and is set on the item itself. Together with the calls above
        // it covers status, path, downloaded flag, playback position and pin, all checked after
        // the reload.
        svc.getItem(a).pinned = true;
        svc.setStatus(b, QUEUED);
        svc.onStartCommand(command("SAVE_CACHE", "FILENAME", "job6.dat"), 0, 2);
        host.runStartedServices();
        assertTrue(got.contains("SAVED job6.dat"));
        // Called again for job6.dat before the fresh service is built. The fresh service then has
        // to read the items back from the file SAVE_CACHE wrote.
        AudioCacheService.registerCache("job6.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFilename = "job6.dat";
        // The command carries an empty FILENAME. The assertions below expect the items saved to
        // job6.dat, the name set on currentFilename just before.
        fresh.onStartCommand(command("LOAD_CACHE", "FILENAME", ""), 0, 1);
        host.runStartedServices();
        CacheItem item = fresh.getItem(a);
        // The playback position set with setPlaybackPosition comes back in the item's progress
        // field.
        assertEquals(Arrays.asList(DOWNLOADED, "/music/a.mp3", true, true, 1234),
                Arrays.asList(item.status, item.filePath, item.downloaded, item.pinned, item.progress));
        assertEquals(QUEUED, fresh.getItem(b).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String[] urls = {base + "/a.mp3", base + "/b.mp3"};
        svc.currentFilename = "one.dat";
        svc.download(urls[0]);
        svc.download(urls[1]);
        // The switch to two.dat happens after both downloads were requested and before any job
        // runs. The results must still land in one.dat on disk and stay out of the service's
        // current cache.
        svc.switchCache("two.dat", false);
        host.runStartedServices();
        for (String url : urls) {
            CacheItem item = AudioCacheLoader.load(app, "one.dat").getItem(url);
            // The stored path is the one the current cache map would make for the URL.
            assertEquals(Arrays.asList(DOWNLOADED, true, svc.cache.makePath(url)),
                    Arrays.asList(item.status, item.downloaded, item.filePath));
            assertFalse(svc.isStored(url));
            assertTrue(got.contains("DOWNLOADED " + url));
        }
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void foregroundLastsUntilTheLastDownloadEnds() {
        String a = base + "/a.mp3";
        // a is requested twice while its first job is still queued. Still, two runNext calls are
        // enough to end the foreground state.
        svc.download(a);
        svc.download(base + "/b.mp3");
        svc.download(a);
        NotificationManager manager = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        runNext();
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The progress notification's maximum equals the 100000-byte length the server declares.
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(svc).isForegroundStopped());
        runNext();
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Once foreground ends, the download notification is removed as well.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        svc.download(a);
        // A new download of the already cached a does not bring back the foreground state.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
