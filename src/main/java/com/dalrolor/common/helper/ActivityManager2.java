package com.dalrolor.common.helper;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the app's live activities, oldest first. Base activities add themselves in onCreate
 * and remove themselves in onDestroy.
 */
public class ActivityManager2 {
    private static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * An activity already on the stack is not added a second time.
     */
    public static synchronized void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently added activity still on the stack, or null when the stack is empty.
     */
    public static synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static Activity topActivity() {
        return getTopActivity();
    }

    public static Activity currentActivity() {
        return getTopActivity();
    }

    /**
     * The topmost activity whose class simple name equals name, or null.
     */
    public static synchronized Activity findActivity(String name) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass().getSimpleName().equals(name)) {
                return activity;
            }
        }
        return null;
    }

    public static synchronized int getActivityCount() {
        return activities.size();
    }

    /**
     * Finishes every activity on the stack, the calling one included, and empties the stack.
     */
    public static void finishAll(Context context) {
        List<Activity> copy;
        synchronized (ActivityManager2.class) {
            copy = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            Activity activity = copy.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every activity, then ends the process.
     */
    public static void exitApp(Context context) {
        finishAll(context);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
