/*
 * Looks up a screen's title by index in a string-array resource, and falls back to the app's name
 * when the index has no entry.
 */
package com.veltafen.hosni;

import android.content.Context;

/**
 * Titles of the app's screens, at the same index as their classes in activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The screen title at index, or the app's name for -1 or an index out of range. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Index -1 takes this branch, and so does any index past the end, such as 5 in a
        // five-entry array.
        if (index < 0 || index >= titles.length) {
            return context.getString(R.string.app_name);
        }
        return titles[index];
    }
}
