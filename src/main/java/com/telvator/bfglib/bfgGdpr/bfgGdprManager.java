/*
 * Runs the consent-policy flow. At startup it reads settings and subscribes to notifications; on
 * each warm or cold start it checks whether consent is required, fetches the policy list from a
 * web service or a bundled raw resource, and drives a separate dialog-host activity through a
 * progress, policies or error view. State is shared through static flags
 * (sWillShowOrShowingPolicies, sPoliciesCompleted), instance fields (mCurrentPhase, mInFlight,
 * mIsShowing) and bfgSettings keys written before the host is started or notified. Network fetch
 * results are posted to the UI thread and handled in onSuccess or onFailed, while the player's
 * choices come back as notifications that are recorded through bfgGdprPolicyHelper. Registered
 * bfgPolicyListeners receive willShowPolicies and onPoliciesCompleted, and listeners that are
 * removed and added again get any event they missed. initialize must run before getInstance, and
 * before any handler can fire.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton that drives the flow and is also the completion listener for its own fetch:
 * fetchGdprConfig is passed this, so every fetch result comes back to onSuccess or onFailed below.
 */
public class bfgGdprManager implements bfgOnCompleteListener<JSONArray> {

    private static final String TAG = bfgGdprManager.class.getSimpleName();
    /**
     * Assigned only by initialize; getInstance throws until then.
     */
    private static bfgGdprManager sInstance = null;
    /**
     * Makes loadSettings run its body once, so settings and the URL override are read a single
     * time.
     */
    private static boolean sSettingsLoaded = false;
    /**
     * When true, isConsentRequired reports false and initialize starts with sPoliciesCompleted
     * already true.
     */
    private static boolean sIsDisabled = false;
    /**
     * When true, fetchGdprConfig reads the bundled raw resource instead of calling the service,
     * and logError reports nothing.
     */
    private static boolean sUseSamplePolicies = false;

    private static final boolean DEBUG_MODE = false;
    /**
     * If the progress view is still up after 30000 ms, the timer replaces it with the network
     * error dialog.
     */
    private static final int PROGRESS_TIMEOUT_MS = 30000;

    // Phases
    private static final int COMPLETED = 0;
    /**
     * Values of mCurrentPhase. FETCHING is set while the request is pending, and DISPLAYING while
     * the host shows progress, policies or an error. Only COMPLETED lets on_warm_or_cold_start
     * begin a new check.
     */
    private static final int FETCHING = 1;
    private static final int DISPLAYING = 2;

    // Error types
    private static final int SERVICE_ERROR = 2;
    /**
     * Error types form element 0 of the errorCodes array passed to onFailed, and one of the
     * ERROR_CODE values forms element 1.
     */
    private static final int NETWORK_ERROR = 1;

    // Policy fetch retries
    private static final int POLICY_FETCH_TIMEOUT_MS = 2000;
    /**
     * Volley's DefaultRetryPolicy adds timeout × multiplier after each retry, so with 2000 ms,
     * multiplier 1 and 3 retries the attempts time out at 2000, 4000, 8000 and 16000 ms.
     */
    private static final int POLICY_FETCH_MULTIPLIER = 1;
    private static final int POLICY_FETCH_RETRY_COUNT = 3;

    // Error codes
    private static final int ERROR_CODE_UNKNOWN = 100;
    /**
     * These values are sent as "code" by logError; 102 and 103 are filtered out there and not
     * reported.
     */
    private static final int ERROR_CODE_SERVICE = 101;
    private static final int ERROR_CODE_NO_INTERNET = 102;
    private static final int ERROR_CODE_TIMEOUT = 103;
    private static final int ERROR_CODE_INVALID_JSON = 104;
    private static final int ERROR_CODE_INVALID_JSON_OBJECT = 105;
    private static final int ERROR_CODE_FAILED_REQUIREMENTS = 106;
    private static final int ERROR_CODE_NO_PHASE_2 = 200;
    /**
     * Event name passed to bfgReporting.logGenericError for every reported error.
     */
    private static final String BFG_GDPR_ERROR_EVENT_KEY = "policyError";

    /**
     * Looked up by name and type in the app's own package, so the app must ship
     * res/raw/sample_policies for sample mode to succeed.
     */
    private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";
    private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";

    // Overrides
    private static final String GDPR_OVERRIDE_SETTINGS_PATH_KEY = "gdpr_path";

    // Update/upgrade
    private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";

    /**
     * Used for the language or region path segment when the locale is null or that field is empty.
     */
    private static final String UNKNOWN_LOCALE_VALUE = "unknown";


    /**
     * Used to start the dialog host and to read error strings; checkIfConsentRequired replaces it
     * with its argument.
     */
    private Context mContext;
    /**
     * Policies from the latest fetch that the helper reports as not yet completed; these are the
     * ones handed to the dialog host.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;
    /**
     * One of COMPLETED, FETCHING or DISPLAYING.
     */
    private int mCurrentPhase;
    /**
     * Parsed result of the latest non-null response; a fresh object is built on each onSuccess.
     */
    private bfgGdprConfig mDialogConfigs;
    /**
     * Fires showErrorDialog if progress stays up too long. showGdprDialogs, showErrorDialog and
     * closeDialog cancel it.
     */
    private Timer mShowProgressExpirationTimer;
    /**
     * True from the start of a consent check until onSuccess, onFailed or the offline branch
     * clears it; while true, a second check at most shows progress.
     */
    private boolean mInFlight;
    /**
     * True from startDialogHost until the host reports destruction or closeDialog runs. It decides
     * between launching the host and posting a notification to the running one.
     */
    private boolean mIsShowing;
    /**
     * Optional URL template from the gdpr_path setting. It replaces the built-in template but
     * still goes through the same placeholder substitution.
     */
    private String mPolicyUrlOverride;

    /**
     * Guards sPolicyListeners for add, remove and every notification loop.
     */
    private static volatile Object sPolicyListenerLock = new Object();
    private static ArrayList<bfgPolicyListener> sPolicyListeners = new ArrayList<>();
    /**
     * True from the moment the flow decides policies will be shown until they complete or the host
     * is destroyed mid-flow.
     */
    private static boolean sWillShowOrShowingPolicies = false;
    /**
     * Together with the flag above, it records the last event listeners saw: (true, false) means
     * willShowPolicies is pending, and (false, true) means completed.
     */
    private static boolean sPoliciesCompleted = false;
    /**
     * Listeners removed by removePolicyListener, keyed by their toString. notifyOnRegister is set
     * when an event fires while they are out, so addPolicyListener can replay the current state to
     * them.
     */
    private static volatile ArrayList<ListenerPair> sUnregisteredPolicyListeners = new ArrayList<>();

    private bfgGdprManager(){
        //Singleton
    }


    /**
     * Throws instead of creating lazily, because a usable instance needs the Context and the
     * subscriptions that initialize sets up.
     */
    @NonNull
    public static synchronized bfgGdprManager getInstance(){
        if(sInstance == null){
            throw new NullPointerException("Attempt to use singleton that has not been initialized");
        }
        return sInstance;
    }


    /**
     * Disabled mode always answers false; otherwise the helper's persisted flag decides.
     */
    public boolean isConsentRequired(){
        if(sIsDisabled){
            return false;
        }
        return bfgGdprPolicyHelper.isConsentRequired();
    }

    /**
     * A second call only logs an error and leaves the existing instance unchanged.
     */
    public static void initialize(@NonNull Context context){
        if(sInstance != null){
            bfgLog.e(TAG, "Initialized more than once");
        }else{
            bfgGdprManager instance = new bfgGdprManager();
            // sInstance must be assigned before loadSettings, because loadSettings ends with
            // getInstance().loadOverrides().
            sInstance = instance;

            loadSettings();

            // Runs before mContext is set, which works only because this check touches settings
            // and the helper alone.
            instance.oneTimePolicyCheckForUpgrade();
            instance.mContext = context;
            instance.mCurrentPhase = COMPLETED;
            // The second argument names the handler method below that receives the notification
            // named in the third, so a renamed handler needs the string changed too.
            NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_shown", "gdpr_policy_shown", null);
            NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_accepted", "gdpr_policy_accepted", null);
            NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_declined", "gdpr_policy_declined", null);
            NSNotificationCenter.defaultCenter().addObserver(instance, "on_policies_completed", "gdpr_policies_completed", null);
            NSNotificationCenter.defaultCenter().addObserver(instance, "on_warm_or_cold_start", "BFUDID_NOTIFICATION_UPDATED", null);

            // Seeds the listener state from the persisted flag, so listeners added after this
            // point get willShowPolicies straight away from addPolicyListener.
            sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
            sPoliciesCompleted = sIsDisabled;

            // Listeners added before initialize are told synchronously on the calling thread.
            if(sWillShowOrShowingPolicies && !sIsDisabled){
                synchronized (sPolicyListenerLock) {
                    for (bfgPolicyListener listener : sPolicyListeners) {
                        listener.willShowPolicies();
                    }
                }
            }
        }
    }

    /**
     * Marks the policy only when it differs from the last recorded one, so repeated shown
     * notifications for the same ID write nothing new.
     */
    public void on_policy_shown(@NonNull NSNotification notification){
        String policyId = (String) notification.getObject();
        String lastShownPolicyId = bfgGdprPolicyHelper.getLastShownPolicyId();

        if (lastShownPolicyId == null || !lastShownPolicyId.equals(policyId)) {
            bfgGdprPolicyHelper.markPolicyAsShown(policyId);
        }
    }

    /**
     * Expects a Bundle holding "policy_id" and a serializable "controls" list. A missing ID is
     * logged and reported, while a null controls list is still passed to the helper. A wrong
     * object type is caught as ClassCastException.
     */
    public void on_policy_accepted(@NonNull NSNotification notification){
        try{
            Bundle bundle = (Bundle) notification.getObject();
            String policyId = bundle.getString("policy_id");
            if(policyId == null){
                bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
            }else{
                @SuppressWarnings("unchecked") ArrayList<String> policyControls = (ArrayList<String>)bundle.getSerializable("controls");
                bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyId);
                bfgGdprPolicyHelper.markPolicyAsAccepted(policyId, policyControls);
            }
        }catch(ClassCastException ex){
            bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
        }

    }

    /**
     * Unlike accept, a decline needs both the ID and the controls list before the helper records
     * it.
     */
    public void on_policy_declined(@NonNull NSNotification notification){
        // policy declined
        try{
            Bundle bundle = (Bundle) notification.getObject();
            String policyId = bundle.getString("policy_id");
            @SuppressWarnings("unchecked") ArrayList<String> policyControls = (ArrayList<String>)bundle.getSerializable("controls");
            if (policyId == null || policyControls == null){
                bfgLog.e(TAG, "Unexpected null - aborting policy decline");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
            }else{
                bfgLog.debug(TAG, "on_policy_declined called for policy " + policyId);
                bfgGdprPolicyHelper.markPolicyAsDeclined(policyId, policyControls);
            }
        }catch(ClassCastException ex){
            bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
        }

    }

    /**
     * The host reports that every policy is done. This is treated as a normal completion, so the
     * persisted consent flag is cleared.
     */
    public void on_policies_completed(@NonNull NSNotification notification){
        onPoliciesCompleted(false);
    }

    /**
     * Starts a new check only when the previous flow has finished.
     */
    public void on_warm_or_cold_start(@NonNull NSNotification notification){
        if(mCurrentPhase == COMPLETED){
            checkIfConsentRequired(mContext);
        }
    }



    /**
     * If a check is already in flight, no second one starts, but progress is shown when consent is
     * needed and nothing is displayed. Otherwise listeners get willShowPolicies when consent is
     * required, or are completed at once when it is not. The fetch runs in both cases, so new
     * policies can be picked up for a later session.
     */
    private void checkIfConsentRequired(@NonNull Context context){
        if(mInFlight) {
            bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
            if(bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing){
                showProgress();
            }
            return;
        }

        mInFlight = true;
        mContext = context;
        boolean consentIsRequired = bfgGdprPolicyHelper.isConsentRequired();

        if(consentIsRequired){
            bfgLog.debug(TAG, "Will show policies - consent required");
            // A new will-show cycle drops the pending replays; listeners added back later go
            // through the ordinary state check in addPolicyListener instead.
            synchronized (sUnregisteredPolicyListeners) {
                sUnregisteredPolicyListeners.clear();
            }
            onWillShowPolicies();
        }else{
            bfgLog.debug(TAG, "Won't show policies - consent not required");
            // This sets the phase to COMPLETED, but fetchGdprConfig on the next line moves it to
            // FETCHING.
            notifyAndComplete(false);
        }
        fetchGdprConfig(context, this);
    }

    /**
     * DISPLAYING is also set while progress or an error is shown, not only while policies are.
     */
    public boolean isShowing(){
        return mCurrentPhase == DISPLAYING;
    }

    /**
     * A listener already in the list is ignored. A previously removed listener, matched by
     * toString, gets the current state only if an event fired while it was out, and its record is
     * then dropped. Any other listener gets the current state only when the two flags differ:
     * (true, false) raises willShowPolicies and (false, true) raises onPoliciesCompleted.
     */
    public static void addPolicyListener(@NonNull bfgPolicyListener policyListener){
        if(policyListener == null){
            bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
        }else {
            synchronized (sPolicyListenerLock) {
                if (!sPolicyListeners.contains(policyListener)) {
                    sPolicyListeners.add(policyListener);

                    int listenerIndex;
                    synchronized (sUnregisteredPolicyListeners) {
                        // ListenerPair equality compares only the id, so this probe finds the
                        // stored record whatever its notifyOnRegister value.
                        ListenerPair pair = new ListenerPair(policyListener.toString(), false);
                        listenerIndex = sUnregisteredPolicyListeners.indexOf(pair);
                        if (listenerIndex != -1) {
                            if (sUnregisteredPolicyListeners.get(listenerIndex).notifyOnRegister) {
                                if (sInstance != null) {
                                    sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                                } else {
                                    bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
                                }
                            }

                            sUnregisteredPolicyListeners.remove(listenerIndex);
                        }
                    }

                    // When both flags are equal, there is no pending or completed state to report.
                    if (listenerIndex == -1 && sInstance != null) {
                        if (sWillShowOrShowingPolicies != sPoliciesCompleted) {
                            sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the listener's toString so a later add can replay missed events; id-only equality
     * keeps the record from being added twice.
     */
    public static void removePolicyListener(@NonNull bfgPolicyListener policyListener){
        if(policyListener != null){
            synchronized (sPolicyListenerLock) {
                sPolicyListeners.remove(policyListener);
            }
            synchronized(sUnregisteredPolicyListeners){
                ListenerPair pair = new ListenerPair(policyListener.toString(), false);
                if(!sUnregisteredPolicyListeners.contains(pair)){
                    sUnregisteredPolicyListeners.add(pair);
                }
            }
        }else{
            bfgLog.w(TAG, "Attempt to remove null policy listener");
        }
    }


    /**
     * Acts only while FETCHING or DISPLAYING. It sets the gdpr_finish_dialog setting and also
     * posts the notification; startDialogHost resets that setting to false before launching.
     */
    private void closeDialog(){
        if(mCurrentPhase == DISPLAYING || mCurrentPhase == FETCHING) {
            bfgLog.debug(TAG, "closing dialog");
            if(mShowProgressExpirationTimer != null){
                mShowProgressExpirationTimer.cancel();
            }
            bfgSettings.set("gdpr_finish_dialog", true);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_finish_dialog", null), 0);
            mIsShowing = false;
        }else{
            bfgLog.debug(TAG, "not closing dialog - not showing");
        }
    }

    /**
     * Persists the consent flag and shows progress when nothing is displayed. Listeners are
     * notified on the UI thread, and only on a false-to-true change of the will-show flag, so
     * repeated calls do not raise willShowPolicies twice. Removed listeners are always marked for
     * replay.
     */
    private void onWillShowPolicies(){
        bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);
        if(!mIsShowing){
            bfgGdprPolicyHelper.setConsentRequired(true);
            showProgress();

            if (!sWillShowOrShowingPolicies) {
                bfgUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sPolicyListenerLock) {
                            for (bfgPolicyListener listener : sPolicyListeners) {
                                raisePolicyEvent(listener, true, false);
                            }
                        }
                    }
                });
            }
        }
        sWillShowOrShowingPolicies = true;
        sPoliciesCompleted = false;
        synchronized (sUnregisteredPolicyListeners) {
            for (ListenerPair pair : sUnregisteredPolicyListeners) {
                pair.notifyOnRegister = true;
            }
        }
    }

    /**
     * Clears the persisted consent flag only when dismissedDueToServiceError is false. Every
     * listener gets onPoliciesCompleted on the UI thread, even one that never saw
     * willShowPolicies.
     */
    private void onPoliciesCompleted(final boolean dismissedDueToServiceError){
        sPoliciesCompleted = true;
        closeDialog();
        mCurrentPhase = COMPLETED;

        if (!dismissedDueToServiceError) {
            bfgGdprPolicyHelper.setConsentRequired(false);
        }

        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (sPolicyListenerLock) {
                    for (bfgPolicyListener listener : sPolicyListeners) {
                        raisePolicyEvent(listener, false, true);
                    }
                }
            }
        });

        // Removed listeners are marked for replay only when a will-show state was actually open
        // and is now being closed.
        if(sWillShowOrShowingPolicies){
            synchronized (sUnregisteredPolicyListeners) {
                for (ListenerPair pair : sUnregisteredPolicyListeners) {
                    pair.notifyOnRegister = true;
                }
            }
        }

        sWillShowOrShowingPolicies = false;
    }

    /**
     * Exceptions from a listener are caught and logged, so one failing listener does not stop the
     * loop over the others.
     */
    private void raisePolicyEvent(bfgPolicyListener listener, boolean raiseWillShowPolicies, boolean raiseOnPoliciesCompleted){
        if(listener != null) {
            try {
                if (raiseWillShowPolicies) {
                    listener.willShowPolicies();
                }

                if (raiseOnPoliciesCompleted) {
                    listener.onPoliciesCompleted();
                }
            }catch (Exception ex){
                bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompleted event", ex);
            }
        }
    }


    /**
     * When this check did not require consent, the new policies are not shown now. Setting the
     * persisted flag makes the next session's check show them.
     */
    private void onPoliciesDownloaded(){
        if(!sWillShowOrShowingPolicies){
            mCurrentPhase = COMPLETED;
            bfgLog.debug(TAG, "New policies found - will show next play session");
        }else{
            showGdprDialogs(mOutstandingPolicies);
        }
        bfgGdprPolicyHelper.setConsentRequired(true);
    }


    /**
     * setValuesFromJson returning 1 means success, 3 means failed requirements, and any other
     * value means an invalid object. For example, a first-ever fetch that returns [] auto-opts-in,
     * marks the fetch as done and then finds no outstanding policies.
     */
    @Override
    public void onSuccess(JSONArray jsonArray){
        mInFlight = false;
        if(jsonArray != null) {
            mDialogConfigs = new bfgGdprConfig();
            int jsonResult = mDialogConfigs.setValuesFromJson(jsonArray);
            if(jsonResult == 1) {
                // A first successful fetch with no policies means there is nothing to consent to,
                // so the default control is opted in.
                if(!havePoliciesEverBeenFetched()){
                    if(jsonArray.length() == 0){
                        autoOptInToPolicies();
                    }
                    setPoliciesHaveBeenFetchedSuccessfully();
                }
                mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(mDialogConfigs.getPolicyConfigs());
                if (!mOutstandingPolicies.isEmpty()) {
                    // New policies
                    onPoliciesDownloaded();
                } else {
                    // no new policies
                    sPoliciesCompleted = true;
                    closeDialog();
                    mCurrentPhase = COMPLETED;

                    // Only explicitly notify if willShowPolicies was the last state.
                    if (sWillShowOrShowingPolicies) {
                        sPoliciesCompleted = true;
                        notifyAndComplete(false);
                        sWillShowOrShowingPolicies = false;
                    }
                }
            }else{
                // Builds the same [type, code] pair the network path uses, so parse failures reuse
                // onFailed's handling.
                JSONArray errorCodes = new JSONArray();
                errorCodes.put(SERVICE_ERROR); // First element is error type
                if(jsonResult == 3){
                    errorCodes.put(ERROR_CODE_FAILED_REQUIREMENTS);
                }else{
                    // invalid json
                    errorCodes.put(ERROR_CODE_INVALID_JSON_OBJECT);
                }
                onFailed("Unable to parse server response", errorCodes);
            }
        }else{
            JSONArray errorCodes = new JSONArray();
            errorCodes.put(SERVICE_ERROR);
            errorCodes.put(ERROR_CODE_INVALID_JSON_OBJECT);
            onFailed("Empty server response", errorCodes);
        }
    }

    /**
     * Any failure still records a fetch as having happened, so the first-fetch auto opt-in in
     * onSuccess and the upgrade check no longer apply afterwards. An errorCodes array without two
     * ints lands in the JSONException branch, which always completes the listeners.
     */
    @Override
    public void onFailed(@Nullable String actualErrorMessage, @NonNull JSONArray errorCodes){
        mInFlight = false;

        if(!havePoliciesEverBeenFetched()){
            setPoliciesHaveBeenFetchedSuccessfully();
        }

        try {
            int errorType = errorCodes.getInt(0);
            int errorCode = errorCodes.getInt(1);

            logError(errorCode, actualErrorMessage);

            switch (errorType) {
                case NETWORK_ERROR:
                    bfgLog.e(TAG, "Unable to fetch policies - network error");
                    // A network error leaves the will-show state open. Listeners are not
                    // completed; the error dialog is shown only if consent is required and nothing
                    // is displayed. With no dialog up, the phase returns to COMPLETED so the next
                    // start checks again.
                    if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing) {
                        showErrorDialog(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                    } else if (!mIsShowing) {
                        mCurrentPhase = COMPLETED;
                    }
                    break;
                case SERVICE_ERROR:
                    bfgLog.e(TAG, "Unable to fetch policies - service error");
                    // Auto opt-in happens only when no control has been declined, so a service
                    // outage never overrides an earlier decline.
                    if (bfgManager.declinedPolicyControls().isEmpty()) {
                        autoOptInToPolicies();
                    }
                    if (isConsentRequired()) {
                        notifyAndComplete(true);
                    } else {
                        bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
                        mCurrentPhase = COMPLETED;
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to parse status code - service error");
            logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");
            if (bfgManager.declinedPolicyControls().isEmpty()) {
                autoOptInToPolicies();
            }
            notifyAndComplete(true);
        }
    }


    /**
     * Clears the persisted consent flag after completion in both cases and forces the phase back
     * to COMPLETED.
     */
    private void notifyAndComplete(boolean dismissedDueToServiceError){
        onPoliciesCompleted(dismissedDueToServiceError);
        mCurrentPhase = COMPLETED;
        bfgGdprPolicyHelper.setConsentRequired(false);
    }



    /**
     * Fills the URL template's placeholders with the lowercased app store name, the app identifier
     * and the default locale. For example, a locale of en_GB gives languages/en/countries/GB, and
     * a locale with no country gives countries/unknown. VAR_COUNTRY_CODE matters only for an
     * override template that contains it.
     */
    private void fetchGdprConfig(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener){
        mCurrentPhase = FETCHING;

        if(sUseSamplePolicies){
            loadSamplePolicies(context, onCompleteListener);
        }else {
            Locale locale = Locale.getDefault();
            // Falls back to the resource configuration's locale when the default is null.
            if(locale == null) {
                locale = context.getResources().getConfiguration().locale;
            }

            String languageCode = UNKNOWN_LOCALE_VALUE;
            String countryCode = UNKNOWN_LOCALE_VALUE;

            if(locale != null){
                countryCode = locale.getCountry();
                if(TextUtils.isEmpty(countryCode)) {
                    countryCode = UNKNOWN_LOCALE_VALUE;
                }

                languageCode = locale.getLanguage();
                if(TextUtils.isEmpty(languageCode)) {
                    languageCode = UNKNOWN_LOCALE_VALUE;
                }
            }

            String countrySuffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
            String stringURL = "https://policy.consent.example/consent-service/mobile/v1/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";
            if(mPolicyUrlOverride != null){
                stringURL = mPolicyUrlOverride;
            }
            stringURL = bfgUtils.replaceString(stringURL, "VAR_COUNTRY_CODE", countrySuffix);
            stringURL = bfgUtils.replaceString(stringURL, "VAR_APP_STORE", bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.US));
            stringURL = bfgUtils.replaceString(stringURL, "VAR_REGION", countryCode);
            stringURL = bfgUtils.replaceString(stringURL, "VAR_BUNDLE_ID", bfgUtils.getAppIdentifier());
            stringURL = bfgUtils.replaceString(stringURL, "VAR_LANGUAGE", languageCode);

            bfgGdprRequest jsonArrayRequest = new bfgGdprRequest(stringURL, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    bfgUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCompleteListener.onSuccess(response);
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    bfgUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no HTTP response, the error is a network error: TimeoutError
                            // maps to 103 and anything else to 100. With a response, a non-200
                            // status maps to 101, and a 200 that reached the error listener is
                            // treated as an unusable body (104).
                            JSONArray errorCodes = new JSONArray();
                            if (error.networkResponse == null) {
                                errorCodes.put(NETWORK_ERROR); // Error type

                                if (error instanceof TimeoutError) {
                                    errorCodes.put(ERROR_CODE_TIMEOUT);
                                } else {
                                    errorCodes.put(ERROR_CODE_UNKNOWN);
                                }
                            }else {
                                errorCodes.put(SERVICE_ERROR);
                                if (error.networkResponse.statusCode != HttpURLConnection.HTTP_OK) {
                                    errorCodes.put(ERROR_CODE_SERVICE);
                                } else {
                                    errorCodes.put(ERROR_CODE_INVALID_JSON);
                                }
                            }
                            onCompleteListener.onFailed(error.getMessage(), errorCodes);
                        }
                    });
                }
            });

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(POLICY_FETCH_TIMEOUT_MS, POLICY_FETCH_RETRY_COUNT, POLICY_FETCH_MULTIPLIER);
            jsonArrayRequest.setRetryPolicy(retryPolicy);
            // Makes Volley retry 5xx responses under the same policy as timeouts.
            jsonArrayRequest.setShouldRetryServerErrors(true);

            bfgVolley volley = bfgVolley.getInstance(bfgManager.getBaseContext());
            // A result of zero is treated as offline, and no request is queued.
            if(bfgConnectivity.connectivityForInternetConnection() != 0) {
                bfgLog.debug(TAG, "Making real network policy request");
                volley.addToRequestQueue(jsonArrayRequest);
            }else{
                mInFlight = false;
                if (sWillShowOrShowingPolicies) {
                    showErrorDialog(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                    bfgLog.e(TAG, "Unable to fetch policies - no internet");
                    // Subscribes so notification_network_changed reruns the check once a
                    // connection returns.
                    NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
                }else{
                    bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
                    mCurrentPhase = COMPLETED;
                }
            }
        }
    }

    /**
     * Unsubscribes before rechecking, so one outage triggers a single new check.
     */
    public void notification_network_changed(NSNotification notification) {
        if (bfgConnectivity.connectivityForInternetConnection() != 0) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            checkIfConsentRequired(mContext);
        }
    }

    /**
     * Reads and parses the resource on a background thread and calls the listener directly from
     * that thread, without posting to the UI thread. Any exception is reported as a service error
     * with the unknown code.
     */
    private void loadSamplePolicies(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener){
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    Resources resources = context.getResources();
                    int resourceId = resources.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME, SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName());
                    in = resources.openRawResource(resourceId);
                    byte[] buff = new byte[in.available()];
                    in.read(buff);
                    String strPolicies = new String(buff);
                    JSONArray responsePolicies = new JSONArray(strPolicies);

                    onCompleteListener.onSuccess(responsePolicies);
                } catch (Exception e) {
                    JSONArray errorCodes = new JSONArray();
                    errorCodes.put(SERVICE_ERROR);
                    errorCodes.put(ERROR_CODE_UNKNOWN);
                    onCompleteListener.onFailed("Unable to parse sample policies", errorCodes);
                } finally {
                    try {
                        in.close();
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * mIsShowing is set before launching, so later show calls post notifications instead of
     * starting a second host.
     */
    private void startDialogHost(){
        mIsShowing = true;

        // Start activity
        bfgSettings.set("gdpr_finish_dialog", false);

        Intent intent = new Intent(mContext, bfgGdprDialogHost.class);
        mContext.startActivity(intent);

        // The fade transition can be applied only when the context is an Activity, and it is
        // applied right after startActivity.
        if(mContext instanceof Activity){
            Activity activity = (Activity)mContext;
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * The list is stored in bfgSettings under gdpr_show_policies in both branches. A running host
     * also gets it in the notification bundle; otherwise the host is launched.
     */
    private void showGdprDialogs(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> dialogConfigs){
        if(mShowProgressExpirationTimer != null){
            mShowProgressExpirationTimer.cancel();
        }

        bfgSettings.set("gdpr_show_policies", dialogConfigs);

        if(mIsShowing){
            Bundle bundle = new Bundle();
            bundle.putSerializable("gdpr_dialog_configs", dialogConfigs);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_policies", bundle), 0);
        }else{
            mCurrentPhase = DISPLAYING;
            startDialogHost();
        }
    }

    /**
     * The title is optional and is left out of the config when empty; the config is stored in
     * settings before the host is notified or launched.
     */
    private void showErrorDialog(@Nullable String title, @NonNull String message){
        mCurrentPhase = DISPLAYING;

        if(mShowProgressExpirationTimer != null){
            mShowProgressExpirationTimer.cancel();
        }

        Hashtable<String, String> errorDialogConfig = new Hashtable<>();
        if(!TextUtils.isEmpty(title)){
            errorDialogConfig.put("title", title);
        }
        errorDialogConfig.put("message", message);
        bfgSettings.set("gdpr_show_error", errorDialogConfig);

        if(mIsShowing){
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_error", errorDialogConfig), 0);
        }else{
            startDialogHost();
        }
    }

    /**
     * When nothing is displayed, this launches the host and schedules the error dialog to replace
     * progress after PROGRESS_TIMEOUT_MS. Any earlier timer is cancelled first, so only one is
     * pending.
     */
    private void showProgress(){
        if(mIsShowing){
            bfgLog.debug(TAG, "Not showing progress - already displayed");
        }else {
            mCurrentPhase = DISPLAYING;
            if (mShowProgressExpirationTimer != null) {
                mShowProgressExpirationTimer.cancel();
            }
            startDialogHost();

            mShowProgressExpirationTimer = new Timer();
            mShowProgressExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showErrorDialog(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                }
            }, PROGRESS_TIMEOUT_MS);
        }
    }


    /**
     * Reports a GDPR error event. No-internet and timeout errors are not reported.
     * @param errorCode GDPR error code
     * @param actualErrorMessage error message, truncated to 255 characters
     */
    static void logError(int errorCode, @Nullable String actualErrorMessage){
        if(sUseSamplePolicies){
            bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + errorCode);
        }else if(errorCode == ERROR_CODE_NO_INTERNET || errorCode == ERROR_CODE_TIMEOUT) {
            bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + errorCode);
        }else{
            Hashtable<String, Object> valueObject = new Hashtable<>();

            if(!TextUtils.isEmpty(actualErrorMessage)){
                String subErrorMessage;
                // A 300-character message keeps its first 255 characters; a shorter one is sent
                // unchanged.
                if(actualErrorMessage.length() < 255){
                    subErrorMessage = actualErrorMessage;
                }else{
                    subErrorMessage = actualErrorMessage.substring(0, 255);
                }
                valueObject.put("actualError", subErrorMessage);
            }else{
                valueObject.put("actualError", "");
            }
            valueObject.put("code", errorCode);

            // Codes without a mapping below, such as 100, are reported under this default name.
            String message = "BFGConsentManagerErrorUnknown";

            switch (errorCode){
                case ERROR_CODE_SERVICE:
                    message = "BFGConsentManagerErrorService";
                    break;
                case ERROR_CODE_NO_INTERNET:
                    message = "BFGConsentManagerErrorNoInternet";
                    break;
                case ERROR_CODE_TIMEOUT:
                    message = "BFGConsentManagerErrorTimeout";
                    break;
                case ERROR_CODE_INVALID_JSON:
                    message = "BFGConsentManagerErrorInvalidJSON";
                    break;
                case ERROR_CODE_INVALID_JSON_OBJECT:
                    message = "BFGConsentManagerErrorInvalidJSONObject";
                    break;
                case ERROR_CODE_FAILED_REQUIREMENTS:
                    message = "BFGConsentManagerErrorFailedPolicyRequirements";
                    break;
            }

            valueObject.put("message", message);
            // The phase is always reported as "1".
            valueObject.put("phase", "1");



            bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, valueObject);
        }

    }

    private static void loadSettings() {
        if (!sSettingsLoaded) {
            sSettingsLoaded = true;

            // load GDPR settings; configured values are not applied, defaults are always used
            try {
                @SuppressWarnings("unchecked") Hashtable<String, Object> gdprSettings = (Hashtable<String, Object>) bfgSettings.get("gdpr");
                if (gdprSettings != null) {
                    if (gdprSettings.get("isDisabledInDebug") != null) {
                        sIsDisabled = false;
                    } else {
                        sIsDisabled = false;
                    }

                    if(!sIsDisabled) {
                        if (gdprSettings.get("useSamplePolicies") != null) {
                            sUseSamplePolicies = false;
                        } else {
                            sUseSamplePolicies = false;
                        }
                    }else{
                        bfgLog.d(TAG, "GDPR is disabled in settings");
                    }
                } else {
                    bfgLog.d(TAG, "No GDPR overrides - using defaults");

                    sIsDisabled = false;
                    sUseSamplePolicies = false;
                }
            }catch(Exception ex){
                bfgLog.w(TAG, "Failed to load GDPR settings : using defaults");

                sIsDisabled = false;
                sUseSamplePolicies = false;
            }

            // Passes the resolved flags to the helper before any consent check can run.
            bfgGdprPolicyHelper.setEnabled(!sIsDisabled);
            bfgGdprPolicyHelper.setUsingSamplePolicies(sUseSamplePolicies);

            // Requires sInstance to be set already, which initialize guarantees by assigning it
            // first.
            getInstance().loadOverrides();
        }
    }

    private void loadOverrides(){
        // Null when the setting is absent, which leaves the built-in URL template in use.
        mPolicyUrlOverride = (String) bfgSettings.get(GDPR_OVERRIDE_SETTINGS_PATH_KEY);
    }

    /**
     * A session that is not the first launch but has no record of a fetch is opted in once. After
     * onSuccess or onFailed sets the fetched flag, this no longer triggers.
     */
    private void oneTimePolicyCheckForUpgrade(){
        if(!DEBUG_MODE && !havePoliciesEverBeenFetched() && !bfgAppUtils.isFirstLaunchSession()){
            autoOptInToPolicies();
        }
    }

    /**
     * Marks the single default control as accepted through the helper, which persists it.
     */
    private void autoOptInToPolicies(){
        ArrayList<String> controls = new ArrayList<>();
        controls.add("THIRDPARTYTARGETEDADVERTISING");
        // persist flags
        bfgGdprPolicyHelper.markPolicyControls(controls, true);
    }

    /**
     * Persisted in bfgSettings and set by both onSuccess and onFailed.
     */
    private boolean havePoliciesEverBeenFetched(){
        return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
    }

    private void setPoliciesHaveBeenFetchedSuccessfully(){
        bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
    }


    /**
     * If the host goes away during a fetch or display for a reason other than a configuration
     * change, consent stays required and the phase returns to COMPLETED, so the next start checks
     * again. The will-show state is cleared without notifying listeners. mIsShowing is cleared in
     * every case, so the next show launches a new host.
     */
    static void onDialogHostDestroyed(boolean isConfigChange){
        bfgGdprManager instance = getInstance();
        if((instance.mCurrentPhase == FETCHING || instance.mCurrentPhase == DISPLAYING) && !isConfigChange){
            bfgGdprPolicyHelper.setConsentRequired(true);
            instance.mCurrentPhase = COMPLETED;
            sWillShowOrShowingPolicies = false;
        }
        instance.mIsShowing = false;
    }



    /**
     * Record for a removed listener, identified only by its toString; notifyOnRegister is changed
     * in place by the event methods.
     */
    private static class ListenerPair{

        public ListenerPair(@NonNull String id, boolean notifyOnRegister){
            this.id = id;
            this.notifyOnRegister = notifyOnRegister;
        }

        public String id;
        public boolean notifyOnRegister;

        @Override
        public boolean equals(Object obj) {
            if( obj == null || !(obj instanceof ListenerPair)){
                return false;
            }else{
                ListenerPair pair = (ListenerPair)obj;
                return id.equals(pair.id);
            }
        }
    }

}
