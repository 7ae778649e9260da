// Stand-in for the ad-attribution SDK's AppLog (the SDK is not part of this build):
// records init and each reported event, and prints them, instead of sending them anywhere.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {

    private static final String TAG = "AppLog";

    private static boolean enableLog;

    /** Every record, in order: "init ..." and then "<event> <params>". */
    private static final List<String> events = new ArrayList<String>();

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig config) {
        record("init", config.toString());
    }

    /** Keeps one record and prints it; with logging enabled it also goes to the Android log. */
    static void record(String event, String params) {
        String line = event + " " + params;
        synchronized (AppLog.class) {
            events.add(line);
        }
        System.out.println("[AppLog] " + line);
        if (enableLog) {
            Log.d(TAG, line);
        }
    }

    /** A copy of the records so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    public static synchronized void clearEvents() {
        events.clear();
    }
}
