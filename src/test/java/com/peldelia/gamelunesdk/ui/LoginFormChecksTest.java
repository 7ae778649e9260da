/*
 * Tests the account forms' local checks. Register and the forgot-password steps stop at a toast
 * for each bad input and send nothing. Back returns to the login choices and stays there, and
 * Enter with no focused view is consumed. standardLogin opens the account form from the choices
 * screen. toastOn resets the toast record before clicking, so toast() returns only what that click
 * showed. sent() reports whether any recorded request went to a path.
 */
package com.peldelia.gamelunesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.util.ResourceUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.SdkTestBase;

public class LoginFormChecksTest extends SdkTestBase {

    private FragmentActivity standardLogin() throws Exception {
        GameActivity.login();
        FragmentActivity login = open(LoginActivity.class);
        click(login, "peldelia_btn_account_login");
        return login;
    }

    private String toastOn(Activity activity, String id) throws Exception {
        ShadowToast.reset();
        click(activity, id);
        return toast();
    }

    private boolean sent(String path) {
        return server.requests().stream().anyMatch(r -> path.equals(r.getString("path")));
    }

    @Test
    public void registerStopsAtItsToasts() throws Exception {
        FragmentActivity login = standardLogin();
        click(login, "peldelia_txt_register");
        // Each input set below trips one more register check: empty fields, then "player01",
        // "_player01" and "pla" each give their own toast, and /register is never requested.
        assertEquals(string("peldelia_account_cannot_empty"), toastOn(login, "peldelia_btn_register"));
        type(login, "peldelia_edit_username", "player01");
        type(login, "peldelia_edit_email", "player@example.com");
        type(login, "peldelia_edit_password", "secret12");
        type(login, "peldelia_edit_again_password", "secret12");
        assertEquals(string("peldelia_account_rule"), toastOn(login, "peldelia_btn_register"));
        type(login, "peldelia_edit_username", "_player01");
        assertEquals(string("peldelia_account_rule_to"), toastOn(login, "peldelia_btn_register"));
        type(login, "peldelia_edit_username", "pla");
        assertEquals(string("peldelia_account_rule_length"), toastOn(login, "peldelia_btn_register"));
        assertFalse(sent("/register"));
    }

    @Test
    public void forgotPasswordStepsStopAtTheirToasts() throws Exception {
        FragmentActivity login = standardLogin();
        click(login, "peldelia_txt_forget_account_and_password");
        // Send-code and reset give the same toast: empty-email first, then the email_input_true
        // message once an email and code are typed.
        assertEquals(string("peldelia_email_cannot_empty"), toastOn(login, "peldelia_txt_send_code"));
        assertEquals(string("peldelia_email_cannot_empty"), toastOn(login, "peldelia_btn_password_reset"));
        type(login, "peldelia_edit_email", "player@example.com");
        type(login, "peldelia_edt_code", "123456");
        assertEquals(string("peldelia_email_input_true"), toastOn(login, "peldelia_txt_send_code"));
        assertEquals(string("peldelia_email_input_true"), toastOn(login, "peldelia_btn_password_reset"));

        // The second step, placed as the first one places it after the code is verified.
        Bundle arguments = new Bundle();
        // These keys are what the step fragment receives, in place of the verified first step.
        arguments.putSerializable("key", "key");
        arguments.putSerializable("username", "player01");
        arguments.putSerializable("email", "player@example.com");
        ForgetPasssStepFragment step = new ForgetPasssStepFragment();
        step.setArguments(arguments);
        // The fragment is placed in peldelia_parent with a back-stack entry. commit only schedules
        // the change, so idle() must run it before its buttons exist.
        login.getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtil.getId(login, "peldelia_parent"), step)
                .addToBackStack("ForgetPasssStepFragment").commit();
        idle();
        // Empty passwords give password_cannot_empty; "secret12" typed twice still gives
        // password_rule.
        assertEquals(string("peldelia_password_cannot_empty"), toastOn(login, "peldelia_btn_confirm"));
        type(login, "peldelia_edit_password", "secret12");
        type(login, "peldelia_edit_again_password", "secret12");
        assertEquals(string("peldelia_password_rule"), toastOn(login, "peldelia_btn_confirm"));
        // None of the three reset endpoints may have been called.
        assertTrue(!sent("/user/resetcode") && !sent("/user/verifyresetcode") && !sent("/user/resetpassword"));
    }

    @Test
    public void backReturnsToTheChoicesAndStopsThere() throws Exception {
        FragmentActivity login = standardLogin();
        // One ACTION_DOWN event is reused. The first back leaves the account form for the choices,
        // where the title is hidden, and a second back keeps the choices on screen.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        login.dispatchKeyEvent(back);
        idle();
        assertTrue(view(login, "peldelia_btn_guest_login").isShown());
        assertEquals(View.GONE, view(login, "peldelia_txt_title").getVisibility());
        login.dispatchKeyEvent(back);
        idle();
        assertTrue(view(login, "peldelia_btn_guest_login").isShown());
    }

    /** The input method stays active, as it does on a device once a field has used it. */
    @Implements(InputMethodManager.class)
    public static class ActiveInputMethod extends ShadowInputMethodManager {
        /**
         * Reporting the input method as active makes the Enter test take the path with no focused
         * view to act on.
         */
        @Implementation
        protected boolean isActive() {
            return true;
        }
    }

    @Test
    @Config(shadows = ActiveInputMethod.class)
    public void enterWithNoFocusedViewIsConsumed() throws Exception {
        GameActivity.login();
        FragmentActivity login = open(LoginActivity.class);
        assertNull(login.getCurrentFocus());
        // Returning true means the activity handled Enter even though no view had focus.
        assertTrue(login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
    }

    /**
     * Runs tasks pending on the main looper, such as fragment commits and back handling, before
     * assertions read the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
