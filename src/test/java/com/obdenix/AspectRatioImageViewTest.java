package com.obdenix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** Issue 8: AspectRatioImageView sizes itself from its layout attributes and its drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with those attributes and a 200x100 drawable. */
    private AspectRatioImageView view(String adjust, String... more) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    private static void assertSize(ImageView view, int width, int height) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableInTheSpec() {
        AspectRatioImageView view = view("width|height");
        view.measure(spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST));
        assertSize(view, 300, 150);
    }

    @Test
    public void oneFlagDerivesTheOtherSide() {
        AspectRatioImageView wide = view("width");
        wide.measure(spec(300, MeasureSpec.EXACTLY), spec(0, MeasureSpec.UNSPECIFIED));
        assertSize(wide, 300, 150);
        AspectRatioImageView high = view("height");
        high.measure(spec(0, MeasureSpec.UNSPECIFIED), spec(100, MeasureSpec.EXACTLY));
        assertSize(high, 200, 100);
    }

    @Test
    public void targetAncestorCapsTheWidth() {
        AspectRatioImageView view = view("width|height",
                "" + R.attr.targetAncestor, "@id/music_controls", "" + R.attr.widthRatio, "0.5");
        view.setPadding(10, 0, 10, 0);
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.music_controls);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        target.addView(inner);
        inner.addView(view);
        view.measure(spec(1000, MeasureSpec.AT_MOST), spec(1000, MeasureSpec.AT_MOST));
        // 400 * 0.5 - 20 = 180 for the drawable, plus the padding.
        assertSize(view, 200, 90);
    }

    @Test
    public void withoutDrawableItMeasuresAsAnImageView() {
        AspectRatioImageView view = view("width|height");
        view.setImageDrawable(null);
        ImageView plain = new ImageView(activity);
        for (ImageView v : new ImageView[]{view, plain}) {
            v.setPadding(5, 5, 5, 5);
            v.measure(spec(300, MeasureSpec.EXACTLY), spec(300, MeasureSpec.AT_MOST));
        }
        assertSize(view, plain.getMeasuredWidth(), plain.getMeasuredHeight());
    }
}
