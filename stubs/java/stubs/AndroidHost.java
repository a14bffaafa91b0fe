/*
 * Stand-in for the phone that installs and starts the demo app, on Robolectric: the installed
 * package carries a signing certificate, as an installed app does, an activity that the app asks
 * to start is started from the intent it sent, and its permission requests can be refused.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class AndroidHost {

    private AndroidHost() {
    }

    /** Gives the app's installed package the certificate its installer signed it with. */
    public static void sign(Context context) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {
                new Signature("demo app signing certificate".getBytes(StandardCharsets.UTF_8))});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
    }

    /** Starts the activity that the given activity asked for last, as the system would. */
    public static <T extends Activity> ActivityController<T> startRequested(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException(type.getSimpleName() + " was not asked for: " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Refuses the activity's last permission request as a person does on the system's dialog, the
     * first time: the system would ask again, with a rationale.
     */
    public static void refusePermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
