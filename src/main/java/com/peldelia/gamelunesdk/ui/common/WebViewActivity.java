/*
 * Hosts a WebView in one of two modes picked by the intent's "tag" extra. With PAY it renews the
 * access token when stale, then POSTs the encoded "requestData" extra to the pay URL; with NOTICES
 * it loads the "url" extra. A custom WebViewClient routes links: weixin: and alipays: links open
 * their apps, the pay success page is swallowed, and other links load in place. Page script
 * reports third-party payments through the "control" bridge, which stores the order id. onDestroy
 * then queries that order and, for a non-zero status, passes the result to the SDK callback and
 * event monitor before clearing cookies and cache.
 */
package com.peldelia.gamelunesdk.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.ProgressDialog;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.ui.BaseActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该Activity用于充值/公告
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    // 充值
    public static final int PAY = 1;
    // 公告
    public static final int NOTICES = 2;
    private ImageButton imgbtn_back;
    private ImageButton imgbtn_close;
    private ImageButton imgbtn_skip;
    private ProgressBar proBar;
    private WebView webview;
    /**
     * Mode taken from the intent (PAY, NOTICES or anything else). MyWebViewClient also reads it,
     * so the success-page interception applies only in PAY mode.
     */
    private int tag;
    /**
     * Set from page script through JsInteration.jscall and read in onDestroy. It stays null unless
     * the page reported an "otherPay" call, and in that case no order query runs.
     */
    private String orderId;
    /**
     * Blocking dialog used only while the token refresh runs; proBar is the separate page-load
     * indicator.
     */
    private ProgressDialog progressBar;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "InlinedApi"})
    private void initWebView() {
        WebSettings webSettings = webview.getSettings();
        // Needed by the pay pages and by the "control" bridge added below; without it jscall is
        // never reached.
        webSettings.setJavaScriptEnabled(true);                                         //支持js
        webSettings.setAllowFileAccess(false);                                          //不允许访问文件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);                             //缓存模式
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");                                          //编码
        // Together with the wide viewport below, pages lay out at their declared width and are
        // zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);                                                //页面缩放至屏幕宽度
        webSettings.setUseWideViewPort(true);                                                     //支持viewport
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setBlockNetworkImage(false);                                        //允许加载网络图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Exposes JsInteration to page script as window.control, so a page calls
        // control.jscall(jsonString).
        webview.addJavascriptInterface(new JsInteration(), "control");

        webview.setDrawingCacheEnabled(true);
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.setWebViewClient(new MyWebViewClient());
    }

    // accessToken过期刷新
    private void refresh() {
        // Refreshes only when the stored access expiry is stale; otherwise the pay page is posted
        // at once with the current session.
        if (AppUtils.isTimestampStale(SessionManager.getInstance().getUser().getAccessExpires())) {
            // The guard keeps show from being called on a dialog that is already visible.
            if (!progressBar.isShowing()) {
                progressBar.show();
            }
            AccountApi.getInstance().refreshToken(this, SessionManager.getInstance().getUser().getRefreshToken(),
                    new RequestCallback() {

                        @Override
                        public void onFailure(String function, int statusCode, HttpRequest.Error error) {
                            // On failure the dialog closes and a toast shows the error, but no
                            // page is loaded, so the WebView stays empty until the user leaves.
                            progressBar.cancel();
                            Toast.makeText(WebViewActivity.this, error.message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(String function, String data,
                                              String accessToken) {
                            // The refreshed user is parsed and saved first, and only then is the
                            // pay page posted.
                            User user = AccountApi.getInstance().parseUser(data, accessToken);
                            AccountApi.getInstance().saveUser(user, WebViewActivity.this);
                            progressBar.cancel();
                            toCreateOrderViewUrl();
                        }
                    });
        } else {
            toCreateOrderViewUrl();
        }
    }

    // 一般AlertDialog，用于提示错误信息
    private void showDialog(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title and button text are resolved by resource name through ResourceUtil.
        builder.setTitle(ResourceUtil.getStringId(this, "peldelia_reminder_tips"));
        builder.setMessage(txt);
        builder.setNegativeButton(ResourceUtil.getStringId(this, "peldelia_confirm"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.show();
        // Touching outside does not dismiss the dialog; its confirm button cancels it.
        dialog.setCanceledOnTouchOutside(false);
    }

    // WebView postData代入
    private void toCreateOrderViewUrl() {
        // The same requestData string is used twice: encoded as the POST body, and passed to
        // getPayUrl to build the target address.
        String requestData = getIntent().getStringExtra("requestData");
        byte[] urlParams = null;
        try {
            // UTF-8 is a charset every Java platform must support, so in practice the body is the
            // UTF-8 bytes of the encoded text.
            urlParams = AppUtils.encodeData(requestData).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webview.postUrl(AccountApi.getInstance().getPayUrl(this, requestData), urlParams);
    }

    @Override
    public void onClick(View view) {
        // Back steps through the WebView history first and closes the activity only when no
        // history is left.
        if (view.equals(imgbtn_back)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        } else if (view.equals(imgbtn_close)) {
            finish();
        } else if (view.equals(imgbtn_skip)) {
            // Skip opens the website in an external browser; in PAY mode onCreate hides this
            // button.
            AppUtils.openInBrowser(this, Uri.parse(AccountApi.getInstance().getWebsiteUrl(this)));
        }
    }

    /**
     * 加载WebView，tag = PAY 带充值参数充值；tag = NOTICES 加载公告
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(ResourceUtil.getLayoutId(WebViewActivity.this, "peldelia_webview_activity"));
        progressBar = new ProgressDialog(this);
        proBar = (ProgressBar) findViewById(ResourceUtil.getViewId(this, "probar"));
        imgbtn_back = (ImageButton) findViewById(ResourceUtil.getViewId(this, "peldelia_imgbtn_back"));
        imgbtn_close = (ImageButton) findViewById(ResourceUtil.getViewId(this, "peldelia_imgbtn_close"));
        imgbtn_skip = (ImageButton) findViewById(ResourceUtil.getViewId(this, "peldelia_imgbtn_skip"));
        imgbtn_back.setOnClickListener(this);
        imgbtn_close.setOnClickListener(this);
        imgbtn_skip.setOnClickListener(this);
        webview = (WebView) findViewById(ResourceUtil.getViewId(this, "peldelia_webview"));
        // initWebView needs webview assigned above. It must run before any load below so the
        // bridge and clients are in place for the first page.
        initWebView();

        Intent intent = getIntent();
        tag = intent.getIntExtra("tag", 0);
        switch (tag) {
            case PAY:
                // PAY mode hides the skip button and loads through refresh(), which may renew the
                // token first.
                imgbtn_skip.setVisibility(View.GONE);
                refresh();
                break;
            case NOTICES:
                String url = intent.getStringExtra("url");
                // NOTICES loads the given url with a plain GET. Any other tag, including the
                // default 0 when the extra is missing, loads nothing.
                webview.loadUrl(url);
                break;
            default:
                break;
        }
    }


    /**
     * 退出时若有第三方支付订单，查询该订单状态，非0时回调充值结果并上报支付完成事件
     */
    @Override
    protected void onDestroy() {
        // Closing the dialog first keeps it from outliving the activity window.
        if (progressBar != null) {
            progressBar.cancel();
        }

        // orderId is set only when page script reported a third-party payment, and only then is
        // its status queried.
        if (!TextUtils.isEmpty(orderId)) {
            // Uses the application context because the activity is being destroyed while the
            // request runs.
            AccountApi.getInstance().queryOrderStatus(getApplicationContext(), orderId, new RequestCallback() {
                @Override
                public void onSuccess(String function, String data, String token) {
                    try {
                        JSONObject json = new JSONObject(data);
                        int status = json.getInt("status");
                        // Status 0 means there is nothing to report; any other value sends the
                        // order details to the game.
                        if(status != 0) {
                            String orderId = json.getString("orderId");
                            String productId = json.getString("itemId");
                            String payType = json.getString("payType");
                            String currency = json.getString("currency");
                            String amount = json.getString("amount");
                            boolean sandbox = json.getBoolean("isSandbox");
                            // Builds the callback JSON by hand, mapping itemId to productId and
                            // amount to price. For example, orderId A1, itemId p1, payType x,
                            // amount 6 and currency USD give
                            // {"orderId":"A1","productId":"p1","payType":"x","price":"6","currency":"USD"}.
                            String param = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" +
                                    productId + "\",\"payType\":\""+payType+"\",\"price\":\"" + amount +
                                    "\",\"currency\":\""+ currency +"\"}";
                            // Callback code 2 carries this payment result; the event monitor call
                            // then reports completion together with the sandbox flag.
                            PeldeLiaSDK.getInstance().getCallbackListener().callback(2, param);
                            PeldeLiaSDK.getInstance().eventMonitorForOtherCompletePay(orderId, productId, currency, amount, payType, sandbox);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(String function, int statusCode, HttpRequest.Error error) {
                }
            });
        }
        // Before super.onDestroy, cookies are wiped, both clients are detached and script is
        // disabled, so the WebView's clients can no longer call into this activity and the next
        // page starts without the old cookies or cache.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        webview.setWebChromeClient(null);
        webview.setWebViewClient(null);
        webview.getSettings().setJavaScriptEnabled(false);
        webview.clearCache(true);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history while it can; otherwise default handling applies.
        if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides at 100 and shows any lower value, so each new page load makes it
            // visible again.
            if (newProgress == 100) {
                proBar.setVisibility(View.GONE);
            } else {
                proBar.setVisibility(View.VISIBLE);
                proBar.setProgress(newProgress);
            }
        }
    }

    class MyWebViewClient extends WebViewClient {
        // 拦截到支付成功页时不关闭页面
        private void finish() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {//重写方法，当一个页面开始加载时被调用
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {//重写方法，当一个页面的所有资源都加载完毕后被调用
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For http and https links, the success page is swallowed in PAY mode; every other
            // such link falls through and loads in this WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (tag == PAY && url.contains("pay/sucess")) {
                    // This calls the client's own empty finish(), not the activity's, so the
                    // activity stays open and the success page is not loaded.
                    finish();
                    return true;
                }
            } else if (url.startsWith("weixin:")) {
                // weixin: links go to the installed app through an ACTION_VIEW intent; when the
                // app is missing, a dialog asks the user to pay again or choose another method.
                if (AppUtils.isWeChatInstalled(WebViewActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    showDialog("微信支付失败，请重新支付或尝试其他方式进行支付");
                    return true;
                }
            } else if (url.startsWith("alipays:")) {
                if (AppUtils.isAlipayInstalled(WebViewActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    // Without the app, the alipays: link is consumed with no message.
                    return true;
                }
            }
            // Schemes not matched above, and http links other than the success page, load in this
            // WebView; returning true marks the load as handled here.
            view.loadUrl(url);
            return true;
        }
    }

    public class JsInteration {

        @JavascriptInterface
        public void jscall(String data) {
            try {
                JSONObject json = new JSONObject(data);
                String function = json.getString("function");
                if(function.equals("otherPay")) {
                    JSONObject obj = json.getJSONObject("data");
                    // Storing orderId here is what makes onDestroy query this order; a later
                    // otherPay call replaces it.
                    orderId = obj.getString("orderId");
                    String otherPayType = obj.getString("payType");
                    PeldeLiaSDK.getInstance().eventMonitorForStartPay(orderId, otherPayType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
