// Stand-in for the attribution SDK's tracker Feature (the SDK is not part of this build):
// records its start and each event, and prints them, instead of sending them anywhere.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Feature {

    private static final String TAG = "Feature";

    /** Keys of the settings map given to the constructor. */
    public static class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    private static boolean debug;

    /** Every record, in order: "init {settings}", "event <name> <data>", "eventStandard <type> {fields}". */
    private static final List<String> events = new ArrayList<String>();

    public Feature(Context context, HashMap settings) {
        record("init " + settings);
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void setErrorDebug(boolean enable) {
        // The stand-in has no errors of its own to show, so this setting changes nothing.
    }

    public void event(String name, String data) {
        record("event " + name + " " + data);
    }

    public void eventStandard(EventParameters parameters) {
        record("eventStandard " + parameters);
    }

    private static void record(String line) {
        synchronized (Feature.class) {
            events.add(line);
        }
        System.out.println("[Feature] " + line);
        if (debug) {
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
