package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for a shrunk support library name: hands on to MenuItemCompat's action views. */
public class m {
    public static MenuItem a(MenuItem item, View view) {
        return MenuItemCompat.setActionView(item, view);
    }

    public static MenuItem b(MenuItem item, int resId) {
        return MenuItemCompat.setActionView(item, resId);
    }
}
