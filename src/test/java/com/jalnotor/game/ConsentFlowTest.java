/*
 * Drives the whole first-start consent flow against a local consent service and then restarts the
 * game twice. The default policy file is copied to a temporary file that the test can later
 * overwrite, and the saved "gdpr_path" setting points the app at the server before the activity is
 * built. The test answers the dialogs through the dialog host, waits for the host to finish, and
 * checks the activity's answers and the logged calls. It then restarts with an unchanged list and
 * with a broken answer, reading the service's shared request counter and the reporting log.
 */
package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.dialogTitled;
import static com.jalnotor.game.AppTestSupport.logs;
import static com.jalnotor.game.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;

import consentservice.ConsentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The first start shows each policy in turn and saves the answers; later starts show nothing. */
@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    @Test
    public void policiesAreShownInOrderAndTheAnswersKept() throws Exception {
        File policies = File.createTempFile("policies", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the file, and a
        // plain copy onto it would throw FileAlreadyExistsException.
        Files.copy(new File(ConsentService.DEFAULT_POLICIES).toPath(), policies.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        HttpServer service = ConsentService.start(0, policies);
        // Must run before the activity is built, so the library finds the settings file as an
        // earlier run would have left it.
        AppTestSupport.saveSettings("gdpr_path", ConsentService.policiesUrl(service));

        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();
        BFGameWrapperNativeActivity activity = game.get();
        // Fails the test unless the next activity the app started is the dialog host.
        ActivityController<bfgGdprDialogHost> host = AppTestSupport.startedHost();
        // Until the player answers, the policies are unfinished and the control reads as declined.
        assertFalse(activity.finishedShowingPolicies());
        assertFalse(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));

        AlertDialog privacy = dialogTitled("Privacy Policy");
        // The privacy policy's negative button is hidden, so it can only be accepted.
        assertEquals(View.GONE, privacy.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Declines the second policy, which sets the control that is checked below.
        dialogTitled("Personalised Ads").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> host.get().isFinishing(), 5000);

        assertTrue(activity.finishedShowingPolicies());
        assertFalse(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        // Declining the control reaches the Facebook class as a request to limit event and data
        // usage.
        assertTrue(logs("Facebook").contains("setLimitEventAndDataUsage true"));
        // Ends the host's lifecycle before the game restarts.
        host.pause().stop().destroy();

        // The next start fetches again but finds nothing new to show.
        game.pause().stop().start().resume();
        // Two requests: the first start's fetch plus this restart's.
        waitUntil(() -> ConsentService.requestCount() == 2, 5000);
        // Gives the second fetch's answer half a second to be handled; a policy to show would
        // start the host again within that time.
        long answered = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > answered, 5000);
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());

        // A service error on a later start keeps the declined control declined.
        Files.write(policies.toPath(), "<html>maintenance</html>".getBytes("UTF-8"));
        // The service now answers 200 with an HTML body, and the app reports this with code 104.
        game.pause().stop().start().resume();
        waitUntil(AppTestSupport.reported(104), 5000);
        assertFalse(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        service.stop(0);
    }
}
