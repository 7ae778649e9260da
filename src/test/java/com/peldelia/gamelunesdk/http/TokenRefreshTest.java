/*
 * Tests pay calls made with an expired access token. The SDK should refresh the token through
 * /login/byreflushtoken and retry, or log out when the refresh is refused. login waits for
 * /user/report so that request counts taken afterward include only pay traffic. pay clears earlier
 * Unity messages and calls allowTap before GameActivity.pay, so the pay call is not blocked by the
 * rapid-call guard.
 */
package com.peldelia.gamelunesdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.util.SessionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import testsupport.SdkTestBase;

public class TokenRefreshTest extends SdkTestBase {

    private String userId;

    private void login() throws Exception {
        userId = server.addAccount("hero01", "secret1", "hero@example.com");
        loginWithAccount("hero01", "secret1");
        // Waiting for the report request lets login traffic settle before a test notes the request
        // count.
        waitFor(() -> pathsFrom(0).contains("/user/report"));
    }

    private static void pay() throws Exception {
        UnityPlayer.clearMessages();
        allowTap();
        GameActivity.pay("gem_100", 42L, "s1");
    }

    /**
     * Returns the paths of recorded requests from index first to the end, in the order the server
     * saw them.
     */
    private List<String> pathsFrom(int first) {
        List<String> paths = new ArrayList<String>();
        List<JSONObject> requests = server.requests();
        for (JSONObject request : requests.subList(first, requests.size())) {
            paths.add(request.getString("path"));
        }
        return paths;
    }

    @Test
    public void expiredAccessTokenIsRefreshedThenTheCallSucceeds() throws Exception {
        login();
        String oldToken = SessionManager.getInstance().getUser().getAccessToken();
        // The token expires only on the server, so the client still treats it as fresh. The first
        // /pay/check is therefore sent with the old token, refused, and then retried after a
        // refresh.
        server.expireAccessToken(userId);
        int before = server.requests().size();
        pay();
        waitForUnity("OnPayResult");
        assertEquals(List.of("/pay/check", "/login/byreflushtoken", "/pay/check", "/pay/createorder"),
                pathsFrom(before));
        String newToken = SessionManager.getInstance().getUser().getAccessToken();
        assertNotEquals(oldToken, newToken);
        // before + 2 is the retried /pay/check, which must carry the new token in its query.
        assertEquals(newToken, server.requests().get(before + 2).getJSONObject("query").getString("token"));

        // A local expiry of 0 makes the client see the token as stale, so the refresh comes before
        // any /pay/check.
        SessionManager.getInstance().getUser().setAccessExpires(0);
        before = server.requests().size();
        pay();
        waitForUnity("OnPayResult");
        assertEquals(List.of("/login/byreflushtoken", "/pay/check", "/pay/createorder"), pathsFrom(before));
    }

    @Test
    public void refusedRefreshEndsTheLogin() throws Exception {
        login();
        server.expireAccessToken(userId);
        // With the refresh refused, the flow ends in OnLogout and the expired-login toast. No pay
        // result reaches Unity and the session is cleared.
        server.refuseRefresh(true);
        pay();
        waitForUnity("OnLogout");
        assertEquals(string("peldelia_login_expired"), toast());
        assertNull(unity("OnPayResult"));
        assertNull(SessionManager.getInstance().getUser().getUserId());
    }
}
