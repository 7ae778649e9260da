/*
 * Robolectric tests cover the user center's notice, order and about tabs, its web page screen,
 * image loading, and how the center closes and survives being recreated. Notices and orders come
 * from the fake server. The image tests point notices at a small socket server started by
 * imageServer, which answers HTTP on loopback with one PNG, delayed or cut short depending on the
 * path. openFiles reads the JVM's open file descriptor count to catch files left open. browse
 * clicks a link and returns the VIEW intent's URL, and tap repeats a click a given number of
 * times.
 */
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.bitmap.ImageConfig;
import com.peldelia.gamelunesdk.bitmap.ImageDownloader;
import com.peldelia.gamelunesdk.bitmap.ImageLoader;
import com.peldelia.gamelunesdk.bitmap.MemoryCache;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.common.WebViewActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // getView builds row 1 straight from the adapter, so its title can be read without
        // scrolling the list.
        View row = list.getAdapter().getView(1, null, list);
        TextView title = row.findViewById(ResourceUtil.getId(center, "peldelia_notices_title"));
        // The title ends with ]Event, so the row puts a bracketed prefix before the notice name.
        assertTrue(title.getText().toString().endsWith("]Event"));
        shadowOf(list).performItemClick(1);
        // The item tap starts WebViewActivity, whose web view must have loaded the second notice's
        // URL.
        WebViewActivity page = open(WebViewActivity.class);
        WebView web = view(page, "peldelia_webview");
        assertEquals(server.url() + "/page/website", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backClosesAPageWithoutHistory() throws Exception {
        // The page is built directly from an Intent with the notices tag and a URL, outside the
        // center.
        Intent intent = new Intent(game, WebViewActivity.class)
                .putExtra("tag", WebViewActivity.NOTICES).putExtra("url", server.url() + "/page/terms");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Both key-down and key-up are sent. With no page history, back finishes the activity.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void noticeImagesShowLeaveNoFileOpenAndKeepNoCutDownload() throws Exception {
        String images = imageServer();
        server.addNotice("Event", server.url() + "/page/website", images + "/event.png");
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_notice");
        final ListView list = view(center, "peldelia_notice_lv");
        waitFor(() -> list.getAdapter() != null);
        final ImageView image = list.getAdapter().getView(0, null, list)
                .findViewById(ResourceUtil.getId(center, "peldelia_notices_img"));
        // The row's image showing means the download finished, and the decodes below read that
        // file from the disk cache.
        waitFor(() -> image.getDrawable() != null);

        ImageConfig disk = new ImageConfig(center, Constants.DISK_CACHE_DIR);
        // Decoding the cached file twenty times must raise the open descriptor count by fewer than
        // ten, so each decode has to release its file.
        long open = openFiles();
        for (int i = 0; i < 20; i++) {
            assertNotNull(ImageDownloader.decodeFile(disk.getFile(images + "/event.png")));
        }
        assertTrue(openFiles() < open + 10);
        // The cut path sends only half the PNG and no closing chunk. download must return null and
        // leave no file for that URL.
        File cut = disk.getFile(images + "/cut.png");
        assertNull(ImageDownloader.download(images + "/cut.png", cut));
        assertFalse(cut.exists());
    }

    @Test
    public void oneImageLoadFillsEveryViewThatAsksForIt() throws Exception {
        // slow.png is answered 300 ms late, so the second display call comes while the first load
        // is still running.
        String url = imageServer() + "/slow.png";
        login("hero");
        tapFloatButton();
        ImageLoader loader = new ImageLoader(center, new MemoryCache(),
                new ImageConfig(center, Constants.DISK_CACHE_DIR));
        final ImageView first = new ImageView(center);
        final ImageView second = new ImageView(center);
        loader.display(first, url);
        loader.display(second, url);
        waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
    }

    @Test
    public void noticeAndOrderTabsShowEmptyTextWhenNone() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_notice");
        // With no notices or orders on the server, each tab shows its text view and hides its
        // list.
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
        // After the pay result message reaches the game, the server must hold exactly one order.
        assertEquals(1, server.orders().size());
        String orderId = server.orders().get(0).getString("orderId");
        tapFloatButton();
        click(center, "peldelia_center_tab_order");
        final ListView list = view(center, "peldelia_order_lv");
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        String row = String.valueOf(list.getAdapter().getItem(0));
        // The row's text must start with the order id plus a space and contain the product id.
        assertTrue(row, row.startsWith(orderId + " ") && row.contains("gem_60"));
    }

    @Test
    public void aboutLinksOpenBrowserAndEmailIsCopied() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_about");
        GLInitParam param = SessionManager.getInstance().getGame();
        // The game's two links must match the init params. The last two are only checked to start
        // with http or https.
        assertEquals(param.getGameHomePageUrl(), browse("peldelia_about_cp_homepage"));
        assertEquals(param.getGameFacebookURL(), browse("peldelia_about_cp_fb_homepage"));
        assertTrue(browse("peldelia_about_our_homepage").startsWith("http"));
        assertTrue(browse("peldelia_about_our_fb_homepage").startsWith("https"));
        click(center, "peldelia_about_customer_service_email");
        ClipboardManager clipboard = center.getSystemService(ClipboardManager.class);
        // Tapping the email copies the customer service address to the clipboard and shows the
        // copy-success toast.
        assertEquals(param.getCustomerServiceEmail(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("peldelia_copy_success"), toast());
    }

    @Test
    public void eightQuickAboutTapsThenEightTitleTapsOpenSessionDialog() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_about");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Title taps made before the about-tab taps lead to no dialog, as the null check below
        // shows.
        tap("peldelia_txt_title", 8);
        tap("peldelia_center_tab_about", 7);
        // The 2-second pause splits the about taps into two runs of seven. Neither run reaches
        // eight, so no toast or dialog appears. One more quick tap makes eight and shows the
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap("peldelia_center_tab_about", 7);
        assertNotEquals("^-^", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap("peldelia_center_tab_about", 1);
        assertEquals("^-^", toast());
        tap("peldelia_txt_title", 8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // The dialog message starts with the session info and includes the SDK version, and its
        // negative button is hidden.
        assertTrue(message.startsWith(SessionManager.getInstance().getSessionInfo()));
        assertTrue(message.contains("-version:" + Constants.VERSION));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void closeFinishesCenterAndFloatButtonShowsAgain() throws Exception {
        login("hero");
        tapFloatButton();
        // While the center is open the float button is gone, and the center starts with no
        // fragments.
        assertNull(floatButton());
        assertTrue(center.getSupportFragmentManager().getFragments().isEmpty());
        click(center, "peldelia_center_tab_user");
        click(center, "peldelia_imgbtn_close");
        assertTrue(center.isFinishing());
        assertFalse(game.isFinishing());
        // Taking the center through pause, stop and destroy, then idling the looper, brings the
        // float button back.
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
        // Recreating the center while the nickname form is up keeps that form, with the tab bar
        // hidden. Back then returns to the user tab and its buttons.
        center = centerController.recreate().get();
        assertEquals(View.GONE, view(center, "peldelia_center_tab").getVisibility());
        click(center, "peldelia_imgbtn_back");
        assertEquals(View.VISIBLE, view(center, "peldelia_center_tab").getVisibility());
        assertTrue(view(center, "peldelia_user_btn_nickname").isShown());
    }

    /** Serves one PNG at any path, 300 ms late at /slow.png; at /cut.png the line drops halfway. */
    private static String imageServer() throws IOException {
        // A blank 20x30 bitmap compressed to PNG gives the bytes served for every path.
        Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        final byte[] png = bytes.toByteArray();
        // Port 0 asks the system for a free port, and the socket listens on loopback only.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Connections are served one at a time on this thread. Any exception, including one
            // from the socket closing, ends the thread.
            while (true) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String request = in.readLine();
                    // Reads and drops header lines up to the blank line that ends the request
                    // headers.
                    while (!in.readLine().isEmpty()) {
                    }
                    if (request.contains("/slow.png")) {
                        Thread.sleep(300);
                    }
                    boolean cut = request.contains("/cut.png");
                    OutputStream out = client.getOutputStream();
                    // The body goes out as one chunk whose hex size is the full PNG length. For
                    // example, for 100 bytes the header says 64. For cut.png only half the bytes
                    // follow and the closing zero chunk is left off, so the client sees the stream
                    // end early.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nConnection: close\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(png.length) + "\r\n").getBytes());
                    out.write(png, 0, cut ? png.length / 2 : png.length);
                    out.write((cut ? "" : "\r\n0\r\n\r\n").getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so the accept blocked here does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private static long openFiles() {
        // The cast needs a Unix JVM, where the bean reports the process's open descriptor count.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    private String browse(String id) throws Exception {
        click(center, id);
        // Returns the URL of the activity the click started, after checking it is a VIEW intent.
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
