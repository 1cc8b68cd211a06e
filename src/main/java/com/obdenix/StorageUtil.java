package com.obdenix;

import android.os.Environment;

/**
 * The storage the audio cache downloads to.
 */
public class StorageUtil {

    /**
     * True when external storage is mounted for writing, so files can be downloaded or deleted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued tracks are downloaded without being asked for; this app is built with it off.
     */
    public static boolean isAutoDownload() {
        return false;
    }
}
