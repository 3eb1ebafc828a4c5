/*
 * A saved "hasLaunchedBefore" flag with no network, so no policy fetch, still leaves the default
 * control accepted after start.
 */
package com.jalnotor.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void launchAfterUpgradeWithNoFetchOptsTheDefaultControlIn() throws Exception {
        AppTestSupport.saveSettings("hasLaunchedBefore", true);
        AppTestSupport.setOnline(false);
        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();

        assertTrue(activity.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
    }
}
