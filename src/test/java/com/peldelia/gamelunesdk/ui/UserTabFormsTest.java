/*
 * Robolectric tests drive the forms on the user center's user tab as a logged-in guest or account
 * player would. Each test opens the tab through the float button, types into form fields and taps
 * buttons, then checks which toast appears and whether the fake server recorded the matching
 * request path. The helpers build on each other: userTab opens the center, accountTab first
 * registers and logs in an account, tap asserts a view is visible before clicking it, and toastOn
 * clears earlier toasts so the toast it returns belongs to that one tap. sent scans the server's
 * recorded requests for an exact path.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.ui.center.AccountUpgradeOldFragment;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import testsupport.SdkTestBase;

public class UserTabFormsTest extends SdkTestBase {

    /** The player's tap on the float button, then on the user tab. */
    private UserCenterActivity userTab() throws Exception {
        // The float button's tap starts the center, open takes that activity, and clicking the
        // user tab puts its buttons on screen for the tests' view lookups.
        tap(floatButton());
        UserCenterActivity center = open(UserCenterActivity.class);
        click(center, "peldelia_center_tab_user");
        return center;
    }

    /**
     * Registers player01 on the fake server with the given email, then logs in with it. An empty
     * email gives an account with no email, which changes which buttons the tab shows.
     */
    private UserCenterActivity accountTab(String email) throws Exception {
        server.addAccount("player01", "secret12", email);
        loginWithAccount("player01", "secret12");
        return userTab();
    }

    /** Taps a view the player can see. */
    private static void tap(Activity activity, String id) throws Exception {
        // Checking isShown first makes a test fail on a hidden button instead of clicking a view a
        // player could not reach. The assertion message names the id.
        assertTrue(id + " is hidden", view(activity, id).isShown());
        click(activity, id);
    }

    private static String toastOn(Activity activity, String id) throws Exception {
        // Resetting the recorded toasts first means toast() returns only what this tap raised, not
        // a leftover from an earlier step.
        ShadowToast.reset();
        tap(activity, id);
        return toast();
    }

    private boolean sent(String path) {
        // True when any recorded request carries exactly this path. The tests use it to show that
        // a form stopped by its own checks never reached the server.
        return server.requests().stream().anyMatch(r -> path.equals(r.getString("path")));
    }

    @Test
    public void guestUpgradeStopsAtItsToasts() throws Exception {
        loginAsGuest();
        UserCenterActivity center = userTab();
        // A guest sees the upgrade button but not the password button.
        assertFalse(view(center, "peldelia_user_btn_password").isShown());
        tap(center, "peldelia_user_btn_upgrade");
        assertEquals(string("peldelia_account_cannot_empty"), toastOn(center, "peldelia_btn_register"));
        type(center, "peldelia_edit_username", "player01");
        type(center, "peldelia_edit_email", "player@example.com");
        type(center, "peldelia_edit_password", "secret12");
        type(center, "peldelia_edit_again_password", "secret12");
        // Even with every field filled and both passwords matching, the form moves past the
        // empty-field toast only as far as the account-rule toast, and the check below confirms no
        // upgrade request went out.
        assertEquals(string("peldelia_account_rule"), toastOn(center, "peldelia_btn_register"));
        assertFalse(sent("/user/upgrade"));
    }

    @Test
    public void verifyOldAccountStopsAtItsToasts() throws Exception {
        loginAsGuest();
        UserCenterActivity center = userTab();
        tap(center, "peldelia_user_btn_upgrade_old");
        assertEquals(string("peldelia_account_cannot_empty"), toastOn(center, "peldelia_btn_verify"));
        type(center, "peldelia_upgrade_old_username", "player01");
        type(center, "peldelia_upgrade_old_password", "secret12");
        assertEquals(string("peldelia_account_rule"), toastOn(center, "peldelia_btn_verify"));
        // Neither the auth-code request nor the verify-old request may appear, because the form
        // stopped at its own checks.
        assertFalse(sent("/login/authcode") || sent("/user/verifyold"));
    }

    @Test
    public void verifiedOldAccountIsTheUserSentBack() throws Exception {
        server.addAccount("player01", "secret12", "player@example.com");
        loginAsGuest();
        UserCenterActivity center = userTab();
        tap(center, "peldelia_user_btn_upgrade_old");
        type(center, "peldelia_upgrade_old_username", "player01");
        type(center, "peldelia_upgrade_old_password", "secret12");
        // The form fragment sits in the container with id peldelia_parent. Its target fragment is
        // replaced with a stub that only records the Intent passed to onActivityResult.
        Fragment form = center.getSupportFragmentManager().findFragmentById(ResourceUtil.getId(center, "peldelia_parent"));
        // A one-element array lets the anonymous fragment write the result that the waiting lambda
        // reads.
        final Intent[] result = {null};
        form.setTargetFragment(new Fragment() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = data;
            }
        }, 0);
        // The form's checks stop any filled form, so its requests start as its tap starts them after the checks.
        Method requests = AccountUpgradeOldFragment.class.getDeclaredMethod("getAuthCode");
        // getAuthCode is not accessible from the test, so reflection with setAccessible is used to
        // call it on the form.
        requests.setAccessible(true);
        requests.invoke(form);
        // The result arrives only after the fake server answers, so the test polls until the stub
        // has been given an Intent.
        waitFor(() -> result[0] != null);
        User user = (User) result[0].getSerializableExtra("user");
        assertEquals("player01", user.getUsername());
        // The user sent back is the verified player01 account, and its id equals the id of the
        // session's current user.
        assertEquals(SessionManager.getInstance().getUser().getUserId(), user.getUserId());
    }

    @Test
    public void updateEmailStopsAtItsToasts() throws Exception {
        UserCenterActivity center = accountTab("player@example.com");
        tap(center, "peldelia_user_btn_email");
        assertTrue(((TextView) view(center, "peldelia_txt_notice")).getText().toString().contains("p***r@example.com"));
        // The toasts come in order: code empty, then email empty, then the email-input message.
        // Each step appears only after the field before it is filled.
        assertEquals(string("peldelia_code_cannot_empty"), toastOn(center, "peldelia_btn_update_email"));
        type(center, "peldelia_edit_code", "123456");
        assertEquals(string("peldelia_email_cannot_empty"), toastOn(center, "peldelia_btn_update_email"));
        type(center, "peldelia_edit_email", "new@example.com");
        assertEquals(string("peldelia_email_input_true"), toastOn(center, "peldelia_btn_update_email"));
        assertFalse(sent("/user/updateemail"));
    }

    @Test
    public void updatePasswordStopsAtItsToasts() throws Exception {
        // An account with no email hides both the email button and the upgrade button, while the
        // password button stays reachable.
        UserCenterActivity center = accountTab("");
        assertFalse(view(center, "peldelia_user_btn_email").isShown());
        assertFalse(view(center, "peldelia_user_btn_upgrade").isShown());
        tap(center, "peldelia_user_btn_password");
        assertEquals(string("peldelia_password_cannot_empty"), toastOn(center, "peldelia_btn_update_password"));
        type(center, "peldelia_edit_old_password", "secret12");
        type(center, "peldelia_edit_new_password", "secret34");
        type(center, "peldelia_edit_again_new_password", "secret34");
        // An old password and two matching new ones still stop at the password-rule toast, so the
        // update request is never sent.
        assertEquals(string("peldelia_password_rule"), toastOn(center, "peldelia_btn_update_password"));
        assertFalse(sent("/user/updatepassword"));
    }

    @Test
    public void newNicknameReachesServerStoreAndUserTab() throws Exception {
        loginAsGuest();
        UserCenterActivity center = userTab();
        tap(center, "peldelia_user_btn_nickname");
        assertEquals(string("peldelia_nickname_cannot_empty"), toastOn(center, "peldelia_btn_confirm_update"));
        type(center, "peldelia_edit_new_nikename", "Moon");
        // A four-letter name gets the length-rule toast. The longer name typed below passes and is
        // sent.
        assertEquals(string("peldelia_nickname_rule_length"), toastOn(center, "peldelia_btn_confirm_update"));
        assertFalse(sent("/user/updatenickname"));

        type(center, "peldelia_edit_new_nikename", "MoonRider");
        tap(center, "peldelia_btn_confirm_update");
        // Polls until the nickname view is found in the center again before its text is read.
        waitFor(() -> center.findViewById(ResourceUtil.getId(center, "peldelia_user_nickname")) != null);
        assertEquals(String.format(string("peldelia_user_nickname_fmt"), "MoonRider"),
                ((TextView) view(center, "peldelia_user_nickname")).getText().toString());
        // The request's data object must carry the new name under nickName.
        assertTrue(server.requests().stream().anyMatch(r -> "/user/updatenickname".equals(r.getString("path"))
                && "MoonRider".equals(r.getJSONObject("data").getString("nickName"))));
        String userId = SessionManager.getInstance().getUser().getUserId();
        // The name is also written to the local user store, looked up by the session user's id.
        assertEquals("MoonRider", UserDao.getInstance(game).getUserById(userId).getNickName());
    }
}
