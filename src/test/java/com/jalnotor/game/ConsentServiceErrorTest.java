package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.reported;
import static com.jalnotor.game.AppTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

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

/** Service errors are reported, and complete the policies with the default control opted in. */
@RunWith(RobolectricTestRunner.class)
public class ConsentServiceErrorTest {

    @Test
    public void serviceErrorsAreReportedAndCompleteThePolicies() throws Exception {
        File policies = new File(Files.createTempDirectory("consent").toFile(), "policies.json");
        HttpServer service = ConsentService.start(0, policies);
        AppTestSupport.saveSettings("gdpr_path", ConsentService.policiesUrl(service));

        // The policy file is missing: the service answers 500.
        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();
        ActivityController<bfgGdprDialogHost> host = AppTestSupport.startedHost();
        waitUntil(() -> host.get().isFinishing(), 10000);
        assertTrue(game.get().finishedShowingPolicies());
        assertTrue(game.get().didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        assertTrue(reported(101).call());

        // A policy without its id fails the config's requirements.
        Files.write(policies.toPath(), "[{\"title\":\"Terms\",\"text\":\"Play fair.\"}]".getBytes("UTF-8"));
        game.pause().stop().start().resume();
        waitUntil(reported(106), 5000);

        // Consent was not required on that start, and the next start checks again.
        int requests = ConsentService.requestCount();
        game.pause().stop().start().resume();
        waitUntil(() -> ConsentService.requestCount() > requests, 5000);
        service.stop(0);
    }
}
