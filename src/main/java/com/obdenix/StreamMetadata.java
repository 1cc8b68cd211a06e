package com.obdenix;

/**
 * A live stream's figures as its status page gives them.
 */
class StreamMetadata {

    /**
     * Stands for "no figures"; callers compare with it by reference.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String streamTitle;
    /**
     * Nonzero when the stream is online.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * In kbps.
     */
    int bitrate;

    StreamMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty when the page names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
