/*
 * Base class for the Robolectric SDK tests. Before each test it starts AccountServer and
 * CollectServer and points the system properties at them. It also resets the SDK's static
 * singletons through reflection, clears recorded Unity messages, grants the manifest's permissions
 * and builds GameActivity. After each test it stops both servers. The static helpers act like the
 * system and the player: they open the last started activity, type, click past the rapid-tap guard
 * and send touch taps. Results are read back from UnityPlayer's recorded messages, toasts and
 * window views. waitFor and waitForUnity poll the main looper for up to 15 seconds while
 * background requests answer.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.util.AppActivityManager;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.peldelia.gamelunesdk.view.HandyView;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import standin.CollectServer;

/**
 * Starts fresh stand-in servers for each test, points the code at them, and launches GameActivity as Android
 * would, with the SDK's singletons fresh for each test. Helpers play the system's and the
 * player's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AccountServer server;
    protected CollectServer collect;
    protected ActivityController<GameActivity> gameController;
    protected GameActivity game;

    @Before
    public void startGame() throws Exception {
        // New servers each test, so anything one test stored on them never reaches the next.
        server = AccountServer.start();
        collect = CollectServer.start();
        System.setProperty(Constants.API_URL_PROPERTY, server.url());
        System.setProperty("soltarix.collect.url", collect.url());
        // Each test starts with fresh SDK objects instead of the ones an earlier test left in
        // these statics.
        setStatic(PeldeLiaSDK.class, "instance", null);
        setStatic(GLInitParam.class, "initParam", null);
        setStatic(AppActivityManager.class, "instance", null);
        UserDao.instance = null;
        // The session is emptied through its own method, not replaced.
        SessionManager.getInstance().clear();
        UnityPlayer.clearMessages();
        allowTap();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // setup takes the activity through create, start and resume before the test body runs.
        gameController = Robolectric.buildActivity(GameActivity.class).setup();
        game = gameController.get();
    }

    @After
    public void stopServers() {
        // @After runs even when the test fails, so the servers are always stopped.
        server.stop();
        collect.stop();
    }

    /**
     * getDeclaredField finds only fields declared on this exact class, not inherited ones; the
     * null target limits it to static fields.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Forgets the last tap, so the guard against rapid taps lets the next one through. */
    protected static void allowTap() throws Exception {
        // A zero last-click time makes the next tap look long after the previous one.
        setStatic(AppUtils.class, "lastClickTime", 0L);
    }

    /** Runs the main looper until the condition holds, while background requests answer. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper before checking, so a condition met by posted work is
        // seen. The 20 ms sleep between rounds gives background threads time. Past the limit, fail
        // ends the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The system's part: opens the activity started last, as Android would. */
    protected static <T extends Activity> T open(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // The started class must be exactly type, not a subclass.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of the last message Unity received for the method, or null. */
    protected static String unity(String method) {
        String text = null;
        for (String[] message : UnityPlayer.getMessages()) {
            // Matches on the method only, for any object, and keeps the last match, so a callback
            // sent twice yields its newest text.
            if (message[1].equals(method)) {
                text = message[2];
            }
        }
        return text;
    }

    protected static String waitForUnity(final String method) throws InterruptedException {
        // Polls until some message for the method exists, then returns the latest one.
        waitFor(() -> unity(method) != null);
        return unity(method);
    }

    protected static <T extends View> T view(Activity activity, String id) {
        // The id is looked up by name at run time through ResourceUtil; a missing view fails the
        // test.
        T view = activity.findViewById(ResourceUtil.getId(activity, id));
        assertNotNull("no view " + id, view);
        return view;
    }

    protected static void type(Activity activity, String id, String text) {
        TextView field = view(activity, id);
        field.setText(text);
    }

    /** The player's tap. */
    protected static void click(Activity activity, String id) throws Exception {
        // The guard is reset before every click, so back-to-back clicks in one test are not
        // dropped. Idling afterwards runs the work the click posted.
        allowTap();
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The float button while it shows in the game's window, else null. */
    protected static HandyView floatButton() {
        // Looks through the views added to the window manager and returns the first HandyView.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof HandyView) {
                return (HandyView) view;
            }
        }
        return null;
    }

    /** The player's tap on a view that reads touches: a touch down and up on the same spot. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up land on the same local point (5, 5), with the up event timed 50 ms after the
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves a string resource by its name.
        return app.getString(ResourceUtil.getStringId(app, name));
    }

    /** Unity's login() followed by the player's account login; waits for OnLoginSucceed. */
    protected Activity loginWithAccount(String username, String password) throws Exception {
        // Clearing first means waitForUnity sees only this login's OnLoginSucceed, not one left
        // earlier in the test.
        UnityPlayer.clearMessages();
        GameActivity.login();
        Activity login = open(com.peldelia.gamelunesdk.ui.LoginActivity.class);
        // The account-login button is clicked before the username and password fields are filled.
        click(login, "peldelia_btn_account_login");
        type(login, "peldelia_edit_username", username);
        type(login, "peldelia_edit_password", password);
        click(login, "peldelia_btn_login");
        waitForUnity("OnLoginSucceed");
        return login;
    }

    /** Unity's login() followed by the player's guest login; waits for OnLoginSucceed. */
    protected Activity loginAsGuest() throws Exception {
        // Clearing first means waitForUnity waits for this guest login, not an earlier one.
        UnityPlayer.clearMessages();
        GameActivity.login();
        Activity login = open(com.peldelia.gamelunesdk.ui.LoginActivity.class);
        click(login, "peldelia_btn_guest_login");
        waitForUnity("OnLoginSucceed");
        return login;
    }
}
