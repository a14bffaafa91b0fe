/*
 * Stand-in for the phone that installs and starts the demo app, on Robolectric: the installed
 * package carries a signing certificate, as an installed app does, and an activity that the app
 * asks to start is started from the intent it sent.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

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
    public static <T extends Activity> T startRequested(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException(type.getSimpleName() + " was not asked for: " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
