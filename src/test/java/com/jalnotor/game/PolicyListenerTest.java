package com.jalnotor.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The replay rules of addPolicyListener and removePolicyListener. */
@RunWith(RobolectricTestRunner.class)
public class PolicyListenerTest {

    @Test
    public void listenersAreToldOnlyTheStateTheyMissed() {
        AppTestSupport.setOnline(false);
        Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();

        // A new listener hears the one state in effect: policies will be shown.
        AppTestSupport.RecordingListener listener = new AppTestSupport.RecordingListener();
        bfgManager.addPolicyListener(listener);
        assertEquals(Collections.singletonList("willShow"), listener.events);

        // Removed and re-added with no change in between: nothing is replayed.
        bfgManager.removePolicyListener(listener);
        bfgManager.addPolicyListener(listener);
        assertEquals(Collections.singletonList("willShow"), listener.events);

        // Policies complete while it is removed: it hears nothing then, and the completion on return.
        bfgManager.removePolicyListener(listener);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_policies_completed", null), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("willShow"), listener.events);
        bfgManager.addPolicyListener(listener);
        assertEquals(Arrays.asList("willShow", "completed"), listener.events);

        AppTestSupport.RecordingListener late = new AppTestSupport.RecordingListener();
        bfgManager.addPolicyListener(late);
        assertEquals(Collections.singletonList("completed"), late.events);
    }
}
