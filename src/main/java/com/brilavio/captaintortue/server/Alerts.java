/*
 * Factories for the app's standard dialogs: an indeterminate and a determinate loading dialog
 * titled with the app name, and an error alert whose OK button can run a callback. Each dialog is
 * shown immediately, so the context must be able to host a dialog, typically an Activity.
 */
package com.brilavio.captaintortue.server;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brilavio.captaintortue.R;

public class Alerts {

    public static ProgressDialog loadingDialog(final Context context) {
        // true makes the dialog indeterminate (a spinner with no progress value).
        return ProgressDialog.show(
                context,
                context.getString(R.string.app_name),
                context.getString(R.string.loading),
                true
        );
    }

    public static ProgressDialog loadingDialogWithProgress(final Context context) {
        // false makes the dialog determinate, so the caller is expected to update its progress.
        return ProgressDialog.show(
                context,
                context.getString(R.string.app_name),
                context.getString(R.string.loading),
                false
        );
    }

    public static void showError(final Context context, final String error) {
        // Delegates with a null callback, so OK only closes the dialog.
        showError(context, error, null);
    }

    public static void showError(final Context context, final String error, final Runnable onok) {
        new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.app_name))
            .setMessage(error)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // A null callback is allowed; the dialog closes on OK either way.
                    if (onok != null)
                        onok.run();
                }
            })
            .create()
            .show();
    }

}
