/*
 * Builds a dialog entirely in code: a padded vertical column holding one message above a positive
 * and a negative button. The constructor creates the three views once. The setters only fill in
 * text, typeface and click handler, so callers create the dialog and then set each part. Nothing
 * in this class dismisses the dialog.
 */
package mobi.alriro.lib.rate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with a yes and a no; the buttons' listeners close it themselves.
 */
public class RateDialog extends Dialog {
    private final TextView message;
    private final Button positiveButton, negativeButton;

    public RateDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels: at density 2.0 this is 32 px, and at 1.5 it is 24 px; rounding
        // covers densities that give fractions.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        message = new TextView(context);
        positiveButton = new Button(context);
        negativeButton = new Button(context);
        // The order of addView is the order on screen: the message on top, then the positive
        // button, then the negative one.
        layout.addView(message);
        layout.addView(positiveButton);
        layout.addView(negativeButton);
        setContentView(layout);
    }

    public void setMessage(int textId, Typeface typeface) {
        message.setText(textId);
        message.setTypeface(typeface);
    }

    public void setPositiveButton(int textId, Typeface typeface, View.OnClickListener listener) {
        setButton(positiveButton, textId, typeface, listener);
    }

    public void setNegativeButton(int textId, Typeface typeface, View.OnClickListener listener) {
        setButton(negativeButton, textId, typeface, listener);
    }

    /**
     * Shared by both public setters so the two buttons are filled in the same way; textId has to
     * name a string resource.
     */
    private static void setButton(Button button, int textId, Typeface typeface, View.OnClickListener listener) {
        button.setText(textId);
        button.setTypeface(typeface);
        button.setOnClickListener(listener);
    }
}
