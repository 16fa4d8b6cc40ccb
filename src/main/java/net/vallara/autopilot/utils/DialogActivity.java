/*
 * Base class for activities that exist only to show one AlertDialog, and that can be launched from
 * a context that is not an activity. Subclasses build the dialog in createDialog. onResume shows
 * it once per instance, and dismissing it finishes the activity through onDismiss. Window flags
 * let it appear over the lock screen and wake the display.
 */
package net.vallara.autopilot.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public abstract class DialogActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    private AlertDialog alertDialog;
    private boolean dialogShown = false;

    public static void launchActivity(Context context, Class targetActivity, Bundle extras) {

        Intent intent = new Intent(context, targetActivity);
        // Needed to start an activity from a context that is not an activity, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (extras != null) {
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }


    protected abstract AlertDialog createDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the window show over the lock screen, turn the screen on and keep it on while the
        // window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // dialogShown stops a later onResume, for example after returning from another app, from
        // building a second dialog.
        if (!dialogShown) {
            dialogShown = true;
            alertDialog = createDialog();
            if (alertDialog != null) {
                alertDialog.show();
                // The buttons exist only after show(), so their text case is changed afterwards.
                alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setAllCaps(false);
                alertDialog.getButton(Dialog.BUTTON_POSITIVE).setAllCaps(false);
                // From here on, the activity closes whenever the dialog goes away.
                alertDialog.setOnDismissListener(this);
            }
        }
    }

    @Override
    protected void onStop() {
        // Only when finishing; a plain stop, such as going to the home screen, keeps the dialog
        // for when the activity comes back.
        if (isFinishing() && alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A configuration change destroys the activity without finishing it: its dialog goes with
        // it, without finishing the activity, and the new instance shows its own.
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }
        super.onDestroy();
    }
}
