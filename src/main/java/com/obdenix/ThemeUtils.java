package com.obdenix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The color the theme gives the attribute, or 0 when it gives none.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id (such as a style) the theme gives the attribute, or 0 when it gives none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The theme's android:colorControlNormal, the color of icons and text on its controls.
     */
    public static int getControlColor(Context context) {
        return getAttributeColor(context, android.R.attr.colorControlNormal);
    }

    /**
     * The context with the style themeId applied over its own theme.
     */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The color dimmed by the theme's android:disabledAlpha, for controls that are off.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
