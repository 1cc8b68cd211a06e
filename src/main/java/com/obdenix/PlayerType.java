package com.obdenix;

/**
 * How the player plays a track. Tracks are streamed by the player service.
 */
public enum PlayerType {
    STREAM
}
