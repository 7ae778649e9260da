/*
 * Runs each login choice on LoginActivity (guest, Google and Facebook) and checks that it ends in
 * OnLoginSucceed with a session user also stored by UserDao. It also covers cancelled or failed
 * sign-ins, Google's consent request and the rapid second tap. Third-party sign-in screens are
 * simulated by answering the activity started for result with shadowOf(login).receiveResult.
 * sent() collects the bodies posted to a path, so tests can count what reached the fake server.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.aldetec.gamemoon.GameActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.peldelia.gamelunesdk.auth.GoogleGetTokenTask;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import testsupport.SdkTestBase;

public class LoginChoicesTest extends SdkTestBase {

    /**
     * Clears earlier Unity messages, so unity() sees only this test's output, then opens the
     * choices screen.
     */
    private Activity choices() {
        UnityPlayer.clearMessages();
        GameActivity.login();
        return open(LoginActivity.class);
    }

    /**
     * Returns the data object of every recorded request to this path, in recorded order.
     */
    private List<JSONObject> sent(String path) {
        return server.requests().stream().filter(r -> path.equals(r.getString("path")))
                .map(r -> r.getJSONObject("data")).collect(Collectors.toList());
    }

    /**
     * The Unity payload must start with the session's open id and contain its token. The row that
     * UserDao finds by the session's user id must have the same open id, so the login was also
     * saved.
     */
    private void assertLoggedIn(String text, String userType) {
        User user = SessionManager.getInstance().getUser();
        assertEquals(userType, user.getUserType());
        assertTrue(text.startsWith(user.getOpenId()));
        assertTrue(text.contains(user.getAccessToken()));
        assertEquals(user.getOpenId(), UserDao.getInstance(game).getUserById(user.getUserId()).getOpenId());
    }

    @Test
    public void guestLoginEndsInOnLoginSucceed() throws Exception {
        Activity login = loginAsGuest();
        assertLoggedIn(unity("OnLoginSucceed"), "Guest");
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginEndsInOnLoginSucceed() throws Exception {
        Activity login = choices();
        click(login, "peldelia_btn_google_login");
        // Clicking Google starts an account picker for result. Answering it with an account name
        // lets the token step run and send exactly one /login/bythird with thirdName google.
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertLoggedIn(waitForUnity("OnLoginSucceed"), "google");
        assertEquals(1, sent("/login/bythird").size());
        assertEquals("google", sent("/login/bythird").get(0).getString("thirdName"));
    }

    @Test
    public void googleConsentIsAskedForWithTheAuthErrorRequestCode() throws Exception {
        Activity login = choices();
        // The callbacks are empty because only handleException is under test.
        new GoogleGetTokenTask(login, "player@example.com", "scope", new GoogleGetTokenTask.GoogleGetTokenTaskCallback() {
            public void onClosePro() {
            }

            public void onGoogleGetTokenCallback(String token) {
            }
        }).handleException(new UserRecoverableAuthException("NeedPermission", new Intent("consent")));
        // Idling the main looper runs any work handleException posted there before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("consent", started.intent.getAction());
        // The consent intent from the exception must be started for result with this request code.
        assertEquals(GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR, started.requestCode);
    }

    @Test
    public void facebookLoginEndsInOnLoginSucceed() throws Exception {
        Activity login = choices();
        click(login, "peldelia_btn_facebook_login");
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The token returned by the sign-in screen is forwarded unchanged as the token field of
        // /login/bythird.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok"));
        assertLoggedIn(waitForUnity("OnLoginSucceed"), "facebook");
        JSONObject data = sent("/login/bythird").get(0);
        assertEquals("facebook", data.getString("thirdName"));
        assertEquals("tok", data.getString("token"));
    }

    @Test
    public void cancelledOrFailedSignInLogsNobodyIn() throws Exception {
        Activity login = choices();
        click(login, "peldelia_btn_facebook_login");
        // A cancelled Facebook sign-in, then a cancelled Google pick, leave the screen open for
        // the next click.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        click(login, "peldelia_btn_google_login");
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        click(login, "peldelia_btn_google_login");
        // An account without a name makes the token task fail: its progress closes, nothing is sent.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ""));
        // The token step's progress dialog closing is the only sign this failed attempt has ended.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(sent("/login/bythird").isEmpty());
        assertNull(unity("OnLoginSucceed"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rapidSecondTapStartsOneGuestLogin() throws Exception {
        Activity login = choices();
        // After allowTap the two clicks land well within 600 ms of each other. Waiting for
        // /user/report lets the login finish before counting, and exactly one /login/byguest
        // request is expected.
        allowTap();
        view(login, "peldelia_btn_guest_login").performClick();
        view(login, "peldelia_btn_guest_login").performClick();
        waitForUnity("OnLoginSucceed");
        waitFor(() -> !sent("/user/report").isEmpty());
        assertEquals(1, sent("/login/byguest").size());
    }
}
