/*
 * Checks the Collect statics that Unity calls. Each Notify call must post one JSON event to
 * CollectServer with the expected method and fields, and a signature that next rebuilds as an MD5
 * over fixed fields, the timestamp and the device UUID. next reads events one at a time through a
 * running counter, so a test must pair each Notify with one next call. The first test ends by
 * checking the server's count against that counter, which catches any extra event. Robolectric's
 * ConnectivityManager shadow sets the active network before an event, to check how the network is
 * reported.
 */
package com.velnetor.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.soltarix.collect.constant.AppgameCollectAction;
import com.soltarix.collect.exception.AppgameException;
import com.soltarix.collect.sdk.AppgameCollectSDK;
import com.soltarix.collect.support.SystemInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

import testsupport.SdkTestBase;

public class CollectTest extends SdkTestBase {
    /**
     * The 1-based number of the last event that next has read. JUnit builds a new instance for
     * each test, so it starts at 0 every time.
     */
    private int received;

    @Test
    public void eachNotifySendsOneSignedEvent() throws Exception {
        // Channel "gp" is given once here, and the launch event carries it as "channel".
        Collect.Init(game, "gp");
        Collect.SetUserName("alice");
        Collect.NotifyLaunch();
        // A user name set before launch is not sent with launch; the first event that carries it
        // is register.
        assertFalse(next("launch", "channel", "gp").has("account"));
        Collect.NotifyInstall();
        assertFalse(next("install").has("uid"));
        Collect.NotifyRegisterUser("s1", "u1");
        next("register", "account", "alice", "server", "s1", "uid", "u1");
        // The name changes before login, and login carries the new name.
        Collect.SetUserName("bob");
        Collect.NotifyGamerLogin("s2", "u2");
        next("login", "account", "bob", "server", "s2", "uid", "u2");
        // Logout is given "s9" and "u9", but the expected event keeps the server and uid from the
        // login.
        Collect.NotifyGamerLogout("s9", "u9");
        next("logout", "account", "bob", "server", "s2", "uid", "u2");
        Collect.NotifyPaySucceed("o1", "gift", "100", "0.99");
        // Currency type, agent and method are not passed in; the expected values are "CNY" and
        // "-", and uid comes from the login.
        next("pay", "order_id", "o1", "reason", "gift", "point", "100", "currency_amount", "0.99",
                "currency_type", "CNY", "payment_agent", "-", "payment_method", "-", "uid", "u2");
        Collect.NotifyGamerLevelup("7");
        next("level_up", "ulevel", "7");
        Collect.NotifyGamerNickName("Nick");
        // Boolean arguments travel as "1" or "0": the coin call's true gives action "1", the item
        // call's false gives "0".
        next("mark", "action", "1", "tag1", "nickname", "tag2", "Nick");
        Collect.NotifyCoinChanged(true, "quest", "5", "gold", "10", "110");
        next("coin", "action", "1", "reason", "quest", "point", "5", "coin_type", "gold", "coin_count", "10",
                "coin_balance", "110");
        Collect.NotifyItemChanged(false, "use", "6", "potion", "i1", "1", "2");
        next("item", "action", "0", "reason", "use", "point", "6", "item_type", "potion", "item_id", "i1",
                "item_count", "1", "item_balance", "2");
        Collect.NotifyDungeon("boss", "d1", true, false, true, false, "30", "x");
        // The flags true, false, true, false map to auto "1", maiden "0", sweep "1" and result
        // "0". The last argument "x" ends up in ExData.old_version, not in a top-level field.
        JSONObject dungeon = next("dungeon", "dungeon_type", "boss", "dungeon_id", "d1", "auto", "1", "maiden", "0",
                "sweep", "1", "result", "0", "reason", "-", "duration", "30");
        assertEquals("x", dungeon.getJSONObject("ExData").getString("old_version"));
        Collect.NotifyTaskStatusChanged("main", "t1", false, true, "12");
        next("task", "task_type", "main", "task_id", "t1", "action", "1", "duration", "12");
        assertEquals(received, collect.count());
    }

    @Test
    public void eventCarriesAppVersionAndNetworkButNoDebugFlag() throws Exception {
        Collect.Init(game, "gp");
        // Wifi with subtype 0 is expected as "wifi", under the key "netword" as the event spells
        // it.
        network(ConnectivityManager.TYPE_WIFI, 0);
        Collect.NotifyLaunch();
        assertFalse(next("launch", "appver", "1.0", "netword", "wifi").has("debug"));
        // For mobile networks the subtype picks the class: HSPA gives "3g" and 1xRTT gives "2g".
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        Collect.NotifyLaunch();
        next("launch", "netword", "3g");
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_1xRTT);
        Collect.NotifyLaunch();
        next("launch", "netword", "2g");
    }

    @Test
    public void collectDataBeforeInitThrows() throws Exception {
        // Clearing INSTANCE makes the SDK look uninitialised, so collectData must throw
        // AppgameException rather than post anything.
        setStatic(AppgameCollectSDK.class, "INSTANCE", null);
        assertThrows(AppgameException.class, () -> AppgameCollectSDK.getInstance()
                .collectData(game, AppgameCollectAction.LAUNCH, new Bundle()));
    }

    /**
     * Sets the network the SDK reads as active, always connected, with the given type and subtype.
     */
    private void network(int type, int subType) {
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Awaits the next event; checks its method, its signature and the given key/value pairs. */
    private JSONObject next(String method, String... fields) throws Exception {
        // The pre-increment makes the first call wait for event 1; each wait gives up after 15
        // seconds and yields null.
        String body = collect.await(++received, 15000);
        assertNotNull("no event " + method, body);
        JSONObject json = new JSONObject(body);
        assertEquals(method, json.getString("method"));
        // fields alternates key and value; every value is compared as a string.
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(method + " " + fields[i], fields[i + 1], json.getString(fields[i]));
        }
        // The signature text is the values of 13 keys in this order, with "-" for an absent key
        // and os lowercased, then the timestamp (or 0), "@", the device UUID and a fixed suffix.
        StringBuilder text = new StringBuilder();
        for (String key : "appkey appver channel os osver idfa device serial server account uid method sdkver".split(" ")) {
            String value = json.has(key) ? json.getString(key) : "-";
            text.append(key.equals("os") ? value.toLowerCase() : value);
        }
        text.append(json.has("timestamp") ? json.getLong("timestamp") : 0)
                .append('@').append(SystemInfo.getDeviceUuid(game)).append("-analytics-game-hbase");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes());
        // %032x zero-pads the digest's positive BigInteger to 32 hex digits, so a digest whose
        // first byte is 0x0f prints as "0f…" rather than "f…".
        assertEquals(String.format("%032x", new BigInteger(1, md5)), json.getString("signature"));
        return json;
    }
}
