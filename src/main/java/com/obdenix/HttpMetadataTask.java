package com.obdenix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL.
 */
class HttpMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    HttpMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a remote URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The source can't be read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
