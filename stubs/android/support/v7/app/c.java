// Stand-in for the support library's AlertDialog under its obfuscated names: c is the dialog and
// c.a its Builder. Each Builder call is handed to the framework AlertDialog it configures.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** setMessage. */
        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** setPositiveButton, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** setCancelable(true). */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** setView. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** create. */
        public c b() {
            return dialog;
        }
    }
}
