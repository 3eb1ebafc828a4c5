/*
 * Unity native activity that passes each lifecycle callback on to bfgManager and reports push
 * payloads from both the launch intent and later intents. Its public methods show dialogs that
 * answer Unity through UnitySendMessage, log purchases and answer policy queries. The screen
 * on/off receiver, the connectivity receiver and the policy listener are attached in onStart and
 * detached in onStop, which pairs every registration with one removal per visible period.
 * onPoliciesCompleted sets a flag that finishedShowingPolicies returns, and applies the
 * third-party advertising consent to Facebook event and data usage.
 */
package com.jalnotor.game;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.math.BigDecimal;
import java.util.Currency;

public class BFGameWrapperNativeActivity extends UnityPlayerNativeActivity implements bfgPolicyListener {
    
    private static final String TAG = "BFGameWrapper";

    private BroadcastReceiver screenReceiver;
    private bfgReachability reachabilityReceiver;

    /**
     * Set only once the library reports that policies are completed; finishedShowingPolicies
     * returns it, so a caller can poll until consent is known.
     */
    private boolean mPoliciesShown = false;

    @Override
    public void willShowPolicies() {
        Log.d(TAG, "Policies are being shown");
    }

    @Override
    public void onPoliciesCompleted() {
        Log.d(TAG, "Policies have been completed");

        boolean areAdsEnabled = bfgManager.sharedInstance().didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING");
        Log.d(TAG, "3rd party ads accepted: " + areAdsEnabled);
        // The limit is the inverse of consent: declining third-party targeted advertising passes
        // true, and accepting passes false.
        FacebookSdk.setLimitEventAndDataUsage(this, !areAdsEnabled);

        mPoliciesShown = true;
    }
    
    /**
     * activityCreated runs before initializeWithActivity, and push reporting reads the launch
     * intent's extras only after the library is initialized.
     */
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        /** Get notification of activity creation */
        bfgManager.activityCreated(this);
        
        /** Initialize the bfg library stack */
        bfgManager.initializeWithActivity(this, savedInstanceState);

        /** report push stat with intents */
        bfgPushManager.reportPush(this, getIntent().getExtras());
    }
    
    /**
     * When the activity is already running, a relaunching push intent arrives here instead of in
     * onCreate, so it is reported here as well.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        bfgPushManager.reportPush(this, intent.getExtras());
    }
    
    public void onResume()
    {
        super.onResume();
        /** Get notification that the activity is resuming (may have been paused previously) */
        bfgManager.resume(this);
    }
    
    public void onStart()
    {
        super.onStart();
        
        /** listen for screen lock/unlock */
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // A new receiver is created on every start, so onStop unregisters the same instance that
        // this start registered.
        screenReceiver = new bfgScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);

        /** Get notification that the activity has started (may have been stopped previously) */
        bfgManager.start(this);
        
        /** add network receiver */
        reachabilityReceiver = bfgReachability.startMonitoringConnectivity(this);

        /** add self as a listener for policy results */
        bfgManager.addPolicyListener(this);
    }
    
    public void onPause()
    {
        super.onPause();
        
        /** Get notification that the activity has paused */
        bfgManager.pause(this);
    }
    
    

    public void onStop()
    {
        super.onStop();
        
        /** screen receiver */
        unregisterReceiver(screenReceiver);
        
        /** reachability receiver */
        unregisterReceiver(reachabilityReceiver);

        /** Get notification that the activity has stopped */
        bfgManager.removePolicyListener(this);
        bfgManager.stop(this);

    }
    
    public void onBackPressed() 
    {
        // The default back handling runs first, and the library is told about the finish
        // afterwards.
        super.onBackPressed();

        // Inform the library that this activity is being finished
        bfgManager.activityFinished(this);
    }
    
    
    /**
     * Let the purchase library handle activity results first
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // True means the purchase library consumed the result; only results it did not consume
        // reach the default handling.
        boolean brc = bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
        if (brc == false)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * One-button dialog: pressing the button sends param to method on the Unity object named go,
     * while dismissing with back or an outside touch sends nothing.
     */
    public void showAlert( String title, String message, String label, final String go, final String method, final String param)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(label, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage(go, method, param);
            }
        });
        
        alertDialog.show();
    }
    
    public void logPurchaseEvent(double price, String currencyCode)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency code.
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
    }
    
    /**
     * Works like the one-button overload, but a cancel by back key or outside touch calls the same
     * method with CancelParam, so Unity can tell the outcomes apart only by the parameter.
     */
    public void showAlert( String title, String message, String label, final String go, final String method, final String OKparam, final String CancelParam)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(label, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage(go, method, OKparam);
            }
        });
        
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                UnityPlayer.UnitySendMessage(go, method, CancelParam);
            }
        });
        
        alertDialog.show();
    }
    
    public boolean finishedShowingPolicies()
    {
        return mPoliciesShown;
    }

    /**
     * Passes the control name straight to the library, the same query onPoliciesCompleted makes
     * for third-party advertising.
     */
    public boolean didAcceptPolicyControl(String policyControl)
    {
        return bfgManager.sharedInstance().didAcceptPolicyControl(policyControl);
    }
}
