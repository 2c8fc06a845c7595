/*
 * Holds one eagerly created shared instance with a stack of activities, a weakly held current
 * activity and a lock object; the constructor only creates the empty stack.
 */
package com.draronex.diagnostic.framework;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public final class ActivityStackManager {
    public Stack<Activity> activityStack;
    public WeakReference<Activity> currentActivity;
    public static ActivityStackManager instance = new ActivityStackManager();
    public Object lock = new Object();

    public ActivityStackManager() {
        activityStack = new Stack<Activity>();
    }

    public static ActivityStackManager getInstance() {
        return instance;
    }
}
