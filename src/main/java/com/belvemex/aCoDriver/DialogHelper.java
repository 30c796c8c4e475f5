/*
 * Runs toasts and dialogs on the activity's UI thread through runOnUiThread, so callers such as
 * the event dispatcher thread may use it directly. ShowOkDialog is a one-button shortcut for
 * ShowDialog. Each dialog raises the display to normal brightness before it is shown and sets it
 * back to dimmed when it is dismissed.
 */
package com.belvemex.aCoDriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DisplayDimManager.DisplayIntensities;

/**
 * Shows toasts and dialogs from any thread on the activity's UI thread. While a dialog is shown the
 * display keeps its normal brightness.
 */
public class DialogHelper {
    private final Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void ShowOkDialog(String title, String message, boolean cancelable, DialogInterface.OnClickListener listener, int icon) {
        // Neither a negative nor a neutral button is added; the positive button is labelled with
        // R.string.ok.
        ShowDialog(title, message, cancelable, activity.getString(R.string.ok), null, listener, null, false, false, icon);
    }

    /**
     * @param neutralText       the neutral button's text, shown when hasNeutralButton
     * @param hasNeutralButton  whether the dialog has a neutral button
     * @param hasNegativeButton whether the dialog has a negative button
     */
    public void ShowDialog(final String title, final String message, final boolean cancelable, final String positiveText, final String negativeText,
                           final DialogInterface.OnClickListener listener, final String neutralText, final boolean hasNeutralButton,
                           final boolean hasNegativeButton, final int icon) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same listener is used for every button, so it must tell them apart by the
                // which argument.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setIcon(icon)
                        .setPositiveButton(positiveText, listener);
                if (hasNegativeButton) {
                    builder.setNegativeButton(negativeText, listener);
                }
                if (hasNeutralButton) {
                    builder.setNeutralButton(neutralText, listener);
                }
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismissal the display goes to Dimmed, whatever its brightness was
                        // before the dialog opened.
                        DataExchanger.displayDimManager.adjustScreenBrightness(DisplayIntensities.Dimmed);
                    }
                });
                // Brightness is raised before show, so the dialog is never shown dimmed.
                DataExchanger.displayDimManager.adjustScreenBrightness(DisplayIntensities.Normal);
                builder.show();
            }
        });
    }
}
