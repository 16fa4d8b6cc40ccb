package net.vallara.autopilot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WarningAlertActivityTest {

    @Test
    public void showWarningShowsTheMessageAndFinishesOnDismiss() {
        Application app = RuntimeEnvironment.getApplication();
        WarningAlertActivity.showWarning(app, "config asset missing");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningAlertActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WarningAlertActivity> controller =
                Robolectric.buildActivity(WarningAlertActivity.class, started).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("config asset missing", shadowOf(dialog).getMessage().toString());
        assertFalse(controller.get().isFinishing());

        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
