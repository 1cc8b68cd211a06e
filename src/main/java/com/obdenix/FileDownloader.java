package com.obdenix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time in the order they came. The
 * request carries ACCEPT_HEADER as its Accept header; an answer other than 200, or one whose
 * Content-Type is in UNACCEPTABLE_MIME_TYPES, is an error. Broadcasts DOWNLOADING, PROGRESS (with
 * PROGRESS_BYTES and TOTAL_BYTES, -1 when the length is unknown) every 64 KiB and at the end, then
 * DOWNLOADED, or ERROR (with ERROR_MESSAGE) or CANCELLED; each carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A failed or cancelled
 * download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * URLs whose CANCEL has arrived but not yet had its turn in the queue.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL marks its URL at once, so a running download stops at its next read and a queued
     * one is skipped when its turn comes. The mark is cleared when the CANCEL itself reaches the
     * front of the queue, so a later download of the same URL runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.obdenix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.obdenix.extra.FROM_URI");
            if (url != null) {
                cancelled.add(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.obdenix.extra.FROM_URI");
        if ("com.obdenix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (url != null) {
                cancelled.remove(url);
            }
            return;
        }
        if (cancelled.contains(url)) {
            send(intent, "CANCELLED");
            return;
        }
        File file = new File(intent.getStringExtra("com.obdenix.extra.TO_PATH"));
        send(intent, "DOWNLOADING");
        String errorMessage = null;
        boolean wasCancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.obdenix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obdenix.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code + ": " + url;
            } else if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                errorMessage = "Unacceptable content type " + type + ": " + url;
            } else {
                long total = connection.getContentLength();
                long current = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled.contains(url)) {
                            wasCancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        current += count;
                        if (current - reported >= 65536) {
                            sendProgress(intent, current, total);
                            reported = current;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!wasCancelled) {
                    sendProgress(intent, current, total);
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (wasCancelled || errorMessage != null) {
            file.delete();
        }
        if (wasCancelled) {
            send(intent, "CANCELLED");
        } else if (errorMessage != null) {
            Intent error = broadcast(intent, "ERROR");
            error.putExtra("com.obdenix.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } else {
            send(intent, "DOWNLOADED");
        }
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.obdenix.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }

    private void sendProgress(Intent request, long current, long total) {
        Intent progress = broadcast(request, "PROGRESS");
        progress.putExtra("com.obdenix.extra.PROGRESS_BYTES", current);
        progress.putExtra("com.obdenix.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }
}
