package com.obdenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: a track as ringtone, notification or alarm sound from a row's long-press menu; share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String SET = SetRingtoneService.RINGTONE_SET;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(app);
    private final List<String> results = new ArrayList<>();
    private Audio599706 activity;

    /** Starts the screen with the host's services, its playlist shown and laid out. */
    static Audio599706 launch(AppHost host) {
        host.offerBindings();
        host.offerBinding(new Intent("com.obdenix.AudioCache.action.START", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class));
        Audio599706 activity = Robolectric.buildActivity(Audio599706.class).setup().get();
        host.runStartedServices();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return activity;
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity = launch(host);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses the row: its context menu. */
    private ContextMenuBuilder longPress(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks the entry with that title from the row's menu. */
    private void choose(int position, int titleId) {
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Runs what the app started: the service's broadcasts since the last run. */
    private List<String> run() {
        host.runStartedServices();
        List<String> got = new ArrayList<>(results);
        results.clear();
        return got;
    }

    private void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The default of that type is a media-store entry of that type in its folder, a copy of the asset. */
    private void assertDefault(int type, String flag, String folder, String asset) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor entry = app.getContentResolver().query(uri,
                new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(0));
        assertEquals(folder + "/", entry.getString(1));
        assertArrayEquals(read(app.getAssets().open(asset)), read(app.getContentResolver().openInputStream(uri)));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void alarmNotificationAndRingtoneBecomeDefaults() throws IOException {
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList(SET), run());
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "tone_a.wav");
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(Arrays.asList(SET), run());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "tone_b.wav");
        choose(1, R.string.audio_context_menu_ringtone);
        assertEquals(Arrays.asList(SET), run());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_b.wav");
    }

    @Test
    public void writeSettingsScreenDecides() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.obdenix"), settings.getData());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), run());

        choose(0, R.string.audio_context_menu_alarm_sound);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(Collections.emptyList(), run());

        choose(0, R.string.audio_context_menu_alarm_sound);
        clickOk();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(SET), run());
    }

    @Test
    public void storagePermissionIsAskedFor() {
        shadowOf(app).denyPermissions(STORAGE);
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.emptyList(), run());
        choose(1, R.string.audio_context_menu_notification_sound);
        System.out.println("DBG req " + shadowOf(activity).getLastRequestedPermission().requestCode + " toast " + ShadowToast.getTextOfLatestToast() + " dlg " + ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("DBG svc " + shadowOf(app).peekNextStartedService() + " toast " + ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(SET), run());

        // When a reason is due, the request waits for the user's OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        clickOk();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() {
        String alarm = activity.getString(R.string.alarm_sound);
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, alarm), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, alarm),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = longPress(0);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
        activity.onContextItemSelected(menu.add(1, 0, 0, "Ringtone"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), run());
    }

    @Test
    public void shareDescribesRowOrScreen() {
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        AudioItem item = playlist.getItem(0);
        item.artist = "Band";
        item.album = "Album";
        item.year = "1999";
        choose(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.listening_to, "Tone A (Band, Album, 1999) tone_a.wav"),
                send.getStringExtra(Intent.EXTRA_TEXT));

        playlist.setCurrentIndex(-1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio599706_activity_title)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        playlist.setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone B tone_b.wav"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlTrackIsFetchedAndAFailedCopyBroadcastsError() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/song.wav");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? 8 : -1);
                exchange.getResponseBody().write(found ? "RIFFdata".getBytes("UTF-8") : new byte[0]);
                exchange.close();
            }
        });
        server.start();
        try {
            for (String path : new String[]{"song.wav", "gone.wav"}) {
                Intent intent = new Intent(app, SetRingtoneService.class);
                intent.putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem("http://localhost:" + server.getAddress().getPort() + "/" + path, "Song", "", AudioItem.Type.URL));
                intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
                intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                app.startService(intent);
                if (path.equals("song.wav")) {
                    assertEquals(Arrays.asList(SET), run());
                }
            }
            assertEquals(Arrays.asList(SetRingtoneService.ERROR), run());
        } finally {
            server.stop(0);
        }
        assertEquals("RIFFdata", new String(read(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))), "UTF-8"));
    }
}
