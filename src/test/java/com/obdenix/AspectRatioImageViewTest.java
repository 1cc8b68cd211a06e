/*
 * Builds AspectRatioImageView from an attribute set naming adjust, widthRatio and the
 * music_controls target, gives it a 200x100 drawable, measures it with explicit MeasureSpecs and
 * compares the result as "WxH". The cases cover both adjust flags, a single flag, a capping
 * ancestor, a window without that ancestor, and no drawable, which is checked against a plain
 * ImageView.
 */
package com.obdenix;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sizes itself from its layout attributes and its 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every view names music_controls as its target, so only the test that builds that ancestor is
     * capped by it; the 200x100 drawable fixes a 2:1 ratio.
     */
    private ImageView view(String adjust, String widthRatio) {
        ImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.targetAncestor, "@id/music_controls").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Returning one string lets a failed assertion show both sides at once.
     */
    private static String measure(ImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void bothFlagsFitTheDrawableInTheSpec() {
        // Fitting 200x100 into 300x300 at most: the width bound of 300 wins, and 2:1 gives a
        // height of 150.
        assertEquals("300x150", measure(view("width|height", "1"), 300, AT_MOST, 300, AT_MOST));
        // In a scroll view the height is unspecified at 0: only the width bounds the fit.
        assertEquals("300x150", measure(view("width|height", "1"), 300, EXACTLY, 0, UNSPECIFIED));
    }

    @Test
    public void oneFlagDerivesTheOtherSide() {
        // An exact width of 300 gives a height of 150 at 2:1, and an exact height of 100 gives a
        // width of 200.
        assertEquals("300x150", measure(view("width", "1"), 300, EXACTLY, 0, UNSPECIFIED));
        assertEquals("200x100", measure(view("height", "1"), 0, UNSPECIFIED, 100, EXACTLY));
    }

    @Test
    public void targetAncestorCapsTheWidth() {
        ImageView view = view("width|height", "0.5");
        view.setPadding(10, 0, 10, 0);
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.music_controls);
        // The target is never measured or attached, so the 400 it caps by is given here only
        // through its layout params.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The extra frame puts the target two levels up, so the view must find it as an ancestor,
        // not only as its direct parent.
        FrameLayout inner = new FrameLayout(context);
        target.addView(inner);
        // The 180 left for the drawable gives a height of 90 at 2:1, and the 20 of padding brings
        // the width back to 200.
        inner.addView(view);
        // 400 * 0.5 - 20 padding = 180 for the drawable.
        assertEquals("200x90", measure(view, 1000, AT_MOST, 1000, AT_MOST));
    }

    @Test
    public void targetNamingNoAncestorLeavesTheSizeUncappedInAWindow() {
        // The window holds no music_controls view, so the 0.5 ratio has no effect and the drawable
        // fills the 400 width at 2:1.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = view("width|height", "0.5");
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame, new ViewGroup.LayoutParams(400, 400));
        assertEquals("400x200", measure(view, 400, AT_MOST, 400, AT_MOST));
    }

    @Test
    public void withoutDrawableItMeasuresAsAnImageView() {
        ImageView view = view("width|height", "1");
        // With no drawable and equal padding and specs, the measured size must match a plain
        // ImageView exactly.
        view.setImageDrawable(null);
        view.setPadding(5, 5, 5, 5);
        ImageView plain = new ImageView(context);
        plain.setPadding(5, 5, 5, 5);
        assertEquals(measure(plain, 300, EXACTLY, 300, AT_MOST), measure(view, 300, EXACTLY, 300, AT_MOST));
    }
}
