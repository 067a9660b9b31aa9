/*
 * Builds a dialog from the custom_alert layout with a message and three button slots, each shown
 * or hidden by whether a label is given. The static helpers create the dialog, fill it through
 * showAlert and return it already showing, and they never give the neutral slot a label. Callers
 * read getResult once the dialog is dismissed.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message dialog with up to three buttons. A button dismisses it, and getResult then tells which
 * one as DialogInterface.BUTTON_*; any other close leaves 0.
 */
class CustomAlert extends Dialog implements View.OnClickListener {
    /**
     * Stays 0 until a button is clicked, since none of the BUTTON_* constants is 0.
     */
    private int result;

    public CustomAlert(Context context) {
        super(context);
        // Must come before setContentView; Android throws if a window feature is requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert);
    }

    public static CustomAlert showError(Context context, String message) {
        return show(context, message, context.getString(R.string.alert_ok), null);
    }

    public static CustomAlert showInfo(Context context, String message) {
        return show(context, message, context.getString(R.string.alert_ok), null);
    }

    public static CustomAlert showConfirm(Context context, String message) {
        return show(context, message, context.getString(R.string.alert_yes), context.getString(R.string.alert_no));
    }

    public static CustomAlert showCustom(Context context, String message, String positive, String negative) {
        return show(context, message, positive, negative);
    }

    private static CustomAlert show(Context context, String message, String positive, String negative) {
        CustomAlert alert = new CustomAlert(context);
        alert.showAlert(message, positive, negative, null);
        return alert;
    }

    /**
     * A null label leaves that button out.
     */
    public void showAlert(String message, String positive, String negative, String third) {
        ((TextView) findViewById(R.id.labAlertText)).setText(message);
        setButton(R.id.btnAlertPositive, positive);
        setButton(R.id.btnAlertNegative, negative);
        setButton(R.id.btnAlertNeutral, third);
        show();
    }

    private void setButton(int id, String label) {
        Button btn = findViewById(id);
        btn.setText(label);
        // GONE rather than INVISIBLE, so a missing button takes no layout space.
        btn.setVisibility(label != null ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(this);
    }

    public int getResult() {
        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the three buttons get this listener, so any view not matched here is the neutral
        // one.
        if (v.getId() == R.id.btnAlertPositive)
            result = DialogInterface.BUTTON_POSITIVE;
        else if (v.getId() == R.id.btnAlertNegative)
            result = DialogInterface.BUTTON_NEGATIVE;
        else
            result = DialogInterface.BUTTON_NEUTRAL;
        dismiss();
    }
}
