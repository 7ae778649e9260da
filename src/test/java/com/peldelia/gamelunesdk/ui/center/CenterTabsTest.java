package com.peldelia.gamelunesdk.ui.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.common.WebViewActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class CenterTabsTest extends CenterTestBase {

    @Test
    public void noticeTabListsNoticesAndATapOpensOne() throws Exception {
        server.addNotice("Maintenance", server.url() + "/page/terms", "");
        server.addNotice("Event", server.url() + "/page/website", "");
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_notice");
        final ListView list = view(center, "peldelia_notice_lv");
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        TextView title = row.findViewById(ResourceUtil.getId(center, "peldelia_notices_title"));
        assertTrue(title.getText().toString().endsWith("]Event"));
        shadowOf(list).performItemClick(1);
        WebViewActivity page = open(WebViewActivity.class);
        WebView web = view(page, "peldelia_webview");
        assertEquals(server.url() + "/page/website", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backClosesAPageWithoutHistory() throws Exception {
        Intent intent = new Intent(game, WebViewActivity.class)
                .putExtra("tag", WebViewActivity.NOTICES).putExtra("url", server.url() + "/page/terms");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void noticeAndOrderTabsShowEmptyTextWhenNone() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_notice");
        waitFor(() -> view(center, "peldelia_notice_tv").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(center, "peldelia_notice_lv").getVisibility());
        click(center, "peldelia_center_tab_order");
        waitFor(() -> view(center, "peldelia_order_tv").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(center, "peldelia_order_lv").getVisibility());
    }

    @Test
    public void orderTabListsTheUsersOrders() throws Exception {
        login("hero");
        allowTap();
        GameActivity.pay("gem_60", 7L, "s1");
        waitForUnity("OnPayResult");
        assertEquals(1, server.orders().size());
        String orderId = server.orders().get(0).getString("orderId");
        tapFloatButton();
        click(center, "peldelia_center_tab_order");
        final ListView list = view(center, "peldelia_order_lv");
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        String row = String.valueOf(list.getAdapter().getItem(0));
        assertTrue(row, row.startsWith(orderId + " ") && row.contains("gem_60"));
    }

    @Test
    public void aboutLinksOpenBrowserAndEmailIsCopied() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_about");
        GLInitParam param = SessionManager.getInstance().getGame();
        assertEquals(param.getGameHomePageUrl(), browse("peldelia_about_cp_homepage"));
        assertEquals(param.getGameFacebookURL(), browse("peldelia_about_cp_fb_homepage"));
        assertTrue(browse("peldelia_about_our_homepage").startsWith("http"));
        assertTrue(browse("peldelia_about_our_fb_homepage").startsWith("https"));
        click(center, "peldelia_about_customer_service_email");
        ClipboardManager clipboard = center.getSystemService(ClipboardManager.class);
        assertEquals(param.getCustomerServiceEmail(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("peldelia_copy_success"), toast());
    }

    @Test
    public void eightQuickAboutTapsThenEightTitleTapsOpenSessionDialog() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_about");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        tap("peldelia_txt_title", 8);
        tap("peldelia_center_tab_about", 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap("peldelia_center_tab_about", 7);
        assertNotEquals("^-^", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap("peldelia_center_tab_about", 1);
        assertEquals("^-^", toast());
        tap("peldelia_txt_title", 8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(message.startsWith(SessionManager.getInstance().getSessionInfo()));
        assertTrue(message.contains("-version:" + Constants.VERSION));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void closeFinishesCenterAndFloatButtonShowsAgain() throws Exception {
        login("hero");
        tapFloatButton();
        assertNull(floatButton());
        assertTrue(center.getSupportFragmentManager().getFragments().isEmpty());
        click(center, "peldelia_center_tab_user");
        click(center, "peldelia_imgbtn_close");
        assertTrue(center.isFinishing());
        assertFalse(game.isFinishing());
        centerController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(floatButton());
    }

    @Test
    public void centerRecreatedOnASubScreenKeepsWorking() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_user");
        click(center, "peldelia_user_btn_nickname");
        center = centerController.recreate().get();
        assertEquals(View.GONE, view(center, "peldelia_center_tab").getVisibility());
        click(center, "peldelia_imgbtn_back");
        assertEquals(View.VISIBLE, view(center, "peldelia_center_tab").getVisibility());
        assertTrue(view(center, "peldelia_user_btn_nickname").isShown());
    }

    private String browse(String id) throws Exception {
        click(center, id);
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void tap(String id, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            click(center, id);
        }
    }
}
