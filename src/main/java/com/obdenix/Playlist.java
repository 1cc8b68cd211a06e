package com.obdenix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem}s with the current track, its play order (sequential or the
 * permutation in {@link #shuffleOrder}) and the repeat mode that rules {@link #advance} and
 * {@link #previous}. Built by {@link PlaylistExpander}, saved and loaded by {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceType {
        MANUAL
    }

    /** Time of the last {@link #noteUpdate()}, in System.currentTimeMillis() terms. */
    private static volatile long lastUpdateMillis = 0;

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String image;
    public String language;
    /** Asset folder; "" means the root of the assets, so an asset's path is its url. */
    public String folder = "";
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in shuffled play order, used while {@link #mode} is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.ExpanderState sourceType;
    public AudioService.State playState = AudioService.State.Stopped;

    /** Index into {@link #items} of the current track, -1 for none. */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist a loaded {@link PlaylistFile} holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file.playlist;
        id = saved.id;
        name = saved.name;
        title = saved.title;
        author = saved.author;
        description = saved.description;
        image = saved.image;
        language = saved.language;
        folder = saved.folder;
        ownerClassName = saved.ownerClassName;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        mode = saved.mode;
        repeatMode = saved.repeatMode;
        expandMode = saved.expandMode;
        sourceType = saved.sourceType;
        currentIndex = saved.currentIndex;
    }

    /**
     * Records the time a playlist is handed over to the service.
     */
    public static void noteUpdate() {
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * True when an entry of the shipped track files is a playlist file (.pls or .m3u), which
     * {@link PlaylistExpander#expand} must fetch.
     */
    public static boolean isExpandable(Context context) {
        String[] files = context.getResources().getStringArray(R.array.Audio599706_track_files);
        for (String file : files) {
            if (PlaylistExpander.isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * @return the item at index, null when out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * True when index is the current track.
     */
    public boolean matchesIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * True when other describes the same playlist (same id), whatever its items and modes.
     */
    public boolean sameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track that plays after the current one and returns its index. Repeat OFF
     * and ONE_TRACK: the next track, none after the last (a manual move leaves the track that
     * ONE_TRACK repeats when it ends); ALL_TRACKS: the first after the last. With mode SHUFFLE
     * "next" follows {@link #shuffleOrder}. Without a current track the first one is next.
     *
     * @param type kind of advance; MANUAL is the only kind.
     * @return the new current index, or -1 when there is no next track (the current index is
     *         then left as it was).
     */
    public int advance(AdvanceType type) {
        return move(1);
    }

    /**
     * Mirror of {@link #advance}: moves to the track before the current one and returns its
     * index, or -1 when there is none (not ALL_TRACKS at the first track or without a current one).
     */
    public int previous() {
        return move(-1);
    }

    private int move(int step) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        boolean shuffled = isShuffled();
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        position += step;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = position < 0 ? size - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Play order is the shuffle order only in SHUFFLE mode and when it covers every item.
     */
    private boolean isShuffled() {
        return mode == PlaylistMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /**
     * Puts a fresh random permutation of the item indexes into {@link #shuffleOrder}.
     */
    public void reshuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Builds a {@link Playlist} from the track arrays: {@link #build()} takes them as they are,
     * {@link #expand} first fetches each playlist file (.pls, .m3u) over HTTP and puts its
     * streams in its place. expand returns this expander; its result is {@link #getPlaylist()}.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            /** As a playlist's sourceType: built straight from the resource arrays. */
            RESOURCES
        }

        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpanderState sourceType;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String author;
        public String description;
        public String image;
        public String language;

        private List<AudioItem> items = new ArrayList<>();
        private Playlist playlist;
        private volatile boolean cancelled = false;

        /**
         * For a playlist built on the screen; the caller sets id and the modes.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the tracks as they are: entry i becomes an item with files[i] as url and the type
         * named by types[i].
         */
        public void setItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        /**
         * @return a playlist of the items set (none if setItems was not called) with this
         *         expander's id, name (also the title), metadata and modes, and a fresh shuffle order.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.language = language;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.mode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = sourceType;
            playlist.items = items;
            playlist.reshuffle();
            return playlist;
        }

        /**
         * Like setItems, but each playlist file entry is fetched and replaced by its stream
         * entries (type LIVE, with the entry's title and description). An entry whose file can't be
         * fetched or lists no stream is kept as it is. Runs on the caller's thread.
         *
         * @return this expander; {@link #getPlaylist()} holds the result, null when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            items = new ArrayList<>();
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (isPlaylistFile(files[i])) {
                    List<String> streams;
                    try {
                        streams = fetchStreams(files[i]);
                    } catch (IOException e) {
                        streams = Collections.emptyList();
                    }
                    if (!streams.isEmpty()) {
                        for (String stream : streams) {
                            items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.Type.LIVE));
                        }
                        continue;
                    }
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            playlist = cancelled ? null : build();
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        /**
         * Stops a running expansion after the current fetch.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        static boolean isPlaylistFile(String file) {
            String lower = file.toLowerCase();
            return lower.endsWith(".pls") || lower.endsWith(".m3u");
        }

        /**
         * Reads the stream URLs of a playlist file: the FileN= lines of a .pls, the lines that are
         * not blank or # comments of a .m3u.
         */
        private List<String> fetchStreams(String fileUrl) throws IOException {
            List<String> streams = new ArrayList<>();
            boolean pls = fileUrl.toLowerCase().endsWith(".pls");
            HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + fileUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (pls) {
                            int equals = line.indexOf('=');
                            if (equals > 0 && line.substring(0, equals).toLowerCase().startsWith("file")) {
                                streams.add(line.substring(equals + 1).trim());
                            }
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            streams.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                conn.disconnect();
            }
            return streams;
        }
    }

    /**
     * A playlist saved as JSON in a private file, with the time it was saved ({@link #timestamp}).
     * {@link #write} and {@link #load} round-trip every field but playState.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /** When the playlist was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        /** The playlist to write, or the one loaded. */
        Playlist playlist;

        public PlaylistFile() {
        }

        /**
         * For saving playlist; the timestamp is now.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file from the app's private files. A file that is not a saved playlist sets
         * state FAILED; a cancel while reading returns with nothing loaded.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[8192];
                int read;
                while (!isCancelled() && (read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                fromJson(new JSONObject(buffer.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("language", playlist.language);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("mode", nameOf(playlist.mode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("sourceType", nameOf(playlist.sourceType));
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("description", item.description);
                jsonItem.put("type", nameOf(item.type));
                items.put(jsonItem);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = string(json, "id");
            loaded.name = string(json, "name");
            loaded.title = string(json, "title");
            loaded.author = string(json, "author");
            loaded.description = string(json, "description");
            loaded.image = string(json, "image");
            loaded.language = string(json, "language");
            loaded.folder = string(json, "folder");
            loaded.ownerClassName = string(json, "ownerClassName");
            String name = string(json, "mode");
            loaded.mode = name != null ? PlaylistMode.valueOf(name) : null;
            name = string(json, "repeatMode");
            loaded.repeatMode = name != null ? RepeatMode.valueOf(name) : null;
            name = string(json, "expandMode");
            loaded.expandMode = name != null ? ExpandMode.valueOf(name) : null;
            name = string(json, "sourceType");
            loaded.sourceType = name != null ? PlaylistExpander.ExpanderState.valueOf(name) : null;
            loaded.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                name = string(jsonItem, "type");
                AudioItem item = new AudioItem(string(jsonItem, "url"), string(jsonItem, "title"),
                        string(jsonItem, "description"), name != null ? AudioItem.Type.valueOf(name) : null);
                item.artist = string(jsonItem, "artist");
                item.album = string(jsonItem, "album");
                item.year = string(jsonItem, "year");
                loaded.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                loaded.shuffleOrder.add(order.getInt(i));
            }
            timestamp = json.getLong("timestamp");
            playlist = loaded;
        }

        /** A put of null leaves the key out, so a missing key reads back as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }
}
