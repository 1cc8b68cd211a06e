/*
 * Runs the Track info action on list rows from end to end. The row's context menu is built and its
 * Track info entry is handed to the activity. A fetch then runs off the main thread and ends
 * either in a dialog holding title_text or in a toast. A local HttpServer serves a playlist at
 * /radio.pls and a status line at /7.html, counting status requests and optionally sleeping.
 * Robolectric's metadata retriever is given tags keyed by source. awaitInfo has to alternate real
 * sleep with main-looper idling because the result is posted back from another thread. Row 0 is
 * used as a bundled asset, row 1 as an asset or a URL track, and row 2 as a live stream.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The row's "Track info" entry on the shipped list, with a radio host on localhost:47631. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {

    /**
     * Multi-line dialog texts are expected to be joined with the platform line separator, so the
     * expected strings are built with it too.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Counts requests for /7.html so a test can show that a stream's status page was fetched only
     * once.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * These fields are volatile because the server thread reads them while the test thread sets
     * them. A null statusPage answers 404, and the delay defaults to 0.
     */
    private volatile String statusPage;
    private volatile long delayMillis;
    private HttpServer server;
    private ActivityController<Audio599706> controller;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Binds to loopback on the fixed port that the live stream row points at, so only one
        // server can hold it at a time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Only the playlist and the status page exist. Every other path gets 404, and a
                // length of -1 tells HttpServer to send no body.
                String body = path.equals("/radio.pls") ? "[playlist]\nFile1=http://localhost:47631/stream\n" : null;
                if (path.equals("/7.html")) {
                    statusHits.incrementAndGet();
                    body = statusPage;
                    try {
                        // Sleeping here keeps the fetch open, so a test can cancel it or recreate
                        // the activity in the middle of it.
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        throw new java.io.IOException(e);
                    }
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        // An asset's descriptor is keyed as "asset", so a test can register the tags of its source.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.offerBindings();
        controller = Robolectric.buildActivity(Audio599706.class).setup();
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once so the next test can bind it, and DataSource.reset undoes
        // the transform set in setUp.
        server.stop(0);
        DataSource.reset();
    }

    /**
     * Registers title, artist and album for one source key but no year, which the bundled-track
     * test relies on to see the year row hidden.
     */
    private static void tag(String source, String title, String artist, String album) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    }

    private AudioItem item(int position) {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Reaches into the adapter's playlist so a test can rewrite a row's url, type or
        // description before asking for its info.
        return ((PlaylistAdapter) recycler.getAdapter()).playlist.getItem(position);
    }

    /** Long-presses the row and picks "Track info". */
    private void askTrackInfo(int position) {
        Audio599706 activity = controller.get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu the row itself would show on a long press, then picks the entry by its
        // localized title. If no entry matches, nothing is selected and awaitInfo later throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(entry);
            }
        }
    }

    /** Runs the main looper until the fetch is over: the track-info dialog shows or a toast came. */
    private Dialog awaitInfo() throws InterruptedException {
        // Each of the up to 300 rounds advances the looper 20 ms and then sleeps 10 ms of real
        // time, so the test gives up after about three seconds of sleep.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the info dialog apart from the progress dialog. A toast
            // also ends the wait, and then the returned dialog may be the progress dialog or null.
            if ((dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                    || ShadowToast.getTextOfLatestToast() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** A row's text, or null when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // The activity hides the rows for missing values, so null here means hidden rather than
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesTheMissingYear() throws Exception {
        tag("asset", "Tag title", "Tag artist", "Tag album");
        askTrackInfo(0);
        Dialog dialog = awaitInfo();
        assertEquals("Tag title", text(dialog, R.id.title_text));
        assertEquals("Tag artist", text(dialog, R.id.artist_text));
        assertEquals("Tag album", text(dialog, R.id.album_text));
        // No year tag was registered, so both the value and its heading are gone.
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void trackGivenByUrlShowsItsTags() throws Exception {
        String url = "http://localhost:47631/song.mp3";
        // Once row 1 is a URL item, its tags are looked up under the URL string, which is why tag
        // is keyed by url.
        item(1).url = url;
        item(1).type = AudioItem.Type.URL;
        tag(url, "Web title", "Web artist", "Web album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        askTrackInfo(1);
        Dialog dialog = awaitInfo();
        assertEquals("Web title", text(dialog, R.id.title_text));
        assertEquals("Web artist", text(dialog, R.id.artist_text));
        assertEquals("Web album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The line has seven comma-separated fields, and the song keeps its own ", live", so the
        // song is everything after the sixth comma. Going by the expected text, 12 and 9 fill the
        // current listeners, 30 the peak, 100 the maximum and 128 the bitrate, and the second line
        // is ignored.
        statusPage = "12,1,30,100,9,128,Song of the hour, live\nsecond line\n";
        askTrackInfo(2);
        Dialog dialog = awaitInfo();
        Audio599706 a = controller.get();
        // The station name and the song are separated by a blank line.
        assertEquals("Local Radio" + NL + NL + "Song of the hour, live", text(dialog, R.id.title_text));
        assertEquals(a.getString(R.string.metadata_status_online) + NL
                + a.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + a.getString(R.string.metadata_peak_listeners, 30) + NL
                + a.getString(R.string.metadata_max_listeners, 100) + NL
                + a.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWithoutStatusPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception {
        // statusPage is null, so /7.html answers 404 and only the item's own title and description
        // show.
        askTrackInfo(2);
        Dialog dialog = awaitInfo();
        assertEquals("Local Radio", text(dialog, R.id.title_text));
        assertEquals("The live station served on this machine.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        dialog.dismiss();
        // Asking again for the same row must not reach the server: statusHits stays at 1.
        askTrackInfo(2);
        assertTrue(awaitInfo().isShowing());
        assertEquals(1, statusHits.get());
    }

    @Test
    public void unreadableTagsOrMissingAssetCloseTheProgressWithAToast() throws Exception {
        String unable = controller.get().getString(R.string.unable_to_get_track_info);
        // With no tags registered, the asset gives nothing readable, so the result is a toast and
        // no dialog with id 3 is left.
        askTrackInfo(0);
        awaitInfo();
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));

        // The latest toast stays until reset, so it is cleared first to make awaitInfo wait for
        // the new one.
        ShadowToast.reset();
        // A file name that is not among the assets ends with the same toast.
        item(1).url = "missing.wav";
        askTrackInfo(1);
        awaitInfo();
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void cancelStopsTheFetchAndRotationKeepsDialogAndFetch() throws Exception {
        statusPage = "12,1,30,100,9,128,Song of the hour\n";
        // The 400 ms delay keeps the fetch running long enough to cancel it first.
        delayMillis = 400;
        askTrackInfo(2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        // After cancelling, and after enough real time for the response to arrive, idling must
        // bring no new dialog, and the activity must have cleared pendingTask.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(controller.get().pendingTask);

        // Rotating during a fetch starts it again in the new screen. Robolectric's activity keeps no managed
        // dialog across recreation, so the test shows the saved one again as the framework does.
        StringBuilder longText = new StringBuilder();
        // Eighty lines make the description taller than the dialog, so the ScrollView can really
        // scroll to 120.
        for (int i = 0; i < 80; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        item(2).description = longText.toString();
        askTrackInfo(2);
        controller.recreate();
        controller.get().showDialog(3);
        Dialog dialog = awaitInfo();
        // The dialog belongs to the new activity, and the restarted fetch has filled in the status
        // title.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertTrue(text(dialog, R.id.title_text).endsWith("Song of the hour"));

        // Rotating with the dialog open shows it again with its values and scroll position.
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 120);
        assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
        controller.recreate();
        // The dialog is reopened by id after recreation; its values and scroll offset must come
        // back from the saved state.
        controller.get().showDialog(2);
        dialog = awaitInfo();
        assertTrue(text(dialog, R.id.title_text).endsWith("Song of the hour"));
        assertEquals(longText.toString(), text(dialog, R.id.description_text));
        assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }
}
