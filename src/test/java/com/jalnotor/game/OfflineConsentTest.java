package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.app;
import static com.jalnotor.game.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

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

/** Offline, the player sees the network error; consent stays required until connectivity returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineConsentTest {

    @Test
    public void networkErrorThenRecheckWhenConnectivityReturns() throws Exception {
        File policies = File.createTempFile("policies", ".json");
        Files.write(policies.toPath(), "[]".getBytes("UTF-8"));
        HttpServer service = ConsentService.start(0, policies);
        AppTestSupport.saveSettings("gdpr_path", ConsentService.policiesUrl(service));
        AppTestSupport.setOnline(false);

        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();
        ActivityController<bfgGdprDialogHost> host = AppTestSupport.startedHost();
        // The player closes the error dialog, and with it the host, before any policy is answered.
        AppTestSupport.dialogTitled(app().getString(com.telvator.bfglib.R.string.network_error_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pause().stop().destroy();
        assertFalse(activity.finishedShowingPolicies());

        // Back online: the policies are checked again. The first list ever fetched is empty, so the
        // default control is opted in.
        AppTestSupport.setOnline(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<bfgGdprDialogHost> secondHost = AppTestSupport.startedHost();
        waitUntil(() -> secondHost.get().isFinishing(), 5000);
        assertTrue(activity.finishedShowingPolicies());
        assertTrue(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        service.stop(0);
    }
}
