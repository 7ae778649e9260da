/*
 * Robolectric tests of the SDK driven through the game activity: init, guest login, user info,
 * logout, the float button and float service, billing results and destroy. Each test begins with
 * startGame, which first clears the Kochava and AppLog event lists and the billing singleton. That
 * way the recorded events and the billing helper belong to the current test alone. Results are
 * checked where they surface: the messages returned by waitForUnity, the requests recorded by
 * server, the window manager's views and the next activity the application started.
 */
package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.aldetec.gamemoon.GameActivity;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.applog.AppLog;
import com.google.util.IabHelper;
import com.kochava.android.tracker.Feature;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.pay.GoogleBillingGl;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.service.FloatViewService;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.ui.LoginSelectFragment;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.peldelia.gamelunesdk.view.GLHandyView;
import com.peldelia.gamelunesdk.view.HandyView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testsupport.SdkTestBase;

public class SdkCoreTest extends SdkTestBase {

    @Before
    @Override
    public void startGame() throws Exception {
        // Cleared before super.startGame, so the events recorded while the game starts are the
        // first in each list. The init test reads them at index 0.
        Feature.clearEvents();
        AppLog.clearEvents();
        // Resets the billing singleton so that getInstance builds a new one for this test.
        setStatic(GoogleBillingGl.class, "instance", null);
        super.startGame();
    }

    @Test
    public void startInitialisesTheSdkAndAppLog() throws Exception {
        assertEquals("1001", GLInitParam.getInstance(null).getGameId());
        // The saved status bar height must equal the measured one. It is stored under the key that
        // KEY_STATE also names.
        assertEquals(AppUtils.getStatusBarHeight(game), AppUtils.getSavedStatusBarHeight(game));
        assertTrue(Feature.getEvents().get(0).contains("kochava_app_id=kogamemoon-android"));
        assertEquals("Game Moon", AppUtils.getSavedString(game, Constants.KEY_HOME_NAME));
        assertEquals("Game Moon Fans", AppUtils.getSavedString(game, Constants.KEY_FACEBOOK_NAME));
        assertNotNull(billingHelper());
        assertTrue(AppLog.getEvents().get(0).startsWith("init"));
    }

    @Test
    public void loginReachesUnityShowsFloatButtonReportsUserAndOpensNotices() throws Exception {
        // Setting notice state "1" before login makes the flow open UserCenterActivity afterwards,
        // which the last assertion checks.
        GLInitParam.getInstance(null).setNoticeState("1");
        GameActivity.login();
        LoginActivity login = open(LoginActivity.class);
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("LoginSelectFragment")
                instanceof LoginSelectFragment);
        click(login, "peldelia_btn_guest_login");
        String text = waitForUnity("OnLoginSucceed");

        final User user = SessionManager.getInstance().getUser();
        assertFalse(user.getOpenId().isEmpty() || user.getAccessToken().isEmpty());
        // This is an exact match: after the open id come the nickname under userName and then the
        // token, with nothing else.
        assertEquals(user.getOpenId() + "\",\"userName\":\"" + user.getNickName() + "\",\"token\":\""
                + user.getAccessToken() + "\"}", text);
        assertNotNull(floatButton());
        // Polls until a /user/report request carrying this open id has reached the server, since
        // reporting need not be done when login is.
        waitFor(() -> reported(user.getOpenId()));
        assertEquals(UserCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void getUserInfoReachesUnity() throws Exception {
        loginAsGuest();
        // Without a notice state, no activity follows the login. This call also drains the
        // started-activity queue.
        assertNull(nextStarted());
        GameActivity.getuserinfo();
        User user = SessionManager.getInstance().getUser();
        // Guest login gives type Guest in the user info message.
        assertEquals(user.getOpenId() + "\",\"userName\":\"" + user.getNickName() + "\",\"type\":\"Guest\"}",
                waitForUnity("OnGetUserInfo"));
    }

    @Test
    public void logoutReachesUnityStoresStateClearsSessionAndClosesScreens() throws Exception {
        loginAsGuest();
        User user = SessionManager.getInstance().getUser();
        // The stored login state for this user is "1" while logged in and "0" after logout.
        assertEquals("1", storedLoginState(user.getUserId()));
        tap(floatButton());
        // The user center is opened so that the test can check logout finishes it.
        Activity center = open(UserCenterActivity.class);

        GameActivity.logout();
        assertEquals("{\"openId\":\"" + user.getOpenId() + "\"}", waitForUnity("OnLogout"));
        assertEquals("0", storedLoginState(user.getUserId()));
        // A null user id shows that the session user was replaced by an empty one.
        assertNull(SessionManager.getInstance().getUser().getUserId());
        assertTrue(center.isFinishing());
    }

    @Test
    public void floatButtonAndFloatServiceOpenTheUserCenter() throws Exception {
        loginAsGuest();
        tap(floatButton());
        open(UserCenterActivity.class);
        // The float button is hidden while the user center is shown.
        assertNull(floatButton());

        // Starts the float service with flags 0 and start id 1, then idles the main looper so its
        // window work runs.
        Robolectric.buildService(FloatViewService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        int iconId = ResourceUtil.getId(game, "peldelia_img_float");
        View icon = null;
        // The icon sits in one of the windows added through the window manager. If several windows
        // hold it, the last one found is kept.
        for (View window : windows()) {
            if (window.findViewById(iconId) != null) {
                icon = window.findViewById(iconId);
            }
        }
        assertNotNull(icon);
        tap(icon);
        Intent started = nextStarted();
        assertEquals(UserCenterActivity.class.getName(), started.getComponent().getClassName());
        // The tap must open the user center on its USER tab, which is passed as the "tag" extra.
        assertEquals(UserCenterActivity.USER, started.getStringExtra("tag"));
    }

    @Test
    public void floatIconFollowsTheFingerAndFloatButtonHidesWhileItDocks() throws Exception {
        // The service is only created, not started. The search below needs the icon window to
        // exist at this point.
        Robolectric.buildService(FloatViewService.class).create();
        int iconId = ResourceUtil.getId(game, "peldelia_img_float");
        View icon = null;
        for (View window : windows()) {
            if (window.findViewById(iconId) != null) {
                icon = window.findViewById(iconId);
            }
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getRootView().getLayoutParams();
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_MOVE, 5, 105);
        // y is taken after the first move, so the check covers only the second 100 px step.
        int y = params.y;
        touch(icon, MotionEvent.ACTION_MOVE, 5, 205);
        // y counts up from the bottom: the finger went 100 px down, so the gap below shrinks by 100
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(y - 100, params.y);

        loginAsGuest();
        HandyView button = floatButton();
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // Drags the button to (60, 100) and releases it. Logout follows while the button may still
        // be docking.
        touch(button, MotionEvent.ACTION_MOVE, 60, 100);
        touch(button, MotionEvent.ACTION_UP, 60, 100);
        GameActivity.logout();
        // The sleep and the looper idle let delayed main-thread work finish before the test checks
        // that the button is gone.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(floatButton());
    }

    @Test
    public void glHandyViewTapReachesItsClickListener() {
        // An array, so the lambda can change the count.
        final int[] clicks = {0};
        GLHandyView view = new GLHandyView(game);
        view.setOnClickListener(v -> clicks[0]++);
        // Attached through the window manager like a real float view, so the tap reaches it as it
        // would on screen.
        game.getWindowManager().addView(view, new WindowManager.LayoutParams());
        tap(view);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void activityResultReachesTheBillingHelper() throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        // Records each request code handed to it and reports every result as handled.
        IabHelper helper = new IabHelper(game, "key") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add(requestCode);
                return true;
            }
        };
        // Injected into the billing singleton's private mHelper field, which is the helper the
        // game's activity result must reach.
        Field field = GoogleBillingGl.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        field.set(GoogleBillingGl.getInstance(), helper);

        Intent purchase = new Intent("purchase");
        game.startActivityForResult(purchase, 10001);
        // Delivers RESULT_OK for the intent started with request code 10001. The helper must see
        // that code.
        shadowOf(game).receiveResult(purchase, Activity.RESULT_OK, new Intent());
        assertEquals(10001, (int) seen.get(0));
    }

    @Test
    public void destroyHidesFloatButtonAndClearsSession() throws Exception {
        loginAsGuest();
        assertNotNull(floatButton());
        // Runs the game activity through to destroy. Afterwards no float button remains and the
        // session has no user id.
        gameController.pause().stop().destroy();
        assertNull(floatButton());
        assertNull(SessionManager.getInstance().getUser().getUserId());
    }

    /**
     * Reads the private helper field, so the test can check that init created it.
     */
    private static Object billingHelper() throws Exception {
        Field field = GoogleBillingGl.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        return field.get(GoogleBillingGl.getInstance());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and metaState is 0. The event is dispatched
        // straight to the view rather than through its window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private List<View> windows() {
        // The shadow lists every view added through the game's window manager, which is every
        // floating window.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    private boolean reported(String openId) {
        // Each recorded request is a JSON object holding its path and its data object.
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals("/user/report")
                    && openId.equals(request.getJSONObject("data").getString("openId"))) {
                return true;
            }
        }
        return false;
    }

    private String storedLoginState(String userId) {
        UserDao dao = UserDao.getInstance(game);
        // Reads the stored state from the user database and closes the DAO before returning.
        String state = dao.getUserById(userId).getLoginState();
        dao.close();
        return state;
    }

    private static Intent nextStarted() {
        // Idles the main looper so that posted startActivity calls have run first.
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // queue, and null means no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
