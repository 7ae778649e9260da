/*
 * Gates android.util.Log output behind one static switch that starts off. While it is off, each
 * method skips logging and returns -1; while it is on, it returns whatever Log returns.
 */
package com.peldelia.gamelunesdk.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = false;

    /**
     * 设置是否可以输出
     */
    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * 输出tag和msg到Log.d
     */
    public static int debug(String tag, String msg) {
        return enabled ? Log.d(tag, msg) : -1;
    }

    /**
     * 输出info到Log.i
     */
    public static int info(String tag, String info) {
        return enabled ? Log.i(tag, info) : -1;
    }

    /**
     * 输出tag,msg和异常到Log.e
     */
    public static int error(String tag, String msg, Throwable tr) {
        return enabled ? Log.e(tag, msg, tr) : -1;
    }
}
