/*
 * Sends the SDK's login, registration, password-reset, user-center, list and payment requests, and
 * turns user answers into User objects. Most calls build a parameter map and pass it to post,
 * which makes a fresh HttpRequest and sends the map as JSON to Constants.getApiUrl() plus a path.
 * refreshToken and createOrder build their HttpRequest themselves, and getPayUrl only builds a
 * url. Every request is handed the same single-thread executor, which runs submitted tasks one at
 * a time in submission order. Session data is read from SessionManager, which saveUser updates
 * along with the database.
 */
package com.peldelia.gamelunesdk.http;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.ProgressDialog;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The account and payment server's calls. Each one is a request through HttpRequest to
 * Constants.getApiUrl(); the answer's data reaches the callback on the calling thread.
 */
public class AccountApi {
    /**
     * Lazily created by getInstance, so every caller shares the one executor.
     */
    private static AccountApi instance;
    /**
     * Shared by all requests of the process.
     */
    private final ExecutorService executor;

    private AccountApi() {
        // The thread factory only names the thread and marks it as a daemon.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "peldelia_http");
                // As a daemon, this thread does not keep the JVM alive on its own.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Synchronized so that a race on the first call cannot create two executors.
     */
    public static synchronized AccountApi getInstance() {
        if (instance == null) {
            instance = new AccountApi();
        }
        return instance;
    }

    /**
     * useToken is true for calls that act on the session's user. It is false for auth code, login,
     * guest, third-party login, registration and password reset.
     */
    private void post(Context context, String path, Map<String, Object> params, boolean useToken,
            RequestCallback callback) {
        // A new HttpRequest for each call, so the token setting of one call never carries over to
        // the next.
        HttpRequest request = new HttpRequest(context);
        request.setUseToken(useToken);
        // The url is the base plus the path. For example, register posts to Constants.getApiUrl()
        // + "/register".
        request.sendJson(Constants.getApiUrl() + path, params, executor, callback);
    }

    /* login */

    /**
     * data: {"authCode"}
     */
    public void requestAuthCode(Context context, RequestCallback callback) {
        // Sends an empty map, since the server needs no input here.
        post(context, "/login/authcode", new HashMap<String, Object>(), false, callback);
    }

    /**
     * data: the user
     */
    public void login(Context context, String username, String password, String authCode,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        // Sent under the same name as the field in requestAuthCode's answer data.
        params.put("authCode", authCode);
        post(context, "/login/byaccount", params, false, callback);
    }

    /**
     * Creates a "Guest" user. data: the user
     */
    public void guestLogin(Context context, RequestCallback callback) {
        post(context, "/login/byguest", new HashMap<String, Object>(), false, callback);
    }

    /**
     * Logs in with a Facebook or Google token. data: the user
     */
    public void thirdLogin(Context context, String thirdName, String token,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("thirdName", thirdName);
        params.put("token", token);
        post(context, "/login/bythird", params, false, callback);
    }

    /**
     * data: the user
     */
    public void register(Context context, String username, String password, String email,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        post(context, "/register", params, false, callback);
    }

    /**
     * data: the user with a new access token
     */
    public void refreshToken(Context context, String refreshToken, RequestCallback callback) {
        // The body holds only the refresh token. The user id travels in the query string instead.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("refreshToken", refreshToken);
        // Unlike post, this builds its own HttpRequest and never calls setUseToken.
        HttpRequest request = new HttpRequest(context);
        // A session user must be set before this call, because its id is read here to build, for
        // example, "...?uid=42".
        request.sendJson(Constants.getApiUrl() + "/login/byreflushtoken?uid="
                + SessionManager.getInstance().getUser().getUserId(), params, executor, callback);
    }

    /**
     * Reports the session's user to the server.
     */
    public void reportUser(Context context) {
        Map<String, Object> params = new HashMap<String, Object>();
        // As with refreshToken, this requires SessionManager to already hold a user.
        params.put("openId", SessionManager.getInstance().getUser().getOpenId());
        // The answer is handled here: success is ignored and failure is only logged, so the caller
        // learns nothing of the outcome.
        post(context, "/user/report", params, true, new RequestCallback() {
            @Override
            public void onSuccess(String action, String result, String time) {
            }

            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
                Logger.debug(Constants.TAG, "report user failed: " + error);
            }
        });
    }

    /* user center: every answer's data is the user */

    public void updateNickname(Context context, String nickName, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("nickName", nickName);
        // Like the other user-center calls, this sends the session token and expects the updated
        // user back as data.
        post(context, "/user/updatenickname", params, true, callback);
    }

    public void updateEmail(Context context, String code, String email, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("email", email);
        post(context, "/user/updateemail", params, true, callback);
    }

    public void updatePassword(Context context, String oldPassword, String newPassword,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        post(context, "/user/updatepassword", params, true, callback);
    }

    /**
     * Turns the session's guest into an account with this username, password and email.
     */
    public void upgradeAccount(Context context, String username, String password, String email,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        // Uses the token, because the account being upgraded is the session's guest.
        post(context, "/user/upgrade", params, true, callback);
    }

    /**
     * Moves the session to an existing account checked by username and password.
     */
    public void verifyOldAccount(Context context, String username, String password,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        // Like upgradeAccount, this acts on the session's user and so sends the token.
        post(context, "/user/verifyold", params, true, callback);
    }

    /**
     * Checks the session user's password for an action. data: {"authorizationCode"}
     */
    public void authorize(Context context, String password, String scope, String action,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("password", password);
        params.put("scope", scope);
        params.put("action", action);
        // The scope and action are passed through unchanged. The answer's authorizationCode has
        // the same name as the parameter bindThirdAccount and unbindThird take.
        post(context, "/user/authorize", params, true, callback);
    }

    public void bindThirdAccount(Context context, String thirdName, String token,
            String authorizationCode, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("thirdName", thirdName);
        params.put("token", token);
        params.put("authorizationCode", authorizationCode);
        post(context, "/user/bindthird", params, true, callback);
    }

    public void unbindThird(Context context, String thirdName, String authorizationCode,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("thirdName", thirdName);
        params.put("authorizationCode", authorizationCode);
        post(context, "/user/unbindthird", params, true, callback);
    }

    /* password reset */

    /**
     * The server mails a code to the email.
     */
    public void sendResetCode(Context context, String email, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        // Sent without a token, because a user resetting a password is not logged in.
        post(context, "/user/resetcode", params, false, callback);
    }

    /**
     * data: {"key","username"}
     */
    public void verifyResetCode(Context context, String code, String email,
            RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("email", email);
        // The returned key and the same email are what resetPassword sends next.
        post(context, "/user/verifyresetcode", params, false, callback);
    }

    /**
     * Sets the new password; on success goes back to the login screen.
     */
    public void resetPassword(final Context context, final ProgressDialog progressBar,
            String email, String key, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("key", key);
        params.put("password", password);
        // Handles the answer itself rather than taking a callback. context must be a
        // FragmentActivity, or the cast on success throws ClassCastException.
        post(context, "/user/resetpassword", params, false, new RequestCallback() {
            @Override
            public void onSuccess(String action, String result, String time) {
                // The dialog is closed on both paths before any message is shown.
                progressBar.cancel();
                Toast.makeText(context, ResourceUtil.getString(context, "peldelia_update_ok"),
                        Toast.LENGTH_SHORT).show();
                // both recovery steps leave the back stack, the login screen shows again
                ((FragmentActivity) context).getSupportFragmentManager().popBackStack(
                        "ForgetPasssFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
                progressBar.cancel();
                // Shows the server's or the request's error message unchanged.
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* user center lists */

    /**
     * data: {"ver", "conf":[{"img","time","title","url"}]}
     */
    public void getNotices(Context context, RequestCallback callback) {
        // Posts an empty map. The session token is enough for the server to know whose notices to
        // list.
        post(context, "/notice/list", new HashMap<String, Object>(), true, callback);
    }

    /**
     * data: [{"orderId","itemId","amount","currency","payType","status","time",...}], newest first
     */
    public void getOrders(Context context, RequestCallback callback) {
        post(context, "/pay/orders", new HashMap<String, Object>(), true, callback);
    }

    /* payment */

    /**
     * data: {"res"}: 0 pay, 1 pay dialog, 2 pay dialog with other payments
     */
    public void checkPay(Context context, Map<String, Object> data, RequestCallback callback) {
        // The caller's map is sent as the body as it stands.
        post(context, "/pay/check", data, true, callback);
    }

    /**
     * data: {"orderId"}
     */
    public void createOrder(Context context, String requestData, RequestCallback callback) {
        // send rather than sendJson, because requestData is already a finished string and not a
        // map.
        HttpRequest request = new HttpRequest(context);
        request.setUseToken(true);
        request.send(Constants.getApiUrl() + "/pay/createorder", requestData, executor, callback);
    }

    /**
     * data: {"res","isSandbox","orderId","itemId","payType"}
     */
    public void completePay(Context context, Map<String, Object> data, RequestCallback callback) {
        post(context, "/pay/complete", data, true, callback);
    }

    /**
     * data: the order, "status" 0 unpaid, 1 paid
     */
    public void queryOrderStatus(Context context, String orderId, RequestCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orderId", orderId);
        post(context, "/pay/orderstatus", params, true, callback);
    }

    /* pages */

    /**
     * The pay page, posted with requestData; the url carries the session's token.
     */
    public String getPayUrl(Context context, String requestData) {
        // No request is made here. The data goes through encryptParams and is added to the page
        // url, which a web view can then load.
        HttpRequest request = new HttpRequest(context);
        request.setUseToken(true);
        return request.buildRequestUrl(Constants.getApiUrl() + "/pay/page",
                request.encryptParams(requestData));
    }

    public String getTermsUrl(Context context) {
        // The context is unused. The url depends only on the base.
        return Constants.getApiUrl() + "/page/terms";
    }

    public String getWebsiteUrl(Context context) {
        return Constants.getApiUrl() + "/page/website";
    }

    /* user */

    /**
     * Builds the user from an answer's data; the answer's time is the login time.
     */
    public User parseUser(String data, String time) {
        // Uses fastjson. Missing keys give null Strings, and getLongValue gives 0 for a missing
        // expiry.
        JSONObject json = JSON.parseObject(data);
        // loginState is always "1" for a parsed user. DbSchema's column default is 0.
        return new User(json.getString("openId"), json.getString("accessToken"),
                json.getString("refreshToken"), json.getLongValue("accessExpires"),
                json.getLongValue("refreshExpires"), json.getString("userId"),
                json.getString("nickName"), json.getString("username"),
                json.getString("userType"), json.getString("email"), json.getString("userBind"),
                time, json.getString("avatar"), "1");
    }

    /**
     * Makes the user the session's user and stores it.
     */
    public void saveUser(User user, Context context) {
        // The session is updated first, so the user is current in memory even while it is being
        // written.
        SessionManager.getInstance().setUser(user);
        UserDao userDao = UserDao.getInstance(context);
        userDao.saveUser(user);
        // The DAO is closed right after the single save.
        userDao.close();
    }
}
