/*
 * Robolectric tests drive binding and unbinding a Facebook or Google login on a logged-in account
 * from the user tab. Every bind or unbind first asks for the account password through verify. A
 * right password shows a continue dialog, and a wrong one shows a tips dialog with the server's
 * message. Facebook sign-in and the Google account picker are answered by feeding a result to the
 * activity the center started for a result. bound() reads the session user's bind field, which
 * tells the tests when the server's answer has been applied.
 */
package com.peldelia.gamelunesdk.ui.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.login.LoginManager;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.util.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BindThirdTest extends CenterTestBase {

    @Test
    public void bindsFacebookThenUnbindsIt() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_user");
        verify("peldelia_user_btn_facebook", PASSWORD);
        // After a right password the continue dialog appears, and tapping continue starts the
        // Facebook login activity that signInFacebook answers.
        clickIn(waitForDialog("peldelia_btn_bind_continue"), "peldelia_btn_bind_continue");
        signInFacebook("fb-token");
        // The bind finishes asynchronously, and the session user's bind field turning to facebook
        // marks it done.
        waitFor(() -> "facebook".equals(bound()));
        assertEquals(string("peldelia_bind_success"), toast());
        // The button now shows its unbind text with Facebook filled in, and the local store's
        // latest user carries the same bind value.
        assertEquals(String.format(string("peldelia_user_unbind_fmt"), "Facebook"), button("facebook"));
        UserDao dao = UserDao.getInstance(center);
        assertEquals("facebook", dao.getLatestUser().getUserBind());
        dao.close();

        // A wrong password on the now-bound button shows the tips dialog with the server's
        // message. Continue dismisses it, and the password is retyped on the same form.
        verify("peldelia_user_btn_facebook", "wrong1");
        Dialog fail = waitForDialog("peldelia_tips");
        assertEquals("Wrong password", text(fail, "peldelia_tips"));
        clickIn(fail, "peldelia_btn_bind_continue");
        type(center, "peldelia_edit_bind_user_password", PASSWORD);
        click(center, "peldelia_btn_verify");
        clickIn(waitForDialog("peldelia_btn_bind_continue"), "peldelia_btn_bind_continue");
        // Unbinding empties the bind field, and the button goes back to its bind text.
        waitFor(() -> "".equals(bound()));
        assertEquals(string("peldelia_unbind_success"), toast());
        assertEquals(String.format(string("peldelia_user_bind_fmt"), "Facebook"), button("facebook"));
    }

    @Test
    public void wrongPasswordShowsFailDialog() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_user");
        // After a wrong password, two back presses follow: the first leaves the password form and
        // shows the tab bar again, and after the second the Google button still shows its bind
        // text.
        verify("peldelia_user_btn_google", "wrong1");
        Dialog fail = waitForDialog("peldelia_tips");
        assertEquals("Wrong password", text(fail, "peldelia_tips"));
        clickIn(fail, "peldelia_btn_bind_continue");
        assertFalse(fail.isShowing());
        pressBack();
        assertEquals(View.VISIBLE, view(center, "peldelia_center_tab").getVisibility());
        pressBack();
        assertEquals(String.format(string("peldelia_user_bind_fmt"), "Google"), button("google"));

        verify("peldelia_user_btn_google", "wrong1");
        // The second attempt is closed with cancel instead of continue, which also returns to the
        // tab bar.
        clickIn(waitForDialog("peldelia_btn_cancel"), "peldelia_btn_cancel");
        assertEquals(View.VISIBLE, view(center, "peldelia_center_tab").getVisibility());
        // No bind request is recorded, since neither attempt got past the password check.
        for (JSONObject request : server.requests()) {
            assertFalse(request.getString("path").equals("/user/bindthird"));
        }
    }

    @Test
    public void bindsGoogleThroughAccountPicker() throws Exception {
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_user");
        verify("peldelia_user_btn_google", PASSWORD);
        clickIn(waitForDialog("peldelia_btn_bind_continue"), "peldelia_btn_bind_continue");
        // The continue tap starts the account picker for a result. Returning RESULT_OK with an
        // account name completes the Google bind.
        Intent picker = shadowOf(center).getNextStartedActivityForResult().intent;
        shadowOf(center).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        waitFor(() -> "google".equals(bound()));
        assertEquals(String.format(string("peldelia_user_unbind_fmt"), "Google"), button("google"));
    }

    @Test
    public void facebookBoundToAnotherAccountShowsDialogAndLeaves() throws Exception {
        final boolean[] signedIn = {false};
        // Signing in with the same Facebook token first ties that token to another account on the
        // fake server, so binding it to hero is refused.
        AccountApi.getInstance().thirdLogin(game, "facebook", "fb-token", new RequestCallback() {
            @Override
            public void onSuccess(String action, String result, String time) {
                signedIn[0] = true;
            }

            @Override
            public void onFailure(String action, int code, HttpRequest.Error error) {
            }
        });
        // Waits for that sign-in callback, so the other account exists before hero logs in.
        waitFor(() -> signedIn[0]);
        login("hero");
        tapFloatButton();
        click(center, "peldelia_center_tab_user");
        verify("peldelia_user_btn_facebook", PASSWORD);
        clickIn(waitForDialog("peldelia_btn_bind_continue"), "peldelia_btn_bind_continue");
        signInFacebook("fb-token");
        // The refusal shows an alert whose message must equal the peldelia_3001 string. Its
        // negative button is then clicked.
        waitFor(() -> string("peldelia_3001").equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the negative button, no continue dialog remains, the tab bar is back and hero
        // stays unbound.
        assertNull(dialogWith("peldelia_btn_bind_continue"));
        assertEquals(View.VISIBLE, view(center, "peldelia_center_tab").getVisibility());
        assertEquals("", bound());
    }

    private void verify(String button, String password) throws Exception {
        click(center, button);
        type(center, "peldelia_edit_bind_user_password", password);
        click(center, "peldelia_btn_verify");
    }

    private void pressBack() {
        // Only a key-down event is sent. Idling the main looper then runs the tasks it queued, so
        // the next check sees the result.
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signInFacebook(String token) {
        // Takes the activity the center last started for a result, checks it carries the Facebook
        // login action, and answers it as a success carrying the token.
        Intent login = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        shadowOf(center).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token));
    }

    private static String bound() {
        // An empty string here means nothing is bound.
        return SessionManager.getInstance().getUser().getUserBind();
    }

    private String button(String third) {
        // Button ids are built from the third-party name, so facebook and google select the two
        // bind buttons.
        return ((TextView) view(center, "peldelia_user_btn_" + third)).getText().toString();
    }
}
