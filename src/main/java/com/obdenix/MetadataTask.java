package com.obdenix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of one track's info. The activity keeps the running one so it can cancel it;
 * a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read from a track, on the main thread. All four are null when nothing
     * could be read.
     */
    interface Listener {
        void onMetadataRetrieved(String title, String artist, String album, String year);
    }

    /**
     * Reads the title, artist, album and year tags from a retriever whose source is set. Null when
     * the source holds none of them.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        for (String tag : tags) {
            if (tag != null) {
                return tags;
            }
        }
        return null;
    }

    /**
     * Hands the tags to the listener; null tags give four nulls.
     */
    static void report(Listener listener, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onMetadataRetrieved(tags[0], tags[1], tags[2], tags[3]);
    }
}
