/*
 * Starts activities through one StartActivityDelegate interface backed by a Context, an Activity
 * or a Fragment, and retries with fallback intents when a start throws. A fallback is an Intent
 * stored as an extra under KEY_SUB_INTENT inside the previous one, forming a chain that
 * attachSubIntent extends at its innermost end. startActivityWithFallback and
 * startActivityForResultWithFallback move one link down the chain per failure, returning true at
 * the first start that does not throw and false once the chain runs out.
 */
package com.draronex.diagnostic.fwcom.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

/**
 * 【描述】：启动Activity的管理类
 */
public final class StartActivityManager {

    public interface StartActivityDelegate {
        void startActivity(Intent intent);
        void startActivityForResult(Intent intent,  int requestCode);
    }

    public static final class ContextDelegate implements StartActivityDelegate {

        public final Context context;
        public ContextDelegate(Context context) {
            this.context = context;
        }

        @Override
        public final void startActivity(Intent intent) {
            context.startActivity(intent);
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            // When findActivity returns null there is no Activity to deliver a result to, so the
            // request code is dropped and a plain start is made.
            Activity activity = ContextUtils.findActivity(context);
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }
        }
    }

    public static final class ActivityDelegate implements StartActivityDelegate {
        public final Activity activity;

        public ActivityDelegate(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void startActivity(Intent intent) {
            activity.startActivity(intent);
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static final class FragmentDelegate implements StartActivityDelegate {
        public final Fragment fragment;
        public FragmentDelegate(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void startActivity(Intent intent) {
            fragment.startActivity(intent);
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Any exception moves on to the next intent in the chain; with A→B→C where A and B throw, C is
     * started and true is returned.
     */
    public static boolean startActivityWithFallback(StartActivityDelegate activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Intent subIntent = getSubIntent(intent);
            if (subIntent != null) {
                return startActivityWithFallback(activity, subIntent);
            }
        }

        return false;
    }

    public static boolean startActivityForResultWithFallback(StartActivityDelegate activity,
                                                              Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Intent subIntent = getSubIntent(intent);
            if (subIntent != null) {
                return startActivityForResultWithFallback(activity, subIntent, requestCode);
            }
        }

        return false;
    }

    private static final String KEY_SUB_INTENT = "sub_intent_key";

    /**
     * A null intent yields subIntent itself, a null subIntent yields intent unchanged, and both
     * null yields null.
     */
    public static Intent attachSubIntent(Intent intent, Intent subIntent) {
        if (intent == null && subIntent != null) {
            return subIntent;
        }

        if (subIntent == null) {
            return intent;
        }

        // The new fallback goes at the end of the chain so earlier fallbacks keep priority:
        // attaching D to A→B→C stores D inside C, and A is returned.
        Intent parentIntent = getSubIntent(intent);
        Intent finalIntent = parentIntent != null ? getInnermostIntent(parentIntent) : intent;
        finalIntent.putExtra(KEY_SUB_INTENT, subIntent);

        return intent;
    }

    /**
     * Recursion depth equals the chain length; an intent with no sub-intent is returned as it is.
     */
    public static Intent getInnermostIntent(Intent intent) {
        Intent parentIntent = getSubIntent(intent);
        return parentIntent != null ? getInnermostIntent(parentIntent) : intent;
    }

    public static Intent getSubIntent(Intent intent) {
        // The typed getParcelableExtra overload is used at the level SdkLevel.isAndroid13 checks,
        // and the older untyped one below it.
        return SdkLevel.isAndroid13() ? intent.getParcelableExtra(KEY_SUB_INTENT, Intent.class) :
                intent.getParcelableExtra(KEY_SUB_INTENT);
    }

    /**
     * Wrapping the fragment in a FragmentDelegate makes the result go back to the fragment rather
     * than to its activity.
     */
    public static boolean startFragmentWithFallback(Fragment fragment, Intent intent, int requestCode) {
        return startActivityForResultWithFallback(new FragmentDelegate(fragment), intent, requestCode);
    }
}
