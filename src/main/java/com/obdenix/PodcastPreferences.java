package com.obdenix;

import android.content.Context;

/**
 * The app's player settings.
 */
public class PodcastPreferences {

    /**
     * The player the screens use: the streaming player service.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
