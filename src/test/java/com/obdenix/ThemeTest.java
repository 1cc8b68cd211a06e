/*
 * Checks how the Audio599706 screen tints its player controls and its shuffle and repeat
 * indicators, first from the toolbar theme and then from a swatch. Each test uses an activity
 * launched through RingtoneTest.launch in a field initializer. JUnit builds a new instance per
 * test, so no state carries over between tests. assertTint checks an ImageView by its colour
 * filter and any other view by its text colour. Expected inactive colours come from
 * ThemeUtils.getInactiveColor on a ToolbarTheme wrapper, so they follow the theme rather than a
 * fixed value.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen's tints come from the toolbar theme, or from the toolbar swatch. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Built once per test instance, so each test method gets a newly launched activity.
     */
    private final Audio599706 activity = RingtoneTest.launch(new AppHost(RuntimeEnvironment.getApplication()));

    /**
     * Any id that does not resolve to an ImageView is cast to TextView, so another view type fails
     * with ClassCastException.
     */
    private void assertTint(int color, int... ids) {
        for (int id : ids) {
            if (activity.findViewById(id) instanceof ImageView) {
                // The expected filter is a new SRC_IN filter of this colour, so both the colour
                // and the mode must match.
                assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                        ((ImageView) activity.findViewById(id)).getColorFilter());
            } else {
                assertEquals(color, ((TextView) activity.findViewById(id)).getCurrentTextColor());
            }
        }
    }

    private ContextThemeWrapper toolbar() {
        return new ContextThemeWrapper(activity, R.style.ToolbarTheme);
    }

    private void assertAccent(int accent) {
        assertTint(accent, R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.track_title, R.id.time_current,
                R.id.time_total);
    }

    @Test
    public void toolbarThemeGivesAccentAndInactiveTint() {
        // ToolbarTheme's control colour is white; the inactive tint is white at the theme's disabled alpha.
        assertAccent(Color.WHITE);
        // Only the RGB part must be white; the alpha just has to be below 255, since its exact
        // value comes from the theme.
        int inactive = ThemeUtils.getInactiveColor(toolbar(), Color.WHITE);
        assertEquals(0xFFFFFF, inactive & 0xFFFFFF);
        assertTrue(Color.alpha(inactive) < 255);
        assertTint(inactive, R.id.indicator_shuffle, R.id.indicator_repeat);

        // With shuffle on and repeat set to single, both indicators take the full accent, and
        // single repeat also swaps the icon to the repeat-one drawable.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTint(Color.WHITE, R.id.indicator_shuffle, R.id.indicator_repeat);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertTint(Color.WHITE, R.id.indicator_repeat);
        // Setting repeat back to off returns its indicator to the inactive tint.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertTint(inactive, R.id.indicator_repeat);
    }

    @Test
    public void swatchColoursTheBarAndControls() {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // The first colour fills the music_controls background and the second becomes the accent
        // for the controls.
        activity.onToolbarSwatchReady(0xFF123456, Color.RED);
        assertEquals(0xFF123456, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertAccent(Color.RED);
        // Shuffle was turned on before the swatch, so it takes red. Repeat is still off, so it
        // gets the inactive colour derived from red under the toolbar theme.
        assertTint(Color.RED, R.id.indicator_shuffle);
        assertTint(ThemeUtils.getInactiveColor(toolbar(), Color.RED), R.id.indicator_repeat);
    }
}
