/*
 * Plays one session and prints what happens rather than asserting. The app starts against the
 * local consent service with the default policy file, and each newly shown dialog is printed and
 * its positive button pressed until the dialog host finishes. Then the activity's answers are
 * printed, a game alert is shown and closed, and a purchase is logged. Teardown goes in order: the
 * activity is destroyed and the looper idled, so its lifecycle calls are echoed before the server
 * stops. Once ShadowLog.stream is set, log lines go to standard output between the "screen:" and
 * "player taps:" lines.
 */
package com.jalnotor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;

import consentservice.ConsentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app under Robolectric, its Android host, against the consent-service stand-in, and
 * plays it as a player would, accepting each policy: mvn -q test -Dtest=RunApp
 * The log lines show what reaches the library and the stand-ins; "screen:" lines what the player sees.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * Prints the dialog's title in brackets followed by its message.
     */
    private static void show(AlertDialog dialog) {
        System.out.println("screen: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
    }

    @Test
    public void run() throws Exception {
        // Printed before the log stream is set, so the Facebook entries captured at app start are
        // still shown.
        System.out.println("app start: " + AppTestSupport.logs("Facebook"));
        ShadowLog.stream = System.out;
        HttpServer service = ConsentService.start(0, new File(ConsentService.DEFAULT_POLICIES));
        AppTestSupport.saveSettings("gdpr_path", ConsentService.policiesUrl(service));

        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();
        ActivityController<bfgGdprDialogHost> host = AppTestSupport.startedHost();
        System.out.println("screen: progress while the policies load");
        AlertDialog shown = null;
        // The loop has no timeout; it ends only when the host finishes after the last answer.
        while (!host.get().isFinishing()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with the last tapped dialog keeps a dialog that is still the latest from
            // being tapped twice.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                show(dialog);
                System.out.println("player taps: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BFGameWrapperNativeActivity activity = game.get();
        System.out.println("game: finishedShowingPolicies=" + activity.finishedShowingPolicies()
                + " didAcceptPolicyControl(THIRDPARTYTARGETEDADVERTISING)=" + activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));

        activity.showAlert("Level complete", "You earned 3 stars", "Continue", "GameManager", "OnAlertClosed", "level1");
        show(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.logPurchaseEvent(0.99, "USD");
        game.pause().stop().destroy();
        // Runs work posted by the teardown so its log lines appear before the service stops.
        shadowOf(Looper.getMainLooper()).idle();
        service.stop(0);
    }
}
