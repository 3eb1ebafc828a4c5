package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.app;
import static com.jalnotor.game.AppTestSupport.logs;
import static com.jalnotor.game.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgManager;

import consentservice.ConsentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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

        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();
        BFGameWrapperNativeActivity activity = game.get();
        ActivityController<bfgGdprDialogHost> host = AppTestSupport.startedHost();
        // The player closes the error dialog, and with it the host, before any policy is answered.
        AppTestSupport.dialogTitled(app().getString(com.telvator.bfglib.R.string.network_error_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pause().stop().destroy();
        assertFalse(activity.finishedShowingPolicies());

        // Back online: the policies are checked again. The first list ever fetched is empty, so the
        // default control is opted in. A listener removed during the fetch hears of the completion
        // when it returns.
        AppTestSupport.RecordingListener listener = new AppTestSupport.RecordingListener();
        bfgManager.addPolicyListener(listener);
        AppTestSupport.setOnline(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        while (listener.events.isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        bfgManager.removePolicyListener(listener);
        ActivityController<bfgGdprDialogHost> secondHost = AppTestSupport.startedHost();
        waitUntil(() -> secondHost.get().isFinishing(), 5000);
        assertTrue(activity.finishedShowingPolicies());
        assertTrue(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        bfgManager.addPolicyListener(listener);
        assertEquals(Arrays.asList("willShow", "completed"), listener.events);

        // Consent is no longer required. A start while offline, or one whose fetch finds no
        // service, leaves the next start free to check again.
        AppTestSupport.setOnline(false);
        game.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        int port = service.getAddress().getPort();
        service.stop(0);
        AppTestSupport.setOnline(true);
        game.pause().stop().start().resume();
        waitUntil(() -> logs("bfgGdprManager").contains("Unable to fetch policies - network error"), 5000);
        service = ConsentService.start(port, policies);
        game.pause().stop().start().resume();
        waitUntil(() -> ConsentService.requestCount() == 2, 5000);
        service.stop(0);
    }
}
