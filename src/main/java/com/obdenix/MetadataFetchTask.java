package com.obdenix;

/**
 * The fetch of a live stream's status page, as its caller sees it.
 */
interface MetadataFetchTask {

    /**
     * Told on the main thread how the fetch went, then what it found.
     */
    interface Callback {
        /**
         * The stream's figures, or {@link StreamMetadata#empty()} when there are none.
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * url is the stream's URL; statusCode is the page's HTTP status, -1 when the page was
         * not fetched or -3 when it is not a status page.
         */
        void onResponse(String url, int statusCode);
    }
}
