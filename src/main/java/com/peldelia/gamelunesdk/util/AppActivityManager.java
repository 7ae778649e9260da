/*
 * A lazily created, process-wide registry of SDK activities and activity classes. Every method
 * that touches the lists is synchronized on the single instance. finishAllActivities closes every
 * recorded activity at once and empties the list.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's open activities so that they can be closed together.
 */
public class AppActivityManager {
    private static AppActivityManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();
    private final List<Class<? extends Activity>> activityClasses = new ArrayList<Class<? extends Activity>>();

    private AppActivityManager() {
    }

    public static synchronized AppActivityManager getInstance() {
        if (instance == null) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    /**
     * Records an SDK activity class.
     */
    public synchronized void addActivityClass(Class<? extends Activity> activityClass) {
        if (!activityClasses.contains(activityClass)) {
            activityClasses.add(activityClass);
        }
    }

    public synchronized void addActivity(Activity activity) {
        // Adding the same activity twice keeps a single entry. The activity stays recorded until
        // removeActivity or finishAllActivities.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every recorded activity and forgets them.
     */
    public synchronized void finishAllActivities() {
        // Iterates over a copy, so a removeActivity call made on this thread during finish cannot
        // change the list being walked. Activities that are already finishing are skipped.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied right away, even though finish only requests that each activity
        // close.
        activities.clear();
    }

    public void exitAll() {
        finishAllActivities();
    }
}
