package com.draronex.diagnostic.fwcom.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 【描述】：运行时权限申请。with(activity).permission(...).request(callback) asks for the permissions
 * not yet granted; the answer comes back to the callback. startPermissionActivity opens the app's
 * settings page, where the user grants them by hand.
 */
public final class PermissionManager {

    public final Activity activity;
    public final List<String> permissions = new ArrayList<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager permission(String... permissions) {
        for (String permission : permissions) {
            if (!this.permissions.contains(permission)) {
                this.permissions.add(permission);
            }
        }
        return this;
    }

    /**
     * With every permission already granted, onGranted(all, true) is called at once and nothing
     * is asked. Otherwise the system dialog asks; granted ones go to onGranted (all false when
     * some were refused), refused ones to onDenied, never set when one was refused for good.
     */
    public void request(OnPermissionCallback callback) {
        if (isGranted(activity, permissions.toArray(new String[0]))) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions.toArray(new String[0]);
        fragment.callback = callback;
        PermissionFragment.attach(activity, fragment);
    }

    /**
     * True only when every permission is granted; no permission counts as granted.
     */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        StartActivityManager.startActivityWithFallback(new StartActivityManager.ActivityDelegate(activity), getSettingIntent(activity));
    }

    /**
     * When the user comes back from the settings page, onGranted is called if every permission is
     * now granted, onDenied otherwise.
     */
    public static void startPermissionActivity(Activity activity, String[] permissions, OnPermissionPageCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.pageCallback = callback;
        PermissionFragment.attach(activity, fragment);
    }

    public static Intent getSettingIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * A fragment without a view that asks on behalf of the activity, so the answer comes back to
     * it and not to the activity. It removes itself once the answer is in.
     */
    public static final class PermissionFragment extends Fragment {

        private static final AtomicInteger NEXT_CODE = new AtomicInteger(0x1000);

        public String[] permissions;
        public OnPermissionCallback callback;
        public OnPermissionPageCallback pageCallback;
        public int requestCode;
        public boolean asked;

        public static void attach(Activity activity, PermissionFragment fragment) {
            fragment.requestCode = NEXT_CODE.getAndIncrement() & 0xFFFF;
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(fragment, PermissionFragment.class.getName() + fragment.requestCode).commitAllowingStateLoss();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (asked) {
                return;
            }
            asked = true;
            if (pageCallback == null) {
                requestPermissions(permissions, requestCode);
            } else if (!StartActivityManager.startFragmentWithFallback(this, getSettingIntent(getActivity()), requestCode)) {
                // No settings page could be opened, so no result will come.
                detach();
                pageCallback.onDenied();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode || callback == null) {
                return;
            }
            Activity activity = getActivity();
            detach();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    // Without a rationale to show, the user chose not to be asked again.
                    if (activity != null && !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        never = true;
                    }
                }
            }
            if (!granted.isEmpty()) {
                callback.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                callback.onDenied(denied, never);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != this.requestCode || pageCallback == null) {
                return;
            }
            Activity activity = getActivity();
            detach();
            if (activity != null && isGranted(activity, permissions)) {
                pageCallback.onGranted();
            } else {
                pageCallback.onDenied();
            }
        }

        private void detach() {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
