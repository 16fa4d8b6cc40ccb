/*
 * Shows a warning text in a titled dialog with one OK button. showWarning stores the text under
 * "warning_message" and launches the activity, and createDialog reads it back from the launching
 * intent.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class WarningAlertActivity extends DialogActivity {

    public static void showWarning(Context context, String warning) {
        Bundle bundle = new Bundle();
        bundle.putString("warning_message", warning);
        DialogActivity.launchActivity(context, WarningAlertActivity.class, bundle);
    }

    @Override
    protected AlertDialog createDialog() {
        Intent intent = getIntent();
        String warningMessage = intent.getStringExtra("warning_message");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(warningMessage);
        builder.setTitle("Autopilot Warning");
        // A null listener still closes the dialog, and the dismiss then finishes the activity
        // through DialogActivity.onDismiss.
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, but the back key still can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
