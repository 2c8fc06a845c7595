/*
 * Keeps the shared ActivityStackManager in step with the activity lifecycle: created activities
 * are added to its activityStack, destroyed ones are removed, and each resume records the activity
 * as currentActivity. Every callback also logs the activity's class name and instance; the paused,
 * started, stopped and save-state callbacks only log. The manager is fetched through getInstance()
 * on each call, so all activities share one stack.
 */
package app.handlers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.peldatix.MainActivity;

import diag.log.DiagLog;

import com.draronex.diagnostic.framework.ActivityStackManager;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        DiagLog.debug("on activity created: " + activity.getClass().getSimpleName() + ", " + activity);
        ActivityStackManager activityStackManager = ActivityStackManager.getInstance();
        // The contains check keeps each activity instance in the stack at most once.
        if (!activityStackManager.activityStack.contains(activity)) {
            activityStackManager.activityStack.add(activity);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        DiagLog.debugAlways("on activity destroyed: " + activity.getClass().getSimpleName() + ", " + activity);
        ActivityStackManager activityStackManager = ActivityStackManager.getInstance();
        // Removal happens only when the stack exists, is non-empty and search finds the activity,
        // so destroying an activity that was never added changes nothing.
        if (activityStackManager.activityStack != null && activityStackManager.activityStack.size() > 0 && activityStackManager.activityStack.search(activity) != -1) {
            DiagLog.debug("on activity remove: " + activity);
            activityStackManager.activityStack.remove(activity);
        }
        try {
            boolean isMainActivity = activity instanceof MainActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        DiagLog.debug("on activity paused: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        DiagLog.verbose("on activity resumed: " + activity.getClass().getSimpleName() + ", " + activity);
        ActivityStackManager activityStackManager = ActivityStackManager.getInstance();
        // The write is guarded by the manager's lock, and the activity is held through a
        // WeakReference so this reference alone does not keep a destroyed activity alive.
        synchronized (activityStackManager.lock) {
            activityStackManager.currentActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        DiagLog.debug("on activity save instance state: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        DiagLog.verbose("on activity started: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        DiagLog.debug("on activity stopped: " + activity.getClass().getSimpleName() + ", " + activity);
    }
}
