package com.soldaza.savvydev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Values of theme attributes. */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The colour a theme attribute gives, 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource a theme attribute names, 0 when the theme does not set it. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context with a theme (such as the toolbar's) laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabledAlpha, as for a control that is off. */
    public static int getDimmedColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            float alpha = values.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            values.recycle();
        }
    }

    /** The colorPrimary of the app's theme with themeRes laid over it. */
    public static int getPrimaryColor(Context context, int themeRes) {
        return resolveColor(getThemedContext(context, themeRes), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
