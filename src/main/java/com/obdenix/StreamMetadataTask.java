/*
 * Reads a live stream's status page off the main work path. doInBackground derives the page URL
 * from the stream URL, reads its first line and parses it. It stores url and statusCode in fields
 * so that onPostExecute can pass them to the callback before the metadata. Failures yield
 * StreamMetadata.empty() with statusCode set to PAGE_NOT_FETCHED or NOT_A_STATUS_PAGE, while a
 * parsed page leaves statusCode at the HTTP 200.
 */
package com.obdenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server: the stream host's /7.html, one line of
 * comma-separated fields: current listeners, stream status (1 online), peak listeners, max
 * listeners, unique listeners, bitrate, song title.
 */
class StreamMetadataTask extends MetadataTask<String, StreamMetadata> implements MetadataFetchTask {

    /**
     * Both codes are negative so they never collide with the HTTP status codes that statusCode
     * also holds.
     */
    static final int PAGE_NOT_FETCHED = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    private final Callback callback;
    /**
     * Both are written in doInBackground and read back in onPostExecute.
     */
    private String url;
    private int statusCode;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String line;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                statusCode = connection.getResponseCode();
                // Any status other than 200, redirects included, counts as not fetched.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    statusCode = PAGE_NOT_FETCHED;
                    return StreamMetadata.empty();
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is read. An empty body gives null, which parse rejects, so
                // the result is NOT_A_STATUS_PAGE.
                line = reader.readLine();
                reader.close();
            } finally {
                // The connection is also closed on the early return for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            statusCode = PAGE_NOT_FETCHED;
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = parse(line);
        if (metadata == null) {
            statusCode = NOT_A_STATUS_PAGE;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The callback always gets the response code before the metadata, including the empty
        // metadata on failure.
        callback.onResponse(url, statusCode);
        callback.onMetadata(metadata);
    }

    /**
     * The figures of a status page line; null for a short or non-numeric line. The song title is
     * the rest of the line, commas included.
     */
    static StreamMetadata parse(String line) {
        if (line == null) {
            return null;
        }
        // The limit of 7 keeps later commas in the title: "5,1,10,100,7,128,Artist, Song" gives
        // the title "Artist, Song" and five listener counts.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
