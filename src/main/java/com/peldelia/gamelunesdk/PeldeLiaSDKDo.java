/*
 * Abstract base for a game SDK that ties account screens, Google in-app billing, a floating
 * shortcut button and analytics events to one host activity, and reports outcomes through
 * callbackListener as an int code plus a JSON string. GLInit must run first, because it stores the
 * activity, session and listener that the other methods read. GoogleInit must run before any
 * payment, handleActivityResult or onDestroy, since those use billingGl. A payment goes GLPay,
 * then optionally payCheck, then googlePay, which either completes a leftover purchase or creates
 * a server order through requestPay. completePayment then verifies the purchase with the server,
 * resends on error 9999 using the shared pollPurchases counter, consumes the purchase and reports
 * the result.
 */
package com.peldelia.gamelunesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.pay.GoogleBillingCallbackListener;
import com.peldelia.gamelunesdk.pay.GoogleBillingGl;
import com.peldelia.gamelunesdk.pay.GoogleBillingInitCallbackListener;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.ui.common.WebViewActivity;
import com.peldelia.gamelunesdk.util.AppActivityManager;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.ProgressDialog;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.peldelia.gamelunesdk.view.HandyView;
import com.google.util.IabResult;
import com.google.util.Purchase;
import com.google.util.SkuDetails;
import com.kochava.android.tracker.EventParameters;
import com.kochava.android.tracker.EventType;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PeldeLiaSDKDo {
    /**
     * When true, every eventMonitor method returns before sending anything to the tracker.
     */
    protected static boolean isDebug = false;
    /**
     * Passed to the tracker's debug switches and to the billing init as its debug flag.
     */
    protected static boolean isDebugLog = false;
    /**
     * Checked by showFloatView and hideFloatView; when false, both return without touching
     * handyView.
     */
    private  boolean isFloat = true;

    public static final String Lan_Chinese = "";
    public static final String Lan_Chinese_TW = "";

    public static final String Lan_English = "";
    public static final String Lan_Korea = "";

    /**
     * Style names handed to HandyView.setFloatButtonStyle; black is the default.
     */
    public static final String FloatButtonStyle_Black = "peldelia_float_black";
    public static final String FloatButtonStyle_White = "peldelia_float_white";
    private String floatButtonStyle = FloatButtonStyle_Black;

    /*user information*/
    private SessionManager application;
    /**
     * Host activity set by GLInit; it is used for dialogs, toasts, the progress dialog, the user
     * database and starting SDK screens.
     */
    private Activity activity;
    /**
     * Created lazily by showProBar and shared by every payment step, so one dialog spans the whole
     * flow until a step cancels it.
     */
    private ProgressDialog progressBar;

    /*encapsulate the SDK callback*/
    protected PeldeLiaSDKCallbackListener callbackListener;

    /*google Purchases*/
    private GoogleBillingGl billingGl;
    /**
     * Resends left for completePayment after error 9999; set to PURCHASE_RETRIES before each
     * completion and reset to 0 on success.
     */
    private int pollPurchases;
    /*times a completion that meets a network or server error (9999) is sent again*/
    private static final int PURCHASE_RETRIES = 3;

    /*kochava*/
    private Feature kTracker;

    /**
     * Floating button created on the first showFloatView and reused afterwards; attach and detach
     * show and hide it.
     */
    private HandyView handyView;

    /**
     * Whether debug mode
     * return
     */
    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * sdk init
     */
    protected void GLInit(Activity activity, PeldeLiaSDKCallbackListener callbackListener) {
        // The session and activity must be assigned before KochavaInit, which reads the game's
        // tracker app id from the session.
        Log.i(Constants.TAG, ".........start sdk init.........");
        this.application = SessionManager.getInstance();
        this.activity = activity;
        this.callbackListener = callbackListener;

        // Resets the stored init state to "0" on every init.
        AppUtils.saveString(this.activity, Constants.KEY_INIT_STATE, "0");
        /*in full screen no status bar height is stored*/
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
            // An empty value is saved rather than leaving an earlier height, so a fullscreen host
            // never reuses a stale status bar height.
            AppUtils.saveString(this.activity, Constants.KEY_STATUS_BAR_HEIGHT, "");
        } else {
            AppUtils.saveString(this.activity, Constants.KEY_STATUS_BAR_HEIGHT, String.valueOf(AppUtils.getStatusBarHeight(this.activity)));
        }

        KochavaInit();
        // A null language makes GLLanguage take its empty branch and save the default locale
        // links.
        GLLanguage(null);
        Log.i(Constants.TAG, ".........sdk init finish.........");
    }

    /**
     * Builds the tracker from the game's app id with attribution requested, then applies
     * isDebugLog to its debug and error logging; the tracker is created once for each GLInit call.
     */
    private void KochavaInit() {
        HashMap settings = new HashMap();
        settings.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, application.getGame().getKochavaAppGuid());
        settings.put("request_attribution", true);
        kTracker = new Feature(this.activity, settings);
        Feature.enableDebug(isDebugLog);
        Feature.setErrorDebug(isDebugLog);
    }

    /**
     * set language
     * @param language
     */
    protected  void GLLanguage(String language) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one keeps the saved
        // defaults instead of applying a locale.
        if (TextUtils.isEmpty(language)){
            AppUtils.saveLocaleLinks(this.activity);
        } else {
            AppUtils.applyLocale(this.activity, language);
        }
    }

    /**
     *show float button
     * @param isFloat
     */
    protected  void GLIsFloatButton(boolean isFloat) {
        this.isFloat = isFloat;
    }

    /**
     * is auto logon
     * @param isAutoLogon
     */
    protected void GLIsAutoLogon(boolean isAutoLogon) {
        if (isAutoLogon){
            AppUtils.saveString(activity, Constants.KEY_AUTO_LOGON, "");
        } else {
            AppUtils.saveString(activity, Constants.KEY_AUTO_LOGON, "");
        }
    }

    /**
     * switch account
     */
    protected void GLLogin() {
        Log.i(Constants.TAG, ".........login view.........");
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * user logout
     */
    protected void GLLogout() {
        // Hides the floating button first so that it does not stay attached after the SDK screens
        // close.
        Log.i(Constants.TAG, ".........logout.........");
        hideFloatView();
        UserDao userDao = UserDao.getInstance(activity);
        // Marks the stored user as logged out with state "0" instead of deleting the record.
        userDao.updateLoginState(application.getUser().getUserId(), "0");
        userDao.close();
        // The openId is read before application.clear() below, which empties the session it comes
        // from.
        callbackListener.callback(3, "{\"openId\":\""+ application.getUser().getOpenId() +"\"}");
        application.clear();
        // Closes every SDK activity the manager tracks, leaving only the host.
        AppActivityManager.getInstance().finishAllActivities();
    }

    /**
     * Let the game enter the game
     * @param user
     */
    public void startGame(User user) {
        Log.i(Constants.TAG, ".........login success start game.........");
        // Sends the login event, which returns early in debug mode, before the SDK screens close
        // and the game is notified.
        eventMonitorForLogin(user.getUserType());
        showFloatView();
        // The login screens are finished before the callback, so the game regains focus as it
        // receives code 1.
        AppActivityManager.getInstance().finishAllActivities();
        if (callbackListener != null){
            // The nickname goes through JSON.toJSONString, so it is quoted and escaped; the openId
            // and token are concatenated as they are.
            String result = ""+ user.getOpenId() +"\",\"userName\":"+ JSON.toJSONString(user.getNickName()) +",\"token\":\""+ application.getUser().getAccessToken() +"\"}";
            callbackListener.callback(1, result);
            // The user is reported to the server only when a listener is set.
            AccountApi.getInstance().reportUser(activity);
        }
        // A notice state of "1" opens the user center right after login; the activity is started
        // after finishAllActivities, so it is not closed by that call.
        if (application.getGame().getNoticeState().equals("1")){
            Intent intent = new Intent(activity, UserCenterActivity.class);
            intent.putExtra("tag", "");
            activity.startActivity(intent);
        }
    }

    /**
     * Jump into user center
     */
    protected void GLUserCenter() {
        Log.i(Constants.TAG, ".........open user center.........");
        // Detaches the floating button while the user center is open, so the button cannot open a
        // second copy.
        hideFloatView();
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.putExtra("tag", "");
        activity.startActivity(intent);
    }

    /**
     * Get user information
     */
    protected void GLUserInfo() {
        Log.i(Constants.TAG, ".........get user info.........");
        // Reads the current session user; unlike getUserInfo, this result carries the user type
        // and no token.
        User user = SessionManager.getInstance().getUser();
        if (callbackListener != null) {
            String result = ""+ user.getOpenId() +"\",\"userName\":" + JSON.toJSONString(user.getNickName()) + ",\"type\":\"" + user.getUserType() + "\"}";
            callbackListener.callback(9, result);
        }
    }

    /**
     * Starts the payment of an item
     * @param itemId
     * @param needPayCheck
     * @param extra additional pay parameters
     */
    protected void GLPay(Context context, String itemId, Map<String, Object> extra, boolean needPayCheck) {
        // Repeated taps within AppUtils' rapid-call window are dropped silently, with no callback.
        if (AppUtils.isRapidCall()) {
            return;
        }
        // Guests cannot pay: they get a dialog offering to upgrade their account, and no callback
        // is sent.
        if (application.getUser().getUserType().equals("Guest")){
            showGuestPayDialog();
            return;
        }

        // A null extra is replaced with an empty map so that the request always contains an
        // "extra" object.
        if (extra == null){
            extra = new HashMap<String ,Object>();
        }

        Map<String ,Object> data = new HashMap<>();
        data.put("itemId", itemId);
        data.put("extra", extra);

        // Issue areas "2" and "3" pay through the web page, with no progress bar and no Google
        // billing; any other area uses the Google path below.
        if (application.getGame().getGameIssueArea().equals("2") ||application.getGame().getGameIssueArea().equals("3") ){
            skipWebViewActivity(context, data);
        } else {
            showProBar();
            GLPay(context, data, needPayCheck);
        }
    }


    /**
     * Chooses between a server-side pay check and going straight to Google billing; the progress
     * bar is already showing when this runs.
     */
    private void GLPay(Context context, Map<String,Object> data, boolean needPayCheck) {
        if (needPayCheck){
            payCheck(context, data);
        } else {
            googlePay(context, data);
        }
    }
    /**
     * The style is applied only when handyView is created, so a change after the first
     * showFloatView does not restyle the existing button.
     */
    protected void GLSetFloatButtonStyle(String floatButtonStyle) {
        this.floatButtonStyle =  floatButtonStyle;
    }

    /**
     * Asks the server whether this item may be paid. res 0 continues to Google billing with the
     * progress bar still shown; 1 and 2 hide it and show the pay dialog, where 2 also enables the
     * alternative payment button.
     */
    private void payCheck(final Context context, final Map<String,Object> data) {
        AccountApi.getInstance().checkPay(activity, data, new RequestCallback() {
            @Override
            protected void onAuthInvalid(Context context) {
                // When authorization is rejected, the stored user record is deleted and the user
                // is logged out, so the next login cannot reuse the rejected account.
                super.onAuthInvalid(context);
                cancelProBar();
                UserDao userDao = UserDao.getInstance(context);
                userDao.deleteUser(application.getUser().getUserId());
                userDao.close();

                GLLogout();
            }

            @Override
            public void onSuccess(String action, String result, String time) {
                try {
                    int res = new JSONObject(result).getInt("res");
                    if (res == 0) {
                        googlePay(context, data);
                    } else if (res == 1) {
                        cancelProBar();
                        showPayDialog(context, data, false);
                    } else if (res == 2) {
                        cancelProBar();
                        showPayDialog(context, data, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancelProBar();
                }
            }

            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
                cancelProBar();
                // Server error 9777 with res 4004 is treated as a guest trying to pay and gets the
                // upgrade dialog; every other failure shows the server message.
                if (code == 9777 && error.res == 4004) {
                    showGuestPayDialog();
                } else {
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the pay data to WebViewActivity as a JSON string, with tag 1 selecting the payment
     * page.
     */
    private void skipWebViewActivity(Context context, Map<String,Object> data) {
        String requestData = JSON.toJSONString(data);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("tag", 1);
        intent.putExtra("requestData", requestData);
        context.startActivity(intent);
    }

    /**
     * Dialog with a Google pay button and an alternative button. isKoPay decides whether the
     * alternative opens the web payment or is only shown dimmed without a click listener.
     */
    private void showPayDialog(final Context context, final Map<String,Object> data, boolean isKoPay) {
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "peldelia_pay_dialog"), null);
        Button btn_pay = (Button) view.findViewById(ResourceUtil.getViewId(context, "peldelia_btn_google_pay"));
        Button btn_other_pay = (Button)view.findViewById(ResourceUtil.getViewId(context, "peldelia_btn_other_pay"));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ResourceUtil.getStyleId(activity, "peldelia_dialog"));
        builder.setView(view);
        // builder.show() returns the dialog that the click handlers later cancel.
        final AlertDialog dialog = builder.show();

        btn_pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress bar is shown again because payCheck hid it before this dialog
                // opened.
                showProBar();
                googlePay(context, data);
                dialog.cancel();
            }
        });
        if (isKoPay) {
            btn_other_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipWebViewActivity(context, data);
                    dialog.cancel();
                }
            });
        } else {
            btn_other_pay.setBackgroundResource(ResourceUtil.getDrawableId(activity, "peldelia_btn_dim"));
        }
    }

    /**
     * Starts billing with a listener that handles three outcomes: a finished purchase, a failure,
     * and the inventory check that billingGl reports before a new purchase.
     */
    private void googlePay(final Context context, final Map<String,Object> data) {
        GoogleBillingCallbackListener pListener = new GoogleBillingCallbackListener() {

            @Override
            public void onSuccess(Purchase purchase) {
                showProBar();
                // Each new completion starts with a full retry budget, so earlier retries do not
                // reduce it.
                pollPurchases = PURCHASE_RETRIES;
                completePayment(purchase, false);
            }

            @Override
            public void onFailed(String error, IabResult result) {
                // Billing failures go to the game as res -2 and are also written to the local log
                // together with the game and user ids.
                sendBillingError(-2, error, "Payment failure");
                AppUtils.appendLog(activity,
                        application.getGame().getGameId(),
                        application.getUser().getUserId(),
                        application.getUser().getOpenId(),
                        error);
            }

            @Override
            public void onCheckInventory(List<Purchase> inventory) {
                Logger.debug(Constants.DEBUG_TAG, "checkInventory()...");
                // An unfinished purchase in the inventory is completed first, with isCheck true,
                // and no new order is created; only the first entry is handled on each pass.
                if (null != inventory && inventory.size() > 0){
                    Purchase purchase = inventory.get(0);
                    pollPurchases = PURCHASE_RETRIES;
                    completePayment(purchase, true);
                } else {
                    // No pending purchase, so a server order is created for the item in data.
                    requestPay(context, JSON.toJSONString(data), String.valueOf(data.get("itemId")));
                }
            }
        };
        billingGl.doPay(pListener);
    }

    /**
     * Creates a server order, then starts the Google purchase flow using the returned orderId; the
     * progress bar is cancelled before the billing screen appears.
     */
    private void requestPay(final Context context, String requestData, final String itemId) {
        AccountApi.getInstance().createOrder(context, requestData, new RequestCallback() {
            @Override
            public void onSuccess(String action, String result, String time) {
                cancelProBar();
                try{
                    JSONObject object = new JSONObject(result);
                    String orderId = object.getString("orderId");
                    eventMonitorForStartPay(orderId, "google");
                    // A JSON error above skips both the start-pay event and the purchase, and
                    // sends no callback.
                    billingGl.startPay(orderId, itemId);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
                cancelProBar();
                Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                // Code 9777 with res 4 removes the stored user and logs out, after the toast has
                // shown the server message.
                if (code == 9777 && error.res == 4) {
                    UserDao userDao = UserDao.getInstance(context);
                    userDao.deleteUser(application.getUser().getUserId());
                    userDao.close();
                    GLLogout();
                }
            }
        });
    }

    /**
     * Sends the purchase to the server for verification. isCheck is true when the purchase came
     * from an inventory check, and it only suppresses the failure toast.
     */
    private void completePayment(final Purchase purchase, final boolean isCheck) {
        // SkuDetails supplies the price and currency for both the request and the success result.
        final SkuDetails sd = billingGl.getSkuDetails(purchase.getSku());
        Map<String, Object> data = getCompletePaymentMap(purchase, sd);
        AccountApi.getInstance().completePay(activity, data, new RequestCallback() {
            @Override
            protected void onAuthInvalid(Context context) {
                super.onAuthInvalid(context);
                cancelProBar();
                GLLogout();
            }

            @Override
            public void onSuccess(String action, String result, String time) {
                cancelProBar();
                // Clears the retry budget so that no further resend happens for this purchase.
                pollPurchases = 0;
                try {
                    JSONObject responseData = new JSONObject(result);
                    boolean res = responseData.getBoolean("res");
                    if (!res) {
                        Toast.makeText(activity, ResourceUtil.getStringId(activity, "peldelia_pay_fail"), Toast.LENGTH_SHORT).show();
                        // The server answered but rejected the purchase: it is reported as 9777
                        // using the server's time, and the purchase is not consumed.
                        sendBillingError(9777, "GL response error", "Payment failure", time);
                    } else {
                        boolean isSandbox = responseData.getBoolean("isSandbox");
                        String orderId = responseData.getString("orderId");
                        String itemId = responseData.getString("itemId");
                        String payType = responseData.getString("payType");
                        // Price and currency come from the store's SkuDetails, not from the server
                        // response.
                        Double price = sd.getmPriceValue();
                        String priceCurrencyCode = sd.getPriceCurrencyCode();

                        Map<String,Object> data = new HashMap<>();
                        data.put("orderId", orderId);
                        data.put("productId", itemId);
                        data.put("payType", payType);
                        data.put("price", price);
                        data.put("currency", priceCurrencyCode);
                        Map<String,Object> resultMap = new HashMap<>();
                        resultMap.put("res", 0);
                        resultMap.put("data", data);
                        resultMap.put("time", time);
                        String dataResult = JSON.toJSONString(resultMap);
                        // The purchase is consumed only after the server confirms it, so an
                        // unconfirmed purchase stays in the inventory and is completed later
                        // through an inventory check.
                        billingGl.consumeAsync(purchase);
                        callbackListener.callback(2, dataResult);
                        // The tracker event is skipped for sandbox orders and in debug mode inside
                        // eventMonitorForCompletePay.
                        eventMonitorForCompletePay(orderId, "google", purchase.getOrderId(), purchase.getToken(), purchase.getSku(),
                                String.valueOf(price) ,priceCurrencyCode, isSandbox);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, ResourceUtil.getStringId(activity, "peldelia_pay_fail"), Toast.LENGTH_SHORT).show();
                    sendBillingError(-1, String.valueOf(e), "Payment failure", time);
                }
            }

            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
                if (code == 9777) {
                    cancelProBar();
                    // For server res 4001, 4002 or 4003, the purchase is consumed and logged
                    // locally, and the method returns without any callback to the game.
                    if (error.res == 4001 || error.res == 4002 ||
                            error.res == 4003) {
                        billingGl.consumeAsync(purchase);
                        AppUtils.appendLog(activity,
                                application.getGame().getGameId(),
                                application.getUser().getUserId(),
                                application.getUser().getOpenId(),
                                String.valueOf(error));
                        return;
                    }
                    if (!isCheck){
                        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
                    }
                    sendBillingError(code, error.message, error.message);
                } else if (code == 9999 && pollPurchases > 0) {
                    completePayment(purchase, isCheck);
                    pollPurchases -= 1;
                } else {
                    cancelProBar();
                }
            }
        });
    }

    /**
     * Builds the completion request: orderId is the purchase's developer payload, and payment
     * holds the amount, currency, fixed payType "google", the store order id as paySn, the
     * purchase time, and a payVerify block with the package, sku, time, state and token.
     */
    private Map<String ,Object> getCompletePaymentMap(Purchase purchase, SkuDetails sd) {
        Map<String ,Object> data = new HashMap<>();
        data.put("orderId", purchase.getDeveloperPayload());
        Map<String, Object> payment = new HashMap<>();
        payment.put("amount", sd.getmPriceValue());
        payment.put("currency", sd.getPriceCurrencyCode());
        payment.put("payType", "google");
        payment.put("paySn", purchase.getOrderId());
        payment.put("payTime", purchase.getPurchaseTime());
        Map<String, Object> payVerify = new HashMap<>();
        payVerify.put("packageName", purchase.getPackageName());
        payVerify.put("productId", purchase.getSku());
        payVerify.put("purchaseTime", purchase.getPurchaseTime());
        payVerify.put("purchaseState", purchase.getPurchaseState());
        payVerify.put("purchaseToken", purchase.getToken());
        payment.put("payVerify", payVerify);
        data.put("payment", payment);
        return data;
    }

    /**
     * Uses the current time in milliseconds when no server time is available.
     */
    private void sendBillingError(int res, String error, String msg) {
        sendBillingError(res, error, msg, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Result shape: {res, data:{error, msg}, time}. It is appended to the local log and sent as
     * callback code 2, the same code used for a successful payment, so the game tells them apart
     * by res (0 means success).
     */
    private void sendBillingError(int res, String error, String msg, String time) {
        Map<String ,Object> data = new HashMap<>();
        data.put("error", error);
        data.put("msg", msg);
        Map<String ,Object> result = new HashMap<>();
        result.put("res", res);
        result.put("data", data);
        result.put("time", time);
        String dataResult = JSON.toJSONString(result);
        AppUtils.appendLog(activity,
                application.getGame().getGameId(),
                application.getUser().getUserId(),
                application.getUser().getOpenId(),
                dataResult);
        callbackListener.callback(2, dataResult);
    }

    /**
     * Safe to call before any progress dialog exists; in that case it does nothing.
     */
    private void cancelProBar() {
        if (progressBar == null) {
            return ;
        }
        progressBar.cancel();
    }

    /**
     * Reuses one dialog and shows it only if hidden, so repeated calls during the flow do not
     * stack dialogs.
     */
    private void showProBar(){
        if (progressBar == null){
            progressBar = new ProgressDialog(activity);
        }

        if (!progressBar.isShowing()){
            progressBar.show();
        }
    }

    /**
     * Gets the billing singleton and initializes it with the game's Google public key. At init, a
     * leftover purchase is completed with isCheck true; an init failure is only logged locally and
     * not reported to the game.
     */
    protected void GoogleInit() {
        Log.i(Constants.TAG, ".........Google Init.........");
        billingGl = GoogleBillingGl.getInstance();
        GoogleBillingInitCallbackListener listener = new GoogleBillingInitCallbackListener() {
            @Override
            public void onInitCheckInventory(List<Purchase> inventory) {
                Logger.debug(Constants.DEBUG_TAG, "onInitCheckInventory()...");
                if (null != inventory && inventory.size() > 0){
                    Purchase purchase = inventory.get(0);
                    // The retry budget is reset here too, because this completion is separate from
                    // any purchase started by googlePay.
                    pollPurchases = PURCHASE_RETRIES;
                    completePayment(purchase, true);
                }
            }

            @Override
            public void onInitFailed(String error) {
                AppUtils.appendLog(activity,
                        application.getGame().getGameId(),
                        application.getUser().getUserId(),
                        application.getUser().getOpenId(),
                        error);
            }
        };
        billingGl.init(activity, application.getGame().getGooglePublicKey(), isDebugLog, listener);
    }

    /**
     * The host activity must forward onActivityResult here so that billingGl can finish the
     * purchase flow; the return value tells whether billing handled the result.
     */
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(Constants.TAG, "......... handleActivityResult().........");
        return billingGl.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down in order: floating button, billing, then the session, and finally the SDK
     * activities.
     */
    protected void onDestroy() {
        Log.i(Constants.TAG, ".........sdk destroy.........");
        hideFloatView();
        billingGl.onDestroy();
        application.clear();
        AppActivityManager.getInstance().finishAllActivities();
    }

    protected Activity getActivity() {
        return this.activity;
    }

    /**
     * create float button and  resume float button
     */
    public void showFloatView() {
        // With isFloat false, no button is ever created.
        if (!isFloat){
            return;
        }

        if (handyView != null){
        } else {
            handyView = new HandyView(activity);
            handyView.setFloatButtonStyle(floatButtonStyle);
            handyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GLUserCenter();
                }
            });
        }
        // Attaching runs on every call, including for an existing button, which re-shows it after
        // hideFloatView.
        handyView.attach();
    }

    /**
     * hide float button
     */
    public void hideFloatView() {
        if (!isFloat){
            return;
        }

        if (handyView != null){
            handyView.detach();
        }
    }

    /**
     * Sends callback code 9 with the openId, name and session token, and reports the user to the
     * server.
     */
    public void getUserInfo(User user) {
        if (callbackListener != null){
            String result = ""+ user.getOpenId() +"\",\"userName\":" + JSON.toJSONString(user.getNickName()) +",\"token\":\"" + application.getUser().getAccessToken() + "\"}";
            callbackListener.callback(9, result);
            AccountApi.getInstance().reportUser(activity);
        }
    }

    /*monitor data*/
    protected void eventMonitorForCompletePay(String orderId,String payChannel,String paySn ,String purchaseToken, String productId, String price, String currency, boolean isSandbox){
        // Sandbox purchases and debug builds are kept out of the purchase analytics.
        if (isDebug || isSandbox) return;
        EventParameters parameters = new EventParameters(EventType.Purchase);
        parameters.userId(application.getUser().getUserId());
        parameters.currency(currency);
        // price arrives as a string and is parsed here; Float.valueOf throws NumberFormatException
        // if the text is not a number.
        parameters.price(Float.valueOf(price));
        parameters.orderId(orderId);
        // The product id is recorded as the receipt id, and the pay channel as the referral
        // source.
        parameters.receiptId(productId);
        parameters.referralFrom(payChannel);
        kTracker.eventStandard(parameters);
    }

    /**
     * Same purchase event as above, for payments made outside Google billing; the product name is
     * recorded as the receipt id.
     */
    protected void eventMonitorForOtherCompletePay(String orderId,String productName,String currency,String price,String payChannel, boolean isSandbox){
        if (isDebug || isSandbox) return;
        EventParameters parameters = new EventParameters(EventType.Purchase);
        parameters.userId(application.getUser().getUserId());
        parameters.currency(currency);
        parameters.price(Float.valueOf(price));
        parameters.orderId(orderId);
        parameters.receiptId(productName);
        parameters.referralFrom(payChannel);
        kTracker.eventStandard(parameters);
    }


    /**
     * Custom events carry a hand-built JSON string that always includes the session user id.
     */
    private void eventMonitorForLogin( String type){
        if (isDebug) return;
        kTracker.event("peldelia_login","{\"loginType\":\"" + type + "\" ,\"uid\":\""+ application.getUser().getUserId() +"\"}");
    }
    /*actual payment*/
    protected void eventMonitorForStartPay( String orderId, String payChannel){
        if (isDebug) return;
        kTracker.event("peldelia_start_pay","{\"uid\":\""+ application.getUser().getUserId() +"\" ,\"orderId\":\""+ orderId +"\" ,\"payType\":\""+ payChannel +"\"}");
    }
    /*upgrade*/
    protected void eventMonitorForAccountUpgrade(){
        if (isDebug) return;
        kTracker.event("peldelia_account_upgrade","{\"uid\":\""+ application.getUser().getUserId() +"\"}");
    }
    /*Pay channel*/
    protected void eventMonitorForOpenProductList(){
        if (isDebug) return;
        kTracker.event("peldelia_open_product_list","{\"uid\":\""+ application.getUser().getUserId() +"\"}");
    }
    /*New role guide*/
    protected void eventMonitorForGuide(String roleId,String serverId, String step){
        if (isDebug) return;
        kTracker.event("peldelia_guide","{\"uid\":\""+ application.getUser().getUserId() +"\" ,\"roleId\":\""+ roleId +"\" ,\"serverId\":\""+ serverId +"\" ,\"extra\":\""+ step +"\"}");
    }

    /*guest pay dialog*/
    private void showGuestPayDialog() {
        // The confirm button only closes the dialog; the upgrade button closes it and opens the
        // user center. Touching outside does not dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ResourceUtil.getStringId(activity, "peldelia_reminder_tips"));
        builder.setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity, "peldelia_guest_pay_tip")));
        builder.setNegativeButton(ResourceUtil.getStringId(activity, "peldelia_confirm"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(ResourceUtil.getStringId(activity, "peldelia_upgrade"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                GLUserCenter();
            }
        });
        builder.show().setCanceledOnTouchOutside(false);
    }
}
