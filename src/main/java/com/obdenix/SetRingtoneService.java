package com.obdenix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio (a
 * bundled asset, or the file at its URL) is copied into the shared folder for that sound type,
 * added to the media store marked as that type and set as the default. The result is broadcast
 * locally as RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.obdenix.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.obdenix.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.obdenix.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.obdenix.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.obdenix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            String directory;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            String name = Uri.parse(item.url).getLastPathSegment();

            // Assets are found as in the activity: folder "music" and item "a.mp3" give
            // "music/a.mp3", and without a folder the name is used alone.
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From API 29 the media store places the file in the folder itself; before that the
            // entry names the file in the shared folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try {
                copy(in, getContentResolver().openOutputStream(uri));
            } catch (IOException e) {
                // A failed copy leaves no entry behind.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies one stream into the other and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
