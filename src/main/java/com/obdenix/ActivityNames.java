package com.obdenix;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityNames {

    /**
     * One title per entry of activity_000_classes, in the same order.
     */
    private static final int[] TITLES = {
            R.string.Audio599706_activity_title
    };

    private ActivityNames() {
    }

    /**
     * The title of the screen at that index; an index outside the list gives "".
     */
    public static String getTitle(Context context, int index) {
        if (index < 0 || index >= TITLES.length) {
            return "";
        }
        return context.getString(TITLES[index]);
    }
}
