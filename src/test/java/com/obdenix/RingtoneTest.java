/*
 * Tests the row long-press menu that makes a track the default alarm, notification or ringtone
 * sound through SetRingtoneService, together with the permission and settings checks that come
 * first, the share entries and a download that breaks. setUp grants what the success path needs:
 * mounted storage, the storage permission and the write-settings app-op. Each test then takes one
 * of these away. choose() picks a menu entry by its shown title. run() executes the started
 * service and returns the RINGTONE_SET or ERROR broadcasts since its last call, so each action is
 * checked as SET or NONE.
 */
package com.obdenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.google.common.io.ByteStreams;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.provider.MediaStore.Audio.Media.IS_ALARM;
import static android.provider.MediaStore.Audio.Media.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.Media.IS_RINGTONE;

/** A track as ringtone, notification or alarm sound from a row's long-press menu; share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The broadcasts of one successful set: a single RINGTONE_SET.
     */
    private static final List<String> SET = Arrays.asList(SetRingtoneService.RINGTONE_SET);
    private static final List<String> NONE = Collections.emptyList();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(app);
    private final List<String> results = new ArrayList<>();
    private Audio599706 activity;

    /** Starts the screen with the host's services, its playlist shown and laid out. */
    static Audio599706 launch(AppHost host) {
        // Offers the host's bindings before the screen is built, then runs the services it started
        // so the playlist is in place before layout.
        host.offerBindings();
        Audio599706 activity = Robolectric.buildActivity(Audio599706.class).setup().get();
        host.runStartedServices();
        // Lays out so the list's rows exist for the tests to press.
        layOut(activity);
        return activity;
    }

    /** A layout pass, as the next frame would make. */
    static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures exactly 480 by 800 pixels and lays out at that size; without a layout pass the
        // RecyclerView creates no view holders, and findViewHolderForAdapterPosition returns null.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    @Before
    public void setUp() {
        // Starts from the case in which setting a sound can go ahead: mounted storage, storage
        // permission granted and the write-settings app-op allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity = launch(host);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Records RINGTONE_SET and ERROR broadcasts in the order they arrive, for run() to return.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setWriteSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op for its uid and package; MODE_ERRORED makes the
        // app see it may not change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private View row(int position) {
        // Lays out again first, since a change to the list or screen may leave rows not yet bound.
        layOut(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row: its context menu. */
    private ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder the way a long-press would, through the screen's
        // context-menu handling.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry with that title from the row's menu. */
    private void choose(int position, int titleId) {
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the shown title, so the entry is found whatever its id or place; every
            // matching entry is selected.
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Runs what the app started: the service's broadcasts since the last run. */
    private List<String> run() {
        host.runStartedServices();
        // Copies then clears results so each call returns only the broadcasts of the services it
        // ran.
        List<String> got = new ArrayList<>(results);
        results.clear();
        return got;
    }

    private void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread, such as the request that follows the OK.
        ShadowLooper.idleMainLooper();
    }

    /** The user's answer to the storage request, back through the system's permission screen. */
    private void answer(int result) {
        // Builds the result the system permission screen returns: the requested names and one int
        // result for each.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{WRITE_EXTERNAL_STORAGE}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{result});
        // Takes the screen's pending for-result start, the permission request, and returns the
        // answer as that request's result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
    }

    /** The default of that type is a media-store entry of that type in its folder, a copy of the asset. */
    private void assertDefault(int type, String flag, String folder, String asset) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Asks the media store entry behind the default for the type flag and relative_path.
        Cursor entry = app.getContentResolver().query(uri, new String[]{flag, "relative_path"}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(0));
        assertTrue(entry.getString(1).startsWith(folder));
        // Compares the whole stored content with the asset, so a partial copy fails.
        assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open(asset)),
                ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void alarmNotificationAndRingtoneBecomeDefaults() throws IOException {
        // Row 0 is tone_a.wav and row 1 tone_b.wav; each choice runs the service once and yields
        // one RINGTONE_SET.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(SET, run());
        assertDefault(RingtoneManager.TYPE_ALARM, IS_ALARM, Environment.DIRECTORY_ALARMS, "tone_a.wav");
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(SET, run());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "tone_b.wav");
        choose(1, R.string.audio_context_menu_ringtone);
        assertEquals(SET, run());
        assertDefault(RingtoneManager.TYPE_RINGTONE, IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_b.wav");
    }

    @Test
    public void writeSettingsScreenDecides() {
        // With write settings refused, choosing a sound first shows a dialog, and OK opens the
        // system's manage-write-settings screen for this package.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.obdenix"), settings.getData());
        // Coming back cancelled sets nothing.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(NONE, run());

        choose(0, R.string.audio_context_menu_alarm_sound);
        // Cancelling the dialog instead of pressing OK also sets nothing.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(NONE, run());

        choose(0, R.string.audio_context_menu_alarm_sound);
        clickOk();
        // The app-op is allowed while the settings screen is open; coming back with RESULT_OK then
        // lets the set run.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(SET, run());
    }

    @Test
    public void storagePermissionIsAskedFor() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With the storage permission denied, the choice requests WRITE_EXTERNAL_STORAGE before
        // any service runs.
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial sets nothing; after a second choice, a grant lets the set run.
        answer(PERMISSION_DENIED);
        assertEquals(NONE, run());
        choose(1, R.string.audio_context_menu_notification_sound);
        answer(PERMISSION_GRANTED);
        assertEquals(SET, run());

        // When a reason is due, the request waits for the user's OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // No permission screen has started yet: the request waits for the OK in the explanation
        // dialog.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        clickOk();
        answer(PERMISSION_GRANTED);
        assertEquals(SET, run());
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() {
        String alarm = activity.getString(R.string.alarm_sound);
        // Row 2 is the LIVE stream, which is refused with a toast naming the alarm sound.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, alarm), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only external storage is refused the same way, with its own message.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, alarm),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device without a phone the menu offers no entry in group 1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = longPress(0);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
        // An entry in group 1 titled Ringtone is added by hand to reach the refusal for a device
        // without a phone; the toast explains it and no service runs.
        activity.onContextItemSelected(menu.add(1, 0, 0, "Ringtone"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(NONE, run());
    }

    private String shared() {
        // Consumes the next started activity, the share intent, and returns its text.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDescribesRowPlayingTrackOrScreen() {
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        AudioItem item = playlist.getItem(0);
        // Artist, album and year set on row 0's item appear in its share text, in parentheses
        // after the title and before the URL.
        item.artist = "Band";
        item.album = "Album";
        item.year = "1999";
        choose(0, R.string.audio_context_menu_share);
        // peek leaves the intent in place, so shared() below reads this same one.
        Intent send = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.listening_to, "Tone A (Band, Album, 1999) tone_a.wav"), shared());

        // Here the menu's share describes the screen by its title; once index 1 is current it
        // describes Tone B instead.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio599706_activity_title)),
                shared());
        playlist.setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone B tone_b.wav"), shared());

        // Maps every file descriptor to the data source "asset" and registers it with a 5000 ms
        // duration and no preparation delay, so the shadow player can prepare the tapped asset
        // row.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Tapping row 0 starts playback through the audio service; idling the main looper lets the
        // player's callbacks run.
        row(0).performClick();
        host.runStartedServices();
        ShadowLooper.idleMainLooper();
        // Though index 1 is current again, share now names the playing Tone A, with the URL
        // outside the listening_to text.
        playlist.setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone A") + " tone_a.wav", shared());
        // Ends the audio service that the tap started.
        host.service(AudioService.class).onDestroy();
    }

    @Test
    public void aBrokenDownloadBroadcastsErrorAndLeavesTheMediaStoreAsItWas() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back below.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            @Override
            public void run() {
                // try-with-resources closes the socket after the write, which cuts the response
                // short.
                try (Socket socket = server.accept()) {
                    // A chunk announced as 256 bytes ends after 10: the connection breaks part-way.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n"
                            + "RIFF012345").getBytes("US-ASCII"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Counts the media store's audio entries beforehand so that any partial entry left behind
        // would show.
        int entries = app.getContentResolver().query(media, null, null, null, null).getCount();
        Intent intent = new Intent(app, SetRingtoneService.class);
        // A URL item whose download breaks, to be set as the notification sound.
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(
                "http://localhost:" + server.getLocalPort() + "/cut.wav", "Cut", "", AudioItem.Type.URL));
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        // The service reports one ERROR and no RINGTONE_SET.
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), run());
        server.close();
        // No default notification sound was set, and the entry count is unchanged.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(entries, app.getContentResolver().query(media, null, null, null, null).getCount());
    }
}
