/*
 * Checks how Playlist steps through tracks under each repeat and play mode, how it reshuffles, and
 * how PlaylistExpander replaces playlist-file entries with the streams they list. list() builds
 * three items of types ASSET, URL and LIVE. advance and previous return the new index, or -1 when
 * there is none, and the tests compare whole sequences of these returns. The expansion test serves
 * one M3U from a local HTTP server and gives another URL no handler, so both outcomes show.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Playlist's advance, previous and shuffle rules, and the expansion of playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A manual step; in ONE_TRACK mode it still moves on to the next track.
     */
    private static final Playlist.AdvanceType NEXT = Playlist.AdvanceType.MANUAL;

    private static Playlist list() {
        String[] files = {"0.wav", "1.wav", "2.wav"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.setItems(files, files, files, new String[]{"ASSET", "URL", "LIVE"});
        return expander.build();
    }

    @Test
    public void repeatOffStepsThroughAndStopsAtEitherEnd() {
        Playlist p = list();
        // From a new list the first step gives index 0 and each step the next; past index 2 it
        // returns -1 and the index stays at 2.
        assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(p.advance(NEXT), p.advance(NEXT), p.advance(NEXT), p.advance(NEXT)));
        assertEquals(2, p.getCurrentIndex());
        // previous() walks back to 1 and 0, then returns -1 before the start, leaving the index at
        // 0.
        assertEquals(Arrays.asList(1, 0, -1), Arrays.asList(p.previous(), p.previous(), p.previous()));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackMovesOnByHandAndAllTracksWraps() {
        Playlist p = list();
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // With ONE_TRACK a manual step from 1 still moves to 2, and previous returns to 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(p.advance(NEXT), p.previous()));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // With ALL_TRACKS the ends wrap: after 2 comes 0, and before 0 comes 2.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(p.advance(NEXT), p.previous()));
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist p = list();
        p.mode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // Steps follow shuffleOrder 2, 0, 1 and give -1 past its end; previous from track 1, last
        // in the order, returns 0, the one before it in the order.
        assertEquals(Arrays.asList(2, 0, 1, -1, 0), Arrays.asList(p.advance(NEXT), p.advance(NEXT), p.advance(NEXT),
                p.advance(NEXT), p.previous()));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // With ALL_TRACKS the order wraps: after track 1, last in the order, comes track 2, first
        // in the order, and previous goes back to 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(p.advance(NEXT), p.previous()));
    }

    @Test
    public void reshuffleMakesAPermutationOfAllIndexes() {
        Playlist p = list();
        p.shuffleOrder = null;
        // From a null order reshuffle builds a new one; sorted, it must equal 0, 1, 2, so each
        // index appears exactly once.
        p.reshuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
    }

    @Test
    public void expandPutsAFetchedListsStreamsInItsPlaceAndKeepsTheRest() throws Exception {
        String[] files = {"a.wav", "http://localhost:47631/list.m3u", "http://localhost:47631/gone.pls"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // An M3U header, an EXTINF info line and a blank line between two URLs; only the
                // two URLs become items.
                byte[] body = "#EXTM3U\n#EXTINF:-1,X\nhttp://s/1\n\nhttp://s/2\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        Playlist p;
        try {
            // Expansion fetches the remote entries while the server runs; stop in finally frees
            // port 47631 even if expansion throws.
            p = new Playlist.PlaylistExpander("p", "P").expand(files, files, files, new String[]{"ASSET", "URL", "LIVE"})
                    .getPlaylist();
        } finally {
            server.stop(0);
        }
        List<String> items = new ArrayList<>();
        for (AudioItem item : p.items) {
            // Each item is described by URL, type and title so all three are compared at once.
            items.add(item.url + " " + item.type + " " + item.title);
        }
        // gone.pls answers 404, so its entry stays as it is.
        assertEquals(Arrays.asList("a.wav ASSET a.wav", "http://s/1 LIVE " + files[1], "http://s/2 LIVE " + files[1],
                files[2] + " LIVE " + files[2]), items);
    }
}
