package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk name of the support library's alert dialog, which no served package
 * holds. Only the builder members the app calls exist; they hand on to android.app.AlertDialog.
 */
public class c {
    /** The dialog parameters the app sets directly. */
    public static final class Params {
        public Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
    }

    /** The builder: b sets the message, a the positive listener, the view, the cancel listener, or creates the dialog. */
    public static class a {
        public final Params a = new Params();
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private View view;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            a.a = context;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog a() {
            return new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(message)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setNegativeButton(a.k, a.l)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
    }
}
