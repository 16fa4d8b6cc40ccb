/*
 * Opens a dialog activity for one account and topic, asks the content provider for that topic's
 * config, and shows its "body" string in a simple alert with one OK button.
 */
package net.vallara.autopilot.rtot;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;
import net.vallara.autopilot.utils.DialogActivity;
import net.vallara.autopilot.utils.ProviderUtils;

/**
 * Shows the "body" variation of an RTOT popup topic, read through the provider's topic config call.
 */
public class TestAlertActivity extends DialogActivity {

    /**
     * Puts the account and topic id under the same keys that createDialog reads back from the
     * launch intent.
     */
    public static void start(Context context, String accountName, String topicId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", accountName);
        extras.putString("EXTRA_KEY_TOPIC_ID", topicId);
        DialogActivity.launchActivity(context, TestAlertActivity.class, extras);
    }

    /**
     * Finishes without a dialog when the topic config or its body is missing.
     */
    @Override
    protected AlertDialog createDialog() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", getIntent().getStringExtra("EXTRA_KEY_ACCOUNT_ID"));
        extras.putString("EXTRA_KEY_TOPIC_ID", getIntent().getStringExtra("EXTRA_KEY_TOPIC_ID"));
        // Forwards the two ids as extras to the provider call and returns the provider's result
        // bundle.
        Bundle result = ProviderUtils.callProvider(this, AutopilotProvider.getUri(this), "CALL_GET_TOPIC_CONFIG", null, extras);
        // The bundle comes from the provider, so it needs the class loader of TopicConfig before
        // its parcelable can be read back.
        result.setClassLoader(TopicConfig.class.getClassLoader());
        TopicConfig topicConfig = result.getParcelable("EXTRA_KEY_TOPIC_CONFIG");

        // A missing config and a missing body both become "", and both paths finish the activity.
        String body = topicConfig == null ? "" : topicConfig.getString(this, "body", "");
        if (TextUtils.isEmpty(body)) {
            finish();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(body);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so only the OK button ends it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
