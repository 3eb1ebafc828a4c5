/*
 * Points the policy fetch at a closed local port. The failure is reported at once with code 100,
 * but the progress screen stays up with no dialog until the 30 s timeout brings up the network
 * error dialog.
 */
package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.waitUntil;
import static org.junit.Assert.assertNull;

import com.telvator.bfglib.R;

import consentservice.ConsentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

/** With the progress screen up and no answer from the service, the error dialog comes after 30 s. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTimeoutTest {

    @Test
    public void progressTimesOutIntoTheNetworkErrorDialog() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so the fetch finds nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppTestSupport.saveSettings("gdpr_path", "http://127.0.0.1:" + closedPort + ConsentService.POLICIES_PATH);

        Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();
        AppTestSupport.startedHost();
        waitUntil(AppTestSupport.reported(100), 5000);
        // The failure was reported, yet no dialog is shown before the timeout.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // dialogTitled waits up to 35 s, past the 30 s timeout.
        AppTestSupport.dialogTitled(AppTestSupport.app().getString(R.string.network_error_title));
    }
}
