/*
 * Sends form-encoded POST requests to the SDK server in the background and reports the outcome to
 * a RequestCallback. A call to send or sendJson stores the payload, listener and executor in
 * fields. It then either posts straight away or first refreshes the access token when it has
 * expired. Worker threads parse the JSON reply and never call the listener themselves: they wrap
 * the outcome in a Message with a numeric code and hand it to the MessageHandler. The callback
 * built in the constructor then logs, notifies the listener, or saves a refreshed user and resends
 * the original payload.
 */
package com.peldelia.gamelunesdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.MessageHandler;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.RsaUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state of one request in its fields (requestData, requestUrl,
 * encryptedData, listener, executor). A later send overwrites these before the worker of an
 * earlier send may have read them, so each request needs its own instance.
 */
public class HttpRequest {
    /**
     * Used as both the connect timeout and the read timeout, so a request can wait up to 50
     * seconds in each phase.
     */
    private final int timeoutMillis = 50000;
    private String charset = "utf-8";
    /**
     * When true, the URL carries token and uid, the signature digest includes the access token,
     * and an expired token is refreshed before sending. It must be set before send is called.
     */
    private boolean useToken;
    private Context context;
    private String encryptedData;
    private String requestData;
    private MessageHandler handler;
    private ExecutorService executor;
    private String requestUrl;
    /**
     * Replaced on every send; the handler callback always reports to the most recent listener.
     */
    private RequestCallback listener;
    private SessionManager session;

    /**
     * The handler callback is the only place the listener is called. Code 17 is success, 18 is
     * failure, 19 is an invalid token, and 20 is the reply of a token refresh.
     */
    public HttpRequest(Context context) {
        this.context = context;
        session = SessionManager.getInstance();
        handler = new MessageHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Error error;
                switch (msg.what) {
                    case 18:
                        error = (Error) msg.obj;
                        // 弹出Toast
                        if (msg.arg1 == 9999) {
                            Toast.makeText(context,
                                    ResourceUtil.getString(context, "peldelia_request_fail"),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // This line dereferences the session's game and user and requestData, so
                        // all of them must be non-null here.
                        AppUtils.appendLog(context, session.getGame().getGameId(),
                                session.getUser().getUserId(), session.getUser().getOpenId(),
                                "url=" + error.url + "***statusCode=" + msg.arg1 + ",reqestData="
                                        + requestData.replace("\"", "") + ",Error=" + error.toString());
                        // The URL passed to the listener is the current requestUrl field, while
                        // error.url holds the URL that actually failed; after a refresh these can
                        // differ.
                        listener.onFailure(requestUrl, msg.arg1, error);
                        Logger.debug("peldelia_http", "fail:+++++ " + error.url + "\r"
                                + error.toString());
                        // An error whose res is 4 clears the whole session after the listener has
                        // been told.
                        if (error.res == 4) {
                            session.clear();
                        }
                        break;
                    // The success path reports the raw "data" string and the server "time", both
                    // taken unchanged from the JSON reply.
                    case 17:
                        ResponseInfo info = (ResponseInfo) msg.obj;
                        Logger.debug("peldelia_http", "success:+++++ " + requestUrl + "\r"
                                + info.toString());
                        listener.onSuccess(requestUrl, info.data, info.time);
                        break;
                    // Reached when a refresh cannot be attempted or the refresh itself returns res
                    // 4; the listener is expected to handle re-authentication.
                    case 19:
                        Logger.debug("peldelia_http", "refreash:+++++token invalid");
                        listener.onAuthInvalid(context);
                        break;
                    // The refresh reply is parsed into a User and saved, and the interrupted
                    // request is then resent with the new token.
                    case 20:
                        ResponseInfo infors = (ResponseInfo) msg.obj;
                        Logger.debug("peldelia_http", "refersh:+++++ " + infors.url + "\r"
                                + infors.toString());
                        User user = AccountApi.getInstance().parseUser(infors.data, infors.time);
                        Logger.debug("peldelia_http", "token:+++++ " + maskToken(user.getAccessToken()));
                        AccountApi.getInstance().saveUser(user, context);
                        String[] temp = requestUrl.split(Pattern.quote("?"));
                        if (temp != null && temp.length >= 2) {
                            String host = temp[0];
                            String param = temp[1];
                            String url = host + "?token=";
                            url += user.getAccessToken();
                            if (param.contains("uid=")) {
                                url += ("&uid=" + user.getUserId());
                            }
                            // Nothing is resent when the stored URL has no "?".
                            sendRequest(url);
                        }
                        break;
                }
                return false;
            }
        });
    }

    /* Hides a token's value in log output */
    private static String maskToken(String token) {
        return TextUtils.isEmpty(token) ? "<empty>" : "***";
    }

    /* 返回错误处理 */
    private void sendError(int statusCode, Error info, String url) {
        info.url = url;
        // arg1 carries the status code that the failure case reads back; arg2 is unused and fixed
        // at -1.
        handler.send(Message.obtain(handler.getHandler(), 18, statusCode, -1, info));
    }

    private void sendErrorMessage(int statusCode, String msg, String url) {
        Error info = new Error();
        info.message = msg;
        info.url = url;
        handler.send(Message.obtain(handler.getHandler(), 18, statusCode, -1, info));
    }

    private void sendSuccess(ResponseInfo info) {
        handler.send(Message.obtain(handler.getHandler(), 17, info));
    }

    private void handleResponse(HttpURLConnection con) throws IOException {
        // Runs on the executor thread. Every outcome leaves this method as a handler message,
        // never as a direct listener call.
        int statusCode = con.getResponseCode();// 请求返回状态码
        String reason = con.getResponseMessage();
        if (statusCode == HttpURLConnection.HTTP_OK) {// 访问成功
            String response = new String(readStream(con.getInputStream()));
            Logger.debug("peldelia_http", "response---result:+++++ " + requestUrl + "\n++++"
                    + response);

            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "res", "time" or "data" key throws JSONException, which is reported
                // below with status -1.
                int res = jsonObject.getInt("res");
                if (res == 0) {
                    ResponseInfo info = new ResponseInfo();
                    info.res = jsonObject.getInt("res");
                    info.time = jsonObject.getString("time");
                    info.data = jsonObject.getString("data");

                    sendSuccess(info);
                } else if (res == 4) {
                    // The replace call strips the API base, leaving only the path
                    // "/login/byreflushtoken" to compare with requestUrl. A reply with res 4 to a
                    // refresh call therefore reports an invalid token instead of starting another
                    // refresh.
                    String refreshUri = "http://api.sdkserver.example/v2.0/login/byreflushtoken"
                            .replace("http://api.sdkserver.example/v2.0", "");
                    if (requestUrl.equals(refreshUri)) {
                        sendTokenInvalid();
                    } else {
                        // The refresh runs on this worker thread, and its result arrives as
                        // message 20, which resends the request.
                        postRefreshToken();
                    }
                } else {
                    // For any other non-zero res, "data" must be a JSON object holding type, error
                    // and message; otherwise the parse fails into the -1 path.
                    Error info = new Error();
                    info.res = jsonObject.getInt("res");
                    info.time = jsonObject.getString("time");

                    JSONObject data = jsonObject.getJSONObject("data");
                    info.type = data.getInt("type");
                    info.error = data.getString("error");
                    info.message = data.getString("message");
                    sendError(9777, info, requestUrl);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // JSON parse failures are reported with status -1 and the parser's message.
                sendErrorMessage(-1, e.getMessage(), requestUrl);
            }

        } else {
            // For a non-200 reply, the HTTP status goes into res and the reason phrase into
            // message, and the failure is sent with code 9999 so the toast is shown.
            Error info = new Error();
            info.message = reason;
            info.res = statusCode;
            sendError(9999, info, requestUrl);
        }
    }

    /**
     * Same parsing as handleResponse, but used only for token refresh replies: success goes out as
     * message 20 with the URL attached, and res 4 ends in message 19 with no retry.
     */
    private void handleUrlResponse(HttpURLConnection con, String url) throws IOException {
        int statusCode = con.getResponseCode();// 请求返回状态码
        String reason = con.getResponseMessage();
        if (statusCode == HttpURLConnection.HTTP_OK) {// 访问成功
            String response = new String(readStream(con.getInputStream()));

            try {
                JSONObject jsonObject = new JSONObject(response);
                int res = jsonObject.getInt("res");
                if (res == 0) {
                    ResponseInfo info = new ResponseInfo();
                    info.res = jsonObject.getInt("res");
                    info.time = jsonObject.getString("time");
                    info.data = jsonObject.getString("data");
                    info.url = url;

                    sendResponse(info);
                } else if (res == 4) {
                    sendTokenInvalid();
                } else {
                    Error info = new Error();
                    info.res = jsonObject.getInt("res");
                    info.time = jsonObject.getString("time");

                    JSONObject data = jsonObject.getJSONObject("data");
                    info.type = data.getInt("type");
                    info.error = data.getString("error");
                    info.message = data.getString("message");
                    sendError(9777, info, url);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                sendErrorMessage(-1, e.getMessage(), url);
            }

        } else {
            Error info = new Error();
            info.message = reason;
            info.res = statusCode;
            sendError(9999, info, url);
        }
    }

    private String appendCommonParams(String url, String param) {
        StringBuilder builder = new StringBuilder(url);
        // Expects the URL to end in "?" or "&", which appendToken guarantees. The verify value is
        // the already-encoded signature from encryptParams, e.g.
        // "…&os=android&gid=G&lan=L&verify=V".
        builder.append("os=android").append("&gid=").append(session.getGame().getGameId())
                .append("&lan=")
                .append(AppUtils.getSavedString(context, Constants.LANGUAGE_KEY))
                .append("&verify=").append(param);
        return builder.toString();
    }

    /**
     * Code 20 goes to the refresh case of the handler, not to the listener.
     */
    private void sendResponse(ResponseInfo info) {
        handler.send(Message.obtain(handler.getHandler(), 20, info));
    }

    private String appendToken(String url) {
        // In debug builds the production base URL is swapped for the beta server before any
        // parameters are added.
        if (PeldeLiaSDK.isDebug()) {
            url = url.replace(Constants.API_URL, "http://beta.sdkserver.example/v2.0");
        }

        // Ends the URL with "?" or "&" so that more parameters can always be appended directly.
        if (!url.contains("?")) {
            url += "?";
        } else {
            url += "&";
        }

        // The trailing "&" lets appendCommonParams start with "os=android" without adding a
        // separator. For example, "/pay" becomes "/pay?token=T&uid=U&".
        if (useToken) {
            url += ("token=" + session.getUser().getAccessToken()
                    + "&uid=" + session.getUser().getUserId() + "&");
        }
        return url;
    }

    private void sendTokenInvalid() {
        handler.send(Message.obtain(handler.getHandler(), 19));
    }

    /**
     * The signature and the final URL are computed on the calling thread and stored in fields,
     * because postRequest reads requestUrl and requestData later on the executor.
     */
    private synchronized void sendRequest(String url) {
        Logger.debug("peldelia_http", "*****reqestData:" + requestData);
        encryptedData = encryptParams(requestData);

        requestUrl = buildRequestUrl(url, encryptedData);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postRequest();
            }
        });
    }

    /**
     * Builds requestUrl in the same way as sendRequest, but runs the token refresh first. The
     * refresh reply (message 20) rebuilds the URL and resends requestData.
     */
    private synchronized void refreshThenRequest(String url) {
        Logger.debug("peldelia_http", "*****reqestData:" + requestData);
        encryptedData = encryptParams(requestData);
        requestUrl = buildRequestUrl(url, encryptedData);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postRefreshToken();
            }
        });
    }

    /**
     * Produces the value of the verify parameter. The steps are: Base64 of the payload, then the
     * access token appended when useToken is set, then the MD5 hex digest, then RSA encryption
     * with the game public key, then Base64, then URL encoding twice. Any failure returns an empty
     * string, so the request is still sent with an empty verify value.
     */
    public String encryptParams(String in) {
        try {
            try {
                Logger.debug("peldelia_http", "token:+++++ " + maskToken(session.getUser().getAccessToken()));
                // Base64.DEFAULT inserts line breaks, and those line breaks are part of the text
                // that gets hashed.
                String jsonStr = Base64.encodeToString(in.getBytes(), Base64.DEFAULT);
                if (useToken) {
                    jsonStr += session.getUser().getAccessToken();
                }

                String digest = md5(jsonStr);
                PublicKey publicKey = RsaUtil.loadPublicKey(session.getGame().getGamePublicKey());
                byte[] dataAfterRsa = RsaUtil.encrypt(digest.getBytes(), publicKey);

                String encodedData = Base64.encodeToString(dataAfterRsa, Base64.DEFAULT);
                // Encoded twice, so characters such as "+" and "/" reach the URL as "%252B" and
                // "%252F".
                return URLEncoder.encode(URLEncoder.encode(encodedData, "utf-8"), "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            // any other failure yields an empty result
        }
        return "";
    }

    /**
     * The order matters: appendToken must run first so that the URL ends in "?" or "&" before the
     * common parameters are appended.
     */
    public String buildRequestUrl(String url, String encryData) {
        String commonUrl = appendCommonParams(appendToken(url), encryData);
        Logger.debug("peldelia_http", "commonUrl:" + commonUrl);
        return commonUrl;
    }

    /**
     * Posts the encoded payload to requestUrl on the current thread and hands the reply to
     * handleResponse.
     */
    public void postRequest() {
        HttpURLConnection con = null;
        try {
            // The body is AppUtils.encodeData of the raw payload, while the URL carries only the
            // signature of that payload.
            byte[] data = AppUtils.encodeData(requestData).getBytes("UTF-8");
            ConnectionSetup.prepare();
            URL url = new URL(requestUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);
            con.setDoOutput(true);// 发送POST请求必须设置允许向服务器写数据
            con.setDoInput(true);// 允许读取服务器响应
            con.setRequestMethod("POST");// 默认GET请求
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(data.length));
            con.setRequestProperty("Accept-Charset", charset);
            OutputStream os = con.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
            handleResponse(con);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            // Every exception, whatever its type, is reported with status -1 and a message of the
            // form "ClassName:message", so no toast is shown.
            sendErrorMessage(-1, errorMsg, requestUrl);
        } catch (ConnectException e) {
            e.printStackTrace();
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            sendErrorMessage(-1, errorMsg, requestUrl);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            sendErrorMessage(-1, errorMsg, requestUrl);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            sendErrorMessage(-1, errorMsg, requestUrl);
        } catch (IOException e) {
            e.printStackTrace();
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            sendErrorMessage(-1, errorMsg, requestUrl);
        } catch (Exception e) {
            String errorMsg = e.getClass().getName() + ":" + e.getMessage();
            sendErrorMessage(-1, errorMsg, requestUrl);
        } finally {
            // The connection is released on both the success and the failure path.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Synchronized with the other entry points so that the fields describing one request are set
     * together. The expiry check applies only when useToken is set; without it the request is sent
     * with no refresh.
     */
    public synchronized void send(String url, String data, ExecutorService exService,
            RequestCallback lis) {
        this.listener = lis;

        this.requestData = data;

        this.executor = exService;

        if (useToken && AppUtils.isTimestampStale(session.getUser().getAccessExpires())) {
            refreshThenRequest(url);
        } else {
            sendRequest(url);
        }
    }

    /**
     * The map is serialized to a JSON string with fastjson and then sent like any other payload.
     */
    public synchronized void sendJson(String url, Map<String, Object> params,
            ExecutorService exService, RequestCallback lis) {
        send(url, JSON.toJSONString(params), exService, lis);
    }

    public void setUseToken(boolean useToken) {
        this.useToken = useToken;
    }

    /**
     * Reads the whole stream in 1024-byte chunks until end of stream and closes it. The full reply
     * is held in memory.
     */
    public byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        outStream.close();
        byte[] data = outStream.toByteArray();
        return data;
    }

    /**
     * Returns null for null input. If MD5 is unavailable, it returns the input unchanged.
     */
    public String md5(String str) {
        if (str == null) {
            return str;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();
            // Because the value is unsigned, it prints without a minus sign. Leading zero bytes
            // are dropped, so a digest starting 0x00 0x1f prints as 30 hex characters and the loop
            // pads it back to 32.
            BigInteger bigInt = new BigInteger(1, digest);
            str = bigInt.toString(16);
            while (str.length() < 32) {
                str = "0" + str;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Posts the stored refresh token to the refresh endpoint. A refresh can only happen when
     * useToken is set and a refresh token exists; otherwise the listener is told the token is
     * invalid.
     */
    public void postRefreshToken() {
        Logger.debug("peldelia_http", "+++++++++postRefreshToken++++++++");
        URL url;
        HttpURLConnection con = null;
        String refreshURL = Constants.getApiUrl() + "/login/byreflushtoken";
        try {
            if (useToken && !TextUtils.isEmpty(session.getUser().getRefreshToken())) {
                //先拼成json
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("refreshToken", session.getUser().getRefreshToken());
                // The literal checked here never contains "uid=", so the uid is always added to
                // the refresh URL.
                if (!"http://api.sdkserver.example/v2.0/login/byreflushtoken".contains("uid=")) {
                    refreshURL += ("?uid=" + session.getUser().getUserId());
                }
                //将超时作废
                session.invalidateAccessToken();
                // The signature covers the JSON map holding the refresh token, not the payload of
                // the original request.
                refreshURL = buildRequestUrl(refreshURL, encryptParams(JSON.toJSONString(map)));

                // The refresh map is serialized once for the signature and again for the body, so
                // both must produce the same JSON.
                byte[] data = AppUtils.encodeData(JSON.toJSONString(map)).getBytes("UTF-8");
                ConnectionSetup.prepare();
                url = new URL(refreshURL);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(timeoutMillis);
                con.setReadTimeout(timeoutMillis);
                con.setDoOutput(true);// 发送POST请求必须设置允许向服务器写数据
                con.setDoInput(true);// 允许读取服务器响应
                con.setRequestMethod("POST");// 默认GET请求
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", String.valueOf(data.length));
                con.setRequestProperty("Accept-Charset", charset);
                OutputStream os = con.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
                // The reply goes through handleUrlResponse, so a successful refresh arrives as
                // message 20 and a rejected one as message 19.
                handleUrlResponse(con, refreshURL);
            } else {
                Logger.debug("peldelia_http", "+++++++++postRefreshToken 非法刷新token++++++++  " + useToken);
                // The return happens before con is assigned, so the finally block has nothing to
                // disconnect.
                sendTokenInvalid();
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            sendErrorMessage(-1, errorMsg, refreshURL);
        } catch (IOException e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            sendErrorMessage(-1, errorMsg, refreshURL);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            sendErrorMessage(-1, errorMsg, refreshURL);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Carries a successful reply from the worker thread to the handler callback.
     */
    public class ResponseInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public int res;
        public String time;
        /**
         * Set only for refresh replies; the resend step reads it only for logging.
         */
        public String url;
        public String data;

        @Override
        public String toString() {
            return "ResponseInfo [res=" + res + ", time=" + time + ", data=" + data + "]";
        }
    }

    /**
     * Failure details passed to the listener. For a non-200 reply, res holds the HTTP status and
     * message holds the reason phrase. For a server error, type, error and message come from the
     * "data" object.
     */
    public class Error implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * For a server error, res is the server's non-zero code. For an exception, it stays 0 and
         * only message and url are set.
         */
        public int res;
        public String time;
        public int type;
        public String error;
        public String message;
        public String url;

        @Override
        public String toString() {
            return "Error [res=" + res + ", time=" + time + ", type=" + type + ", error=" + error
                   + ", message=" + message + ", url=" + url + "]";
        }
    }

}
