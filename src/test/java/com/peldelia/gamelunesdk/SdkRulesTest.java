/*
 * Robolectric tests for small SDK rules. GLInitParam stays empty until a context is given, and its
 * issue area falls back to "1" when set to anything but "2". The access-token expiry window is
 * checked, along with the 600 ms rapid-call guard and the md5 signing digest. setStatic writes
 * private static fields by reflection, so each test starts from a known state instead of one left
 * by another test.
 */
package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void initParamsLoadOnceAContextComesAndIssueAreaFallsBackToOne() throws Exception {
        // Clearing the singleton makes getInstance build a new one. With a null context nothing is
        // loaded yet, so gameId reads back as null.
        setStatic(GLInitParam.class, "initParam", null);
        GLInitParam early = GLInitParam.getInstance(null);
        assertNull(early.getGameId());
        early.setGameIssueArea("2");
        assertEquals("2", early.getGameIssueArea());
        early.setGameIssueArea("9");
        // Only "2" is kept; "9" here and null below both read back as "1".
        assertEquals("1", early.getGameIssueArea());
        early.setGameIssueArea(null);
        assertEquals("1", early.getGameIssueArea());

        // Passing a context to the same getInstance fills in the loaded values, so gameId and the
        // Kochava guid are present from here on.
        GLInitParam loaded = GLInitParam.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("1001", loaded.getGameId());
        assertEquals("kogamemoon-android", loaded.getKochavaAppGuid());
    }

    @Test
    public void accessTokenIsFreshOnlyBetweenFiveAndSixtyFiveMinutesAhead() {
        // isTimestampStale takes Unix seconds, so the current time is divided down from
        // milliseconds. Traced: 1 minute ago and 4 minutes ahead are stale, 6 and 64 minutes ahead
        // are fresh, and 66 minutes ahead is stale again, so fresh means more than 5 and less than
        // 65 minutes ahead.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(AppUtils.isTimestampStale(now - 60));
        assertTrue(AppUtils.isTimestampStale(now + 4 * 60));
        assertFalse(AppUtils.isTimestampStale(now + 6 * 60));
        assertFalse(AppUtils.isTimestampStale(now + 64 * 60));
        assertTrue(AppUtils.isTimestampStale(now + 66 * 60));
    }

    @Test
    public void aCallWithin600MillisecondsOfTheLastIsRapid() throws Exception {
        // A last click 300 ms ago is within the 600 ms window and counts as rapid; one 700 ms ago
        // is outside it and does not.
        setStatic(AppUtils.class, "lastClickTime", System.currentTimeMillis() - 300);
        assertTrue(AppUtils.isRapidCall());
        setStatic(AppUtils.class, "lastClickTime", System.currentTimeMillis() - 700);
        assertFalse(AppUtils.isRapidCall());
    }

    @Test
    public void signatureDigestKeepsALeadingZeroByte() {
        // Base64.DEFAULT wraps lines and ends with a newline, so that newline is part of the
        // digested text. The expected hex begins with "00", so the digest must keep a leading zero
        // byte and stay 32 characters long.
        String data = Base64.encodeToString("{\"username\":\"player236\"}".getBytes(), Base64.DEFAULT);
        assertEquals("00a8b1533afd64010a2ef72a49e9c3d3",
                new HttpRequest(RuntimeEnvironment.getApplication()).md5(data));
    }

    /**
     * The receiver is null because the field is static. setAccessible lets the write reach a
     * private field, and a renamed field surfaces as NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
