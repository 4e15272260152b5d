package android.support.v4.content;

import android.content.Context;

/** Stand-in for a shrunk support library name: hands on to ContextCompat. */
public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
