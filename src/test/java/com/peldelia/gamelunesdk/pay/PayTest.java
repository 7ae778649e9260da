/*
 * Tests the pay flows: guests get a tip dialog, area "1" users pay through Google Play billing,
 * and area "2" users pay on a web page. own() builds a Store fake holding one owned purchase,
 * whose developer payload is the server order id, and puts it into GoogleBillingGl's private
 * mHelper. PostingWebView captures what WebViewActivity posts, and fetch then sends it to the fake
 * server, standing in for the web engine. Order state is read back through server.orders().
 */
package com.peldelia.gamelunesdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldetec.gamemoon.GameActivity;
import com.google.util.IabHelper;
import com.google.util.Inventory;
import com.google.util.Purchase;
import com.google.util.SkuDetails;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.common.WebViewActivity;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import testsupport.SdkTestBase;

public class PayTest extends SdkTestBase {

    /** Keeps what the page posts, for the test to play the web engine. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read what the activity posted. Each postUrl call overwrites the
         * previous values.
         */
        static String url;
        static byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            PostingWebView.url = url;
            PostingWebView.body = body;
        }
    }

    /** The store holding one owned purchase until it is consumed; it gives details for owned and asked products. */
    static class Store extends IabHelper {
        /**
         * Purchases handed to consumeAsync. Once this holds anything, queryInventory stops
         * reporting the owned purchase.
         */
        final List<Purchase> consumed = new ArrayList<Purchase>();
        private final Purchase owned;
        private final SkuDetails details;

        Store(Context context, Purchase owned, SkuDetails details) {
            super(context, "");
            // Setting mSetupDone marks the helper as set up, so it can be queried without running
            // billing setup.
            mSetupDone = true;
            this.owned = owned;
            this.details = details;
        }

        @Override
        public Inventory queryInventory(boolean withDetails, List<String> items, List<String> subs) {
            // The instance initializer fills the inventory. Before a consume it holds the owned
            // purchase and its details. After a consume it holds no purchase, and details appear
            // only when the asked product list contains gem_100.
            return new Inventory() {{
                if (consumed.isEmpty()) {
                    addPurchase(owned);
                }
                if (withDetails && (consumed.isEmpty() || items.contains(details.getSku()))) {
                    addSkuDetails(details);
                }
            }};
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Only records the purchase; the listener is not invoked.
            consumed.add(purchase);
        }
    }

    private void login() throws Exception {
        server.addAccount("hero01", "secret1", "hero@example.com");
        loginWithAccount("hero01", "secret1");
    }

    private static void pay() throws Exception {
        UnityPlayer.clearMessages();
        allowTap();
        GameActivity.pay("gem_100", 42L, "s1");
    }

    private Store own(String orderId) throws Exception {
        // developerPayload carries the server order id, which is what links this purchase to an
        // order.
        Purchase purchase = new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"orderId\":\"GPA.0001\","
                + "\"packageName\":\"com.aldetec.gamemoon\",\"productId\":\"gem_100\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"developerPayload\":\"" + orderId + "\",\"purchaseToken\":\"ptok\"}", "sig");
        // 990000 micros divided by 1,000,000 gives the 0.99 price that the paid result reports.
        SkuDetails details = new SkuDetails("inapp",
                "{\"productId\":\"gem_100\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        Store store = new Store(game, purchase, details);
        // mHelper is private, so reflection swaps the Store into the billing singleton, and the
        // next pay uses it.
        Field helper = GoogleBillingGl.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(GoogleBillingGl.getInstance(), store);
        return store;
    }

    /**
     * POSTs the body when one is given and issues a GET otherwise. It asserts HTTP 200 and returns
     * the response as UTF-8 text.
     */
    private static String fetch(String url, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
        }
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void guestGetsTheGuestPayDialog() throws Exception {
        loginAsGuest();
        pay();
        // For a guest the pay call stops at the tip dialog: no /pay/ request reaches the server
        // and Unity gets no result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string("peldelia_guest_pay_tip"), shadowOf(dialog).getMessage().toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.getString("path").startsWith("/pay/")));
        assertNull(unity("OnPayResult"));
    }

    @Test
    public void areaOnePaysThroughTheStore() throws Exception {
        login();
        pay();
        // With no Store installed yet, the first pay creates a server order with status 0. Unity
        // gets exactly one OnPayResult, with res -2 and "Payment failure".
        JSONObject unpaid = JSON.parseObject(waitForUnity("OnPayResult"));
        assertEquals(-2, unpaid.getIntValue("res"));
        assertEquals("Payment failure", unpaid.getJSONObject("data").getString("msg"));
        assertEquals(1, UnityPlayer.getMessages().stream().filter(m -> m[1].equals("OnPayResult")).count());
        JSONObject order = server.orders().get(0);
        assertEquals("gem_100", order.getString("itemId"));
        // trade_id 42 is the 42L passed to GameActivity.pay.
        assertEquals(42, order.getJSONObject("extra").getIntValue("trade_id"));
        assertEquals(0, order.getIntValue("status"));

        Store store = own(order.getString("orderId"));
        pay();
        // The second pay finds the owned purchase whose payload matches the order. It reports res
        // 0 with that order id, product, 0.99 and USD.
        JSONObject paid = JSON.parseObject(waitForUnity("OnPayResult"));
        assertEquals(0, paid.getIntValue("res"));
        JSONObject data = paid.getJSONObject("data");
        assertEquals(order.getString("orderId"), data.getString("orderId"));
        assertEquals("gem_100", data.getString("productId"));
        assertEquals(0.99, data.getDoubleValue("price"), 0);
        assertEquals("USD", data.getString("currency"));
        // Still one order: the second pay completes the existing order (status 0 to 1) instead of
        // creating a new one, and consumes the purchase once.
        assertEquals(1, server.orders().size());
        assertEquals(1, server.orders().get(0).getIntValue("status"));
        assertEquals(1, store.consumed.size());
        // The details fetched with the inventory stay retrievable from GoogleBillingGl afterward.
        assertEquals("USD", GoogleBillingGl.getInstance().getSkuDetails("gem_100").getPriceCurrencyCode());
    }

    @Test
    public void startPayBeforeBillingSetUpFinishesDoesNotThrow() throws Exception {
        GoogleBillingGl billing = GoogleBillingGl.getInstance();
        Field helper = GoogleBillingGl.class.getDeclaredField("mHelper");
        Field support = GoogleBillingGl.class.getDeclaredField("IsSupport");
        helper.setAccessible(true);
        support.setAccessible(true);
        // A helper whose setup never ran, with IsSupport false, stands for billing that is still
        // setting up. The test passes if startPay returns without throwing.
        helper.set(billing, new IabHelper(game, ""));
        support.set(billing, false);
        billing.startPay("1", "gem_100");
    }

    @Test
    public void purchaseTheServerRejectsIsConsumedWithoutAResult() throws Exception {
        login();
        // Payload "999" matches no server order, so the purchase is consumed, no order is created
        // and Unity gets no result.
        Store store = own("999");
        pay();
        // No Unity message marks the end of this path, so the test waits for the consume instead.
        waitFor(() -> !store.consumed.isEmpty());
        assertNull(unity("OnPayResult"));
        assertTrue(server.orders().isEmpty());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void areaTwoPaysOnThePayPage() throws Exception {
        // Area "2" sends pay to WebViewActivity instead of the store.
        GLInitParam.getInstance(null).setGameIssueArea("2");
        login();
        pay();
        // pay records the intent it started. Building the activity from it runs onCreate, where
        // the page post is captured by PostingWebView.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity page = controller.get();
        // The pay page request carries the session's current access token in its query.
        assertTrue(PostingWebView.url.startsWith(server.url() + "/pay/page?token="
                + SessionManager.getInstance().getUser().getAccessToken()));
        // Sending the captured post to the fake server is what creates the order.
        fetch(PostingWebView.url, PostingWebView.body);
        JSONObject order = server.orders().get(0);
        assertEquals("gem_100", order.getString("itemId"));
        String orderId = order.getString("orderId");

        WebViewActivity.JsInteration control = (WebViewActivity.JsInteration)
                shadowOf((WebView) view(page, "peldelia_webview")).getJavascriptInterface("control");
        control.jscall("{\"function\":\"otherPay\",\"data\":{\"orderId\":\"" + orderId + "\",\"payType\":\"card\"}}");
        // The server callback then settles the order with amount 0.99, USD and payType card.
        fetch(server.url() + "/pay/other?orderId=" + orderId + "&amount=0.99&currency=USD&payType=card", null);
        click(page, "peldelia_imgbtn_close");
        assertTrue(page.isFinishing());
        // OnPayResult is awaited only after the close button finishes the page and the lifecycle
        // is run through destroy. Its fields must match the order and the callback's values, with
        // the price as the string "0.99".
        controller.pause().stop().destroy();

        JSONObject result = JSON.parseObject(waitForUnity("OnPayResult"));
        assertEquals(orderId, result.getString("orderId"));
        assertEquals("gem_100", result.getString("productId"));
        assertEquals("card", result.getString("payType"));
        assertEquals("0.99", result.getString("price"));
        assertEquals("USD", result.getString("currency"));
    }
}
