package com.telvator.bfglib.bfgpurchase;

import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Stand-in for the in-app purchase service: billing is not rebuilt, so a purchase result is taken
 * but nothing is ever paid.
 */
public class bfgPurchase {

    private static final String TAG = bfgPurchase.class.getSimpleName();
    public static final int PURCHASE_REQUEST_CODE = 10001;
    private static bfgPurchase sInstance;

    public static synchronized bfgPurchase sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchase();
        }
        return sInstance;
    }

    public String getAppstoreName() {
        return "GooglePlay";
    }

    /** True only for the result of this class's own purchase request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        bfgLog.d(TAG, "Purchase result " + resultCode + " - not paid");
        return true;
    }
}
