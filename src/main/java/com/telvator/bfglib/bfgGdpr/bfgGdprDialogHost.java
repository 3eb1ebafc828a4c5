/*
 * Registers for its three notifications, then replays whatever show request bfgSettings still
 * holds, so a show stored before this activity existed is not lost. Each show clears its settings
 * key, so it is not replayed on a later create. Policies are walked one at a time by index: each
 * button press posts the answer, advances the index and shows the next policy. Once the index
 * passes the end, it posts gdpr_policies_completed.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The screen that bfgGdprManager starts: progress while policies are fetched, then each policy in
 * turn, or the error dialog. It shows what the manager left in bfgSettings at create, and later
 * what the manager posts; a new show replaces the one before.
 */
public class bfgGdprDialogHost extends Activity {

    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mPolicies;
    private int mPolicyIndex;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        // Registered before the settings are read so that shows posted from now on reach this
        // activity. The center calls the on_* methods below by name, so they must stay public and
        // take one NSNotification.
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_policies", "gdpr_show_policies", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_error", "gdpr_show_error", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_finish_dialog", "gdpr_finish_dialog", null);

        // A finish stored before this activity existed ends it at once, before any dialog is
        // built.
        if (bfgSettings.getBoolean("gdpr_finish_dialog", false)) {
            finish();
            return;
        }
        @SuppressWarnings("unchecked") Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) bfgSettings.get("gdpr_show_policies");
        if (policies != null) {
            showPolicies(policies);
        }
        @SuppressWarnings("unchecked") Hashtable<String, String> error = (Hashtable<String, String>) bfgSettings.get("gdpr_show_error");
        if (error != null) {
            showError(error);
        }
    }

    @SuppressWarnings("unchecked")
    public void on_show_policies(NSNotification notification) {
        // The object must be a Bundle holding the policy vector under gdpr_dialog_configs. Any
        // other object throws ClassCastException, which the center catches and logs.
        Bundle bundle = (Bundle) notification.getObject();
        showPolicies((Vector<bfgGdprConfig.bfgGdprPolicyConfig>) bundle.getSerializable("gdpr_dialog_configs"));
    }

    @SuppressWarnings("unchecked")
    public void on_show_error(NSNotification notification) {
        showError((Hashtable<String, String>) notification.getObject());
    }

    public void on_finish_dialog(NSNotification notification) {
        finish();
    }

    private void showPolicies(Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        // Cleared first so that a later create of this screen does not replay the same policies.
        bfgSettings.set("gdpr_show_policies", null);
        mPolicies = policies;
        mPolicyIndex = 0;
        showNextPolicy();
    }

    private void showNextPolicy() {
        // An empty list posts completion straight away without showing any dialog.
        if (mPolicyIndex >= mPolicies.size()) {
            post("gdpr_policies_completed", null);
            return;
        }
        final bfgGdprConfig.bfgGdprPolicyConfig policy = mPolicies.get(mPolicyIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(policy.title).setMessage(policy.text).setCancelable(false);
        builder.setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer("gdpr_policy_accepted", policy);
            }
        });
        // Only a policy with controls can be declined.
        if (!policy.controls.isEmpty()) {
            builder.setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer("gdpr_policy_declined", policy);
                }
            });
        }
        show(builder);
        // Posted after each policy's dialog is opened, with the policy id as the object.
        post("gdpr_policy_shown", policy.id);
    }

    private void answer(String notificationName, bfgGdprConfig.bfgGdprPolicyConfig policy) {
        Bundle bundle = new Bundle();
        bundle.putString("policy_id", policy.id);
        bundle.putSerializable("controls", policy.controls);
        post(notificationName, bundle);
        // The answer is posted before the index moves, so listeners hear answers in policy order.
        // With 3 policies, answering the one at index 2 moves the index to 3, and the next call
        // posts completion.
        mPolicyIndex++;
        showNextPolicy();
    }

    private void showError(Hashtable<String, String> config) {
        bfgSettings.set("gdpr_show_error", null);
        // Title and message come from the table's title and message keys; Close only finishes the
        // activity and posts nothing.
        show(new AlertDialog.Builder(this).setTitle(config.get("title")).setMessage(config.get("message")).setCancelable(false)
                .setPositiveButton(R.string.gdpr_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }));
    }

    private void show(AlertDialog.Builder builder) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // builder.show both creates and displays the dialog, so mDialog always refers to the one
        // on screen.
        mDialog = builder.show();
    }

    private void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // A null name and object remove all three registrations, so notifications stop reaching a
        // destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this, null, null);
        super.onDestroy();
        // isChangingConfigurations tells the manager whether the screen is only being recreated,
        // for example by a rotation, rather than the flow ending.
        bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
    }
}
