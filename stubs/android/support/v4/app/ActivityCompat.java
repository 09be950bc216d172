// Stand-in for the Android support library's ActivityCompat (android.support.v4.app): the
// runtime permission calls, handed on to the framework Activity's own (API 23 and later; the
// result arrives in the activity's onRequestPermissionsResult).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
