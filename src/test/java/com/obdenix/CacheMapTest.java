/*
 * Checks the rules AudioCacheMap keeps for merging another map, for status callbacks and for the
 * paths it makes. Each test works on one shared map whose listener records deletions in heard, and
 * one test also sets a status callback that writes to the same list.
 */
package com.obdenix;

import static com.obdenix.CacheItem.CacheStatus.DOWNLOADING;
import static com.obdenix.CacheItem.CacheStatus.NONE;
import static com.obdenix.CacheItem.CacheStatus.QUEUED;
import static com.obdenix.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of AudioCacheMap: merge, status callbacks and paths. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * The listener overrides only onDelete and records each deletion as "deleted <key> <success>".
     */
    private final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.CacheListener() {
        public void onDelete(String key, String path, boolean success) {
            heard.add("deleted " + key + " " + success);
        }
    });

    @Test
    public void mergeKeepsDownloadedEntriesAndDeletesTheirDuplicates() throws Exception {
        // Both temporary files exist, so the merge's choice shows as one file surviving and the
        // other being removed.
        File mine = File.createTempFile("mine", ".mp3");
        File theirs = File.createTempFile("theirs", ".mp3");
        map.setDownloaded("a", true);
        map.setPath("a", mine.getPath());
        map.setStatus("b", QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("a", true);
        other.setPath("a", theirs.getPath());
        other.setDownloaded("b", true);
        other.setStatus("c", READY);
        // a is downloaded on both sides, so the map's own path is kept and the other file is
        // deleted; the listener reports it as a success. b is only queued here but downloaded in
        // other, so it ends up cached. c, which only other has, arrives as READY.
        map.mergeFrom(other);
        assertEquals(mine.getPath(), map.getPath("a"));
        assertTrue(mine.exists());
        assertFalse(theirs.exists());
        assertEquals(Arrays.asList("deleted a true"), heard);
        assertTrue(map.isCached("b"));
        assertEquals(READY, map.getStatus("c"));
    }

    @Test
    public void statusCallbackHearsOnlyChanges() {
        // The callback sees only real status changes. Setting QUEUED twice gives one call, and
        // setDownloaded gives none.
        map.statusCallback = new AudioCacheApi.StatusCallback() {
            public void onStatusChange(String key, CacheItem.CacheStatus status) {
                heard.add(key + " " + status);
            }
        };
        map.setStatus("a", QUEUED);
        map.setStatus("a", QUEUED);
        map.setDownloaded("a", true);
        map.setStatus("a", DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), heard);
        // A key that was never set reads as NONE.
        assertEquals(NONE, map.getStatus("x"));
    }

    @Test
    public void pathsLieInTheCacheDirectory() {
        // The made path lies in the map's directory and ends in "_a_b.mp3" for a URL whose last
        // segment is "a b.mp3" with a query. URLs that differ only in port must give different
        // paths.
        String path = map.makePath("http://localhost:1/dir/a b.mp3?x=1");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith("_a_b.mp3"));
        assertNotEquals(path, map.makePath("http://localhost:2/dir/a b.mp3"));
        // A key that is already an absolute stored path comes back unchanged.
        assertEquals("/stored/x.mp3", map.getPath("/stored/x.mp3"));
    }
}
