package com.obdenix;

/**
 * Receives the tags read from a track; null when there is no result.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo result);
}
