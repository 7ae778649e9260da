/*
 * Runs account login end to end through SdkTestBase's fake server and UI helpers. A registered
 * account signs in, its session reaches Unity through OnLoginSucceed and the login screen
 * finishes. A wrong password leaves the form open with the server's message and no session. The
 * server's request log is checked in the order it was recorded.
 */
package com.peldelia.gamelunesdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.ui.LoginActivity;
import com.peldelia.gamelunesdk.util.SessionManager;

import org.junit.Test;

import java.util.List;

import testsupport.SdkTestBase;

public class AccountLoginTest extends SdkTestBase {

    @Test
    public void accountLoginReachesUnity() throws Exception {
        server.addAccount("hero01", "secret1", "hero@example.com");
        Activity login = loginWithAccount("hero01", "secret1");

        User user = SessionManager.getInstance().getUser();
        assertEquals("Account", user.getUserType());
        // The OnLoginSucceed payload returned by unity() must equal the open id, nickname and
        // access token laid out exactly like this. That proves Unity received the same session the
        // SessionManager holds.
        assertEquals(user.getOpenId() + "\",\"userName\":\"" + user.getNickName() + "\",\"token\":\""
                + user.getAccessToken() + "\"}", unity("OnLoginSucceed"));
        assertTrue(login.isFinishing());
        List<JSONObject> requests = server.requests();
        // Index 0 is the auth-code fetch and index 1 the account login, so no other request may be
        // sent before them in this test.
        assertEquals("/login/authcode", requests.get(0).getString("path"));
        JSONObject byAccount = requests.get(1);
        assertEquals("/login/byaccount", byAccount.getString("path"));
        // The username travels in the request's data object, as recorded by the fake server.
        assertEquals("hero01", byAccount.getJSONObject("data").getString("username"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
        server.addAccount("hero01", "secret1", "hero@example.com");
        GameActivity.login();
        Activity login = open(LoginActivity.class);
        click(login, "peldelia_btn_account_login");
        type(login, "peldelia_edit_username", "hero01");
        type(login, "peldelia_edit_password", "wrong99");
        click(login, "peldelia_btn_login");

        // The toast text is the message the fake server returns for bad credentials, so the wait
        // ends only once that response has been shown.
        waitFor(() -> "Wrong username or password".equals(toast()));
        assertFalse(login.isFinishing());
        assertTrue(view(login, "peldelia_btn_login").isShown());
        assertNull(unity("OnLoginSucceed"));
        // A session user still exists, but with a null id, which means nobody is logged in.
        assertNull(SessionManager.getInstance().getUser().getUserId());
    }
}
