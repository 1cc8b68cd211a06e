package com.obdenix;

/**
 * The artist, album and year tags of a track.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
