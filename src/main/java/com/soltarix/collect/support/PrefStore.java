/*
 * Persists account, uid and server ID in the private "collectSDK" SharedPreferences through static
 * getters and setters. getInstance must run first, because it sets the static store they all use,
 * and every call rebinds that store to the given context.
 */
package com.soltarix.collect.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的存取
 *
 */
public final class PrefStore
{

    /**
     * 需要保存的数据
     */
    private final static String PREFS_NAME      = "collectSDK";
    private final static String KEY_ACCOUNT     = "account";
    private final static String KEY_UID         = "u_id";
    private final static String KEY_SERVER_ID     = "server_id";
    private Context appContext;
    private static Object[] LOCK = {};
    private static PrefStore INSTANCE = null;
    private static SharedPreferences prefs = null;

    /**
     * 获取单例类实例对象
     */
    public static PrefStore getInstance(Context context)
    {
        // Checked only outside the lock, so two threads arriving together can each construct an
        // instance.
        if(INSTANCE == null)
        {
            synchronized(LOCK)
            {
                INSTANCE = new PrefStore(context);
            }
        }
        // Runs on every call, not only the first, so prefs follows the latest context.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return INSTANCE;
    }

    private PrefStore(Context context)
    {
        this.appContext = context;
    }

    private static void saveValue(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private static String readValue(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public static String getAccount()
    {
        // Returns "" when nothing has been saved under the key.
        return readValue(KEY_ACCOUNT,"");
    }

    public static void setAccount(String account)
    {
        saveValue(KEY_ACCOUNT,account);
    }

    public static String getUid()
    {
        return readValue(KEY_UID,"");
    }

    public static void setUid(String uid)
    {
        saveValue(KEY_UID,uid);
    }

    public static String getServerId()
    {
        return readValue(KEY_SERVER_ID,"");
    }

    public static void setServerId(String serverId)
    {
        saveValue(KEY_SERVER_ID,serverId);
    }
}
