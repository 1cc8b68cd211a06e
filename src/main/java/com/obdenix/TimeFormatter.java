package com.obdenix;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss", with hours in front when there
 * are any, "h:mm:ss". Example: 65000 gives "1:05", 3725000 gives "1:02:05".
 */
public class TimeFormatter {

    public static String format(int ms) {
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
