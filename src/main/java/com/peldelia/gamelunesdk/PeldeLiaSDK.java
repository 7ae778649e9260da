/*
 * Keeps the one SDK object the game and the SDK screens share, created lazily and under a lock by
 * getInstance. Nearly every public call goes straight to the superclass PeldeLiaSDKDo. GLInit adds
 * a step before and after the inherited init, and openDebug and openLog only switch inherited
 * flags. The listener handed to GLInit is the one getCallbackListener returns later.
 */
package com.peldelia.gamelunesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.util.Logger;

import java.util.Map;

/**
 * The SDK's public face: the game and the SDK screens call it through getInstance().
 */
public class PeldeLiaSDK extends PeldeLiaSDKDo {
    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static PeldeLiaSDK instance;

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private PeldeLiaSDK() {
    }

    /**
     * Synchronized so that two threads calling for the first time cannot each build an object.
     */
    public static synchronized PeldeLiaSDK getInstance() {
        if (instance == null) {
            instance = new PeldeLiaSDK();
        }
        return instance;
    }

    /**
     * sdk init: the init parameters are loaded from the activity's assets first, billing is set up last
     */
    @Override
    public void GLInit(Activity activity, PeldeLiaSDKCallbackListener callbackListener) {
        // The returned object is not kept. The call is made so that the parameters are loaded
        // before the inherited init runs.
        GLInitParam.getInstance(activity);
        super.GLInit(activity, callbackListener);
        // Billing set-up starts only after the inherited init has returned.
        GoogleInit();
    }

    @Override
    public void GLLogin() {
        super.GLLogin();
    }

    @Override
    public void GLLogout() {
        super.GLLogout();
    }

    @Override
    public void GLPay(Context context, String itemId, Map<String, Object> extra, boolean needPayCheck) {
        super.GLPay(context, itemId, extra, needPayCheck);
    }

    @Override
    public void GLUserInfo() {
        super.GLUserInfo();
    }

    @Override
    public void GLIsFloatButton(boolean isFloat) {
        super.GLIsFloatButton(isFloat);
    }

    @Override
    public void GLSetFloatButtonStyle(String floatButtonStyle) {
        super.GLSetFloatButtonStyle(floatButtonStyle);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void eventMonitorForOtherCompletePay(String orderId, String productName, String currency, String price, String payChannel, boolean isSandbox) {
        super.eventMonitorForOtherCompletePay(orderId, productName, currency, price, payChannel, isSandbox);
    }

    @Override
    public void eventMonitorForStartPay(String orderId, String payChannel) {
        super.eventMonitorForStartPay(orderId, payChannel);
    }

    @Override
    public void eventMonitorForAccountUpgrade() {
        super.eventMonitorForAccountUpgrade();
    }

    public PeldeLiaSDKCallbackListener getCallbackListener() {
        // Returns the listener field inherited from the superclass, the one GLInit receives.
        return callbackListener;
    }

    /**
     * switch the SDK into debug mode
     */
    public void openDebug() {
        // Only sets the flag, and nothing in this class clears it again.
        isDebug = true;
    }

    /**
     * turn on the SDK's log output
     */
    public void openLog() {
        isDebugLog = true;
        // Switches on both the inherited flag and Logger. openDebug touches neither of these.
        Logger.setEnabled(true);
    }
}
