/*
 * Builds the connect dialog from R.layout.custom_dialog rather than a platform dialog layout. The
 * Builder only stores a title and two labelled buttons with their listeners; create() inflates the
 * view, fills the address field from the ConnectIP preferences and wires both buttons. The
 * negative button writes the typed address back before its listener runs, so anything that
 * listener starts reads the new value from those preferences. The positive button only calls its
 * listener.
 */
package com.lordetec.switches;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** The connect dialog: the switcher's address, saved in preferences ConnectIP under "ip". */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * The setters store values and return the builder for chaining, and nothing is read until
     * create(). A title or label that was never set is null, which setText shows as empty text.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Drops the platform title bar, so the only title shown is the TextView in the layout.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
            dialog.setContentView(layout);

            final SharedPreferences prefs = context.getSharedPreferences("ConnectIP", Context.MODE_PRIVATE);
            final EditText address = layout.findViewById(R.id.address);
            address.setText(prefs.getString("ip", ""));
            ((TextView) layout.findViewById(R.id.title)).setText(title);

            Button positive = layout.findViewById(R.id.positiveButton);
            positive.setText(positiveText);
            // With no listener a tap does nothing. No code here dismisses the dialog on either
            // button, so closing it is left to the listener.
            positive.setOnClickListener(v -> {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });

            // This button saves the address before its listener runs, which connects to it.
            Button negative = layout.findViewById(R.id.negativeButton);
            negative.setText(negativeText);
            negative.setOnClickListener(v -> {
                // commit() writes the preferences before the listener runs, so a TcpClient that
                // the listener starts reads this address from ConnectIP/ip.
                prefs.edit().putString("ip", address.getText().toString()).commit();
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            return dialog;
        }
    }
}
