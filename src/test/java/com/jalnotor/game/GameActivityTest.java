/*
 * Builds the game activity under Robolectric with no active network and checks, through captured
 * log tags, what each job hands on. Lifecycle calls are read from the "bfgManager" tag, push
 * events from "bfgReporting", purchase results from "bfgPurchase", alert callbacks from "Unity"
 * and ad events from "Facebook". Receiver registration is checked on the shadow application. Most
 * assertions compare whole log lists, so an extra or reordered call fails them as surely as a
 * missing one.
 */
package com.jalnotor.game;

import static com.jalnotor.game.AppTestSupport.app;
import static com.jalnotor.game.AppTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The game activity's jobs, offline so that no policy fetch leaves the machine. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void offline() {
        // Runs before each test, so every activity starts with no active network info.
        AppTestSupport.setOnline(false);
    }

    /**
     * Returns the class of each receiver registered with the application, in registration order
     * and with duplicates, reached by casting each entry to ShadowApplication.Wrapper.
     */
    private static List<Class<?>> registeredReceivers() {
        List<Class<?>> types = new ArrayList<>();
        for (Object wrapper : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = ((org.robolectric.shadows.ShadowApplication.Wrapper) wrapper).getBroadcastReceiver();
            types.add(receiver.getClass());
        }
        return types;
    }

    @Test
    public void appStartActivatesAppEvents() {
        // The single entry is logged at application start, before any activity is built; no other
        // Facebook call happens here.
        assertEquals(Collections.singletonList("activateApp com.jalnotor.game"), logs("Facebook"));
    }

    @Test
    public void lifecycleReachesTheLibrary() {
        // Snapshot taken before setup, so the check after stop can show that exactly what setup
        // registered is unregistered again.
        List<Class<?>> before = registeredReceivers();
        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup();

        // containsAll rather than equality, since other receivers may be registered too.
        assertTrue(registeredReceivers().containsAll(Arrays.asList(bfgScreenReceiver.class, bfgReachability.class)));
        // Added as policy listener: it hears that policies are about to be shown.
        assertTrue(logs("BFGameWrapper").contains("Policies are being shown"));

        game.pause().stop();
        assertEquals(before, registeredReceivers());
        // A back press finishes the activity, which is the source of the final "activityFinished"
        // entry.
        game.get().onBackPressed();
        assertTrue(game.get().isFinishing());
        // The exact order runs create, initialize, start, resume, pause, stop, finish, each naming
        // the activity's simple class name.
        assertEquals(Arrays.asList("activityCreated BFGameWrapperNativeActivity", "initializeWithActivity BFGameWrapperNativeActivity",
                "start BFGameWrapperNativeActivity", "resume BFGameWrapperNativeActivity", "pause BFGameWrapperNativeActivity",
                "stop BFGameWrapperNativeActivity", "activityFinished BFGameWrapperNativeActivity"), logs("bfgManager"));
    }

    @Test
    public void pushIntentsWithExtrasAreReported() {
        Intent push = new Intent(app(), BFGameWrapperNativeActivity.class).putExtra("campaign", "spring");
        ActivityController<BFGameWrapperNativeActivity> game = Robolectric.buildActivity(BFGameWrapperNativeActivity.class, push).setup();
        // An intent without extras reports nothing, so only the launch intent and the third intent
        // appear below.
        game.newIntent(new Intent());
        game.newIntent(new Intent().putExtra("campaign", "summer"));

        assertEquals(Arrays.asList("{\"event\":\"pushOpened\",\"values\":{\"campaign\":\"spring\"}}",
                "{\"event\":\"pushOpened\",\"values\":{\"campaign\":\"summer\"}}"), logs("bfgReporting"));
    }

    @Test
    public void onlyPurchaseResultsGoToThePurchaseLibrary() {
        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();
        activity.onActivityResult(bfgPurchase.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        // Request code 7 is not the purchase code and must not reach the purchase library.
        activity.onActivityResult(7, Activity.RESULT_OK, null);

        // -1 is the value of Activity.RESULT_OK passed above.
        assertEquals(Collections.singletonList("Purchase result -1 - not paid"), logs("bfgPurchase"));
    }

    @Test
    public void alertButtonSendsItsParamToUnity() {
        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();
        // Arguments: title, message, button text, target object, method, and the param sent when
        // the button is pressed.
        activity.showAlert("Level up", "You reached level 2", "OK", "GameManager", "OnAlertClosed", "levelup");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posts to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("UnitySendMessage GameManager.OnAlertClosed(levelup)"), logs("Unity"));
    }

    @Test
    public void okAndCancelEachSendTheirOwnParamOnce() {
        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();
        // The final two arguments are the params for OK and for cancel.
        activity.showAlert("Quit?", "Leave the level", "Quit", "GameManager", "OnQuit", "yes", "no");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showAlert("Quit?", "Leave the level", "Quit", "GameManager", "OnQuit", "yes", "no");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A back press cancels the second dialog, which sends the cancel param.
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry per dialog: closing the first after OK must not also send "no".
        assertEquals(Arrays.asList("UnitySendMessage GameManager.OnQuit(yes)", "UnitySendMessage GameManager.OnQuit(no)"), logs("Unity"));
    }

    @Test
    public void purchaseEventsNeedAnIsoCurrency() {
        BFGameWrapperNativeActivity activity = Robolectric.buildActivity(BFGameWrapperNativeActivity.class).setup().get();
        activity.logPurchaseEvent(0.99, "USD");
        // The amount appears as the plain decimal 0.99 with the currency code USD.
        assertTrue(logs("Facebook").contains("logPurchase 0.99 USD"));

        // "GEMS" is not an ISO 4217 currency code, so the call throws instead of logging.
        assertThrows(IllegalArgumentException.class, () -> activity.logPurchaseEvent(100, "GEMS"));
    }
}
