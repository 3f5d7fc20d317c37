/*
 * Static wrappers over checkSelfPermission and requestPermissions for the scan and main screens.
 * The check methods return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package app.mall.ui;

import top.solnevan.mall.MainActivity;
import top.solnevan.mall.ScanActivity;

// Runtime permission checks and requests for camera and notifications.
public abstract class PermissionHelper {
    public static int checkCameraPermission(ScanActivity activity) {
        return activity.checkSelfPermission("android.permission.CAMERA");
    }

    public static int checkNotificationPermission(MainActivity activity) {
        return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static void requestCameraPermission(ScanActivity activity, String[] permissions) {
        // The camera request's outcome arrives in ScanActivity's onRequestPermissionsResult with
        // request code 7.
        activity.requestPermissions(permissions, 7);
    }

    public static void requestNotificationPermission(MainActivity activity, String[] permissions) {
        // The notification request uses request code 9, so its result is not confused with the
        // camera's 7.
        activity.requestPermissions(permissions, 9);
    }
}
