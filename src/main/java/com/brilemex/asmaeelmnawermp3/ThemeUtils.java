/*
 * Reads a single colour or resource attribute from a theme through a one-entry TypedArray, and
 * derives text colours from a background colour. Each resolver obtains, reads and recycles its own
 * array. Recycling hands the array back to the framework, so it must not be read afterwards.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours read from themes, and colours derived from them.
 */
public class ThemeUtils {
    /** The colour the current theme gives the attribute, 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource the current theme's attribute points at, 0 when it points at none. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The background colour (colorPrimary) that the theme or style gives, 0 when none. */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads colorPrimary from the given style resource instead of the context's current theme,
        // so another theme can be inspected.
        TypedArray values = context.obtainStyledAttributes(themeResId,
            new int[] {R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** White on a dark background, black on a light one. */
    public static int getForegroundColor(int background) {
        // Weighted sum of the channels, with weights totalling 1.0, divided by 255, giving 0 to 1
        // and ignoring alpha. Pure red 0xFF0000 gives 0.299, so white is chosen; yellow 0xFFFF00
        // gives 0.886, so black is chosen.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
            + 0.114 * Color.blue(background)) / 255;
        // A luminance of exactly 0.5 counts as dark.
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour blended halfway toward the background colour. */
    public static int getDimmedColor(int background, int foreground) {
        // Every channel, alpha included, is the integer mean rounded down; for example, red values
        // 255 and 0 give 127.
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
            (Color.red(background) + Color.red(foreground)) / 2,
            (Color.green(background) + Color.green(foreground)) / 2,
            (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
