package com.jalnotor.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: saved settings as an earlier run leaves them, the network, and waiting. */
final class AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the library's settings file before the app reads it, as an earlier run would. */
    static void saveSettings(String key, Object value) throws Exception {
        HashMap<String, Object> values = new HashMap<>();
        values.put(key, value);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app().getFilesDir(), bfgSettings.FILE_NAME)))) {
            out.writeObject(values);
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(online ? info : null);
    }

    /** Runs the main looper until the condition holds; the network and timers run on other threads. */
    static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Brings up the dialog host that the GDPR manager started, as Android would. */
    static ActivityController<bfgGdprDialogHost> startedHost() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(bfgGdprDialogHost.class.getName())) {
            fail("The dialog host was not started: " + intent);
        }
        return Robolectric.buildActivity(bfgGdprDialogHost.class, intent).setup();
    }

    /** Waits up to 35 s, past the progress timeout, for a dialog with this title. */
    static AlertDialog dialogTitled(String title) throws Exception {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        }, 35000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A policy listener that records the events it hears, in order. */
    static class RecordingListener implements bfgPolicyListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void willShowPolicies() {
            events.add("willShow");
        }

        @Override
        public void onPoliciesCompleted() {
            events.add("completed");
        }
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** True once the reporting log holds an event with this error code. */
    static Callable<Boolean> reported(int errorCode) {
        return () -> logs("bfgReporting").toString().contains("\"code\":" + errorCode);
    }
}
