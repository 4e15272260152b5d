/*
 * Static helpers that resolve attributes against a context's theme. The colour lookups read a
 * one-attribute TypedArray and recycle it as soon as the value is taken.
 */
package com.veltafen.hosni;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeUtils {

    /** The resource id an attribute of the theme points at, 0 when it is not set. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs=true follows references to the final value. The method returns 0 when the
        // attribute is absent, and resourceId is also 0 when the final value is not a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with the theme's disabled alpha applied. */
    public static int getDimmedTextColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabledAlpha. Example: alpha 255 × 0.5 = 127.5, rounded to
        // 128; the red, green and blue parts are kept.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour an attribute of the theme holds, or the default colour of its state list. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // Returns 0, transparent black, when the theme does not set the attribute.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
