/*
 * Starts the Audio599706 screen under Robolectric and checks what it first shows. An AppHost built
 * on the test application offers its bindings before the activity is built. It runs the services
 * that were started only after setup returns. The decor view is then measured and laid out at 480
 * by 800 so the list has rows, and it is drawn into a PNG. The screen is checked against its
 * resources: the title, one adapter item per track title, idle player controls and the options
 * menu entries with their submenus.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the README runs it: Audio599706 under Robolectric with AppHost as its host. It prints the
 * title and the rows shown and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheScreen() throws Exception {
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        // The bindings are offered before setup(), which runs create, start and resume, so binds
        // made during those steps can find them.
        host.offerBindings();
        ActivityController<Audio599706> controller = Robolectric.buildActivity(Audio599706.class);
        Audio599706 activity = controller.setup().get();
        // Services started while the activity was being set up run here, after it has resumed.
        host.runStartedServices();
        // The action bar builds its menu on the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View decor = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout gives the RecyclerView bounds, so it binds the
        // visible rows that the loop below reads and the bitmap shows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        System.out.println("Title: " + activity.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio599706_track_titles);
        // The adapter counts every title, but the loop below reads only the rows laid out on
        // screen, so getChildCount() may be less than titles.length.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView row = (TextView) recycler.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("Row " + i + ": " + row.getText());
            // Child i matches title i because the list is at its top, and contains is used because
            // a row's text may hold more than the title.
            assertTrue(row.getText().toString().contains(titles[i]));
        }
        // The bitmap is the same size as the layout, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());

        assertEquals(activity.getString(R.string.Audio599706_activity_title), activity.getTitle().toString());
        // Nothing is playing yet, so play shows, pause is gone, no track is named and both times
        // read 0:00.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.repeat_mode, R.id.shuffle_mode, R.id.stop,
                R.id.goto_current_track}) {
            assertNotNull(menu.findItem(id));
        }
        // There are three repeat choices and two shuffle choices, which ThemeTest clicks as
        // repeat_mode_off, single, all and shuffle_mode_on.
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
    }
}
