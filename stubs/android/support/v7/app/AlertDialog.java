// Stands in for the support library's android.support.v7.app.AlertDialog: its Builder is the
// platform android.app.AlertDialog.Builder, so the dialog it creates is the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** The setters a caller keeps the builder from return this builder, as the support library's do. */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /**
         * Only these two setters return this subclass; the other inherited setters still return
         * the platform Builder, unlike the support library's.
         */
        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }
    }
}
