package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the screen's tints come from the toolbar theme, or from the toolbar swatch. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Audio599706 activity;

    private int tint(int id) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());
        return filter.getColor();
    }

    private void assertAccent(int accent) {
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(accent, tint(id));
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(accent, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void toolbarThemeGivesAccentAndInactiveTint() {
        activity = RingtoneTest.launch(new AppHost(RuntimeEnvironment.getApplication()));
        // ToolbarTheme's control colour is white; the inactive tint is white, dimmed.
        assertAccent(Color.WHITE);
        int inactive = tint(R.id.indicator_shuffle);
        assertEquals(Color.WHITE & 0xFFFFFF, inactive & 0xFFFFFF);
        assertTrue(Color.alpha(inactive) < 255);
        assertEquals(inactive, tint(R.id.indicator_repeat));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Color.WHITE, tint(R.id.indicator_shuffle));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Color.WHITE, tint(R.id.indicator_repeat));
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Color.WHITE, tint(R.id.indicator_repeat));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(inactive, tint(R.id.indicator_repeat));
    }

    @Test
    public void swatchColoursTheBarAndControls() {
        activity = RingtoneTest.launch(new AppHost(RuntimeEnvironment.getApplication()));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        activity.onToolbarSwatchReady(0xFF123456, Color.RED);
        assertEquals(0xFF123456,
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertAccent(Color.RED);
        assertEquals(Color.RED, tint(R.id.indicator_shuffle));
        assertEquals(Color.RED & 0xFFFFFF, tint(R.id.indicator_repeat) & 0xFFFFFF);
        assertTrue(Color.alpha(tint(R.id.indicator_repeat)) < 255);
    }
}
