package auto.whiterhino.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.remote.obfuscated.ControlCodec;
import app.remote.obfuscated.LogUtil;
import app.remote.obfuscated.NetworkUtil;
import app.remote.obfuscated.RobustLogAdapter;
import auto.whiterhino.opensdk.MainActivity;
import auto.whiterhino.opensdk.R;
import auto.whiterhino.wrsdk.WRSdk;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;
import stubs.VehicleApiServer;

/**
 * The demo app on Robolectric against the vehicle API stand-in, driven as a person would: fields
 * typed, buttons clicked, the main looper idled while a request is out. Each test leaves the SDK's
 * static state as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String TOKEN = "user-token-1";
    protected static final String VIN = "WRVIN00000000007";
    protected static final String BLE_NAME = "WR-BLE-7";

    protected VehicleApiServer server;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        server = new VehicleApiServer(List.of(new VehicleApiServer.Vehicle(7, VIN, "测试车7号", BLE_NAME)), List.of(TOKEN));
        System.setProperty("wrsdk.apiHost", server.url());
        AndroidHost.sign(RuntimeEnvironment.getApplication());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void resetSdk() {
        WRSdk.deInit();
        WRSdk.initCallback = null;
        WRSdk.appKey = "";
        NetworkUtil.privateKey = null;
        if (NetworkUtil.requestQueue != null) {
            NetworkUtil.requestQueue.stop();
            NetworkUtil.requestQueue = null;
        }
        LogUtil.activeCount = 0;
        RobustLogAdapter.uploading.set(false);
        // DialogX keeps its shown dialogs and its top activity in static fields; a wait dialog left
        // showing would otherwise answer the next test's WaitDialog.getMessage.
        BaseDialog.cleanAll();
        BaseDialog.cleanContext();
        server.stop();
        System.clearProperty("wrsdk.apiHost");
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock in step with real time, until the condition holds: requests,
     * the SDK's threads and the page's delayed tasks all do their work meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (drive mode " + ControlCodec.driveMode + ", control "
                        + ControlCodec.canControl + ", delay " + ControlCodec.delayMs + " ms, wait dialog " + WaitDialog.getMessage() + ")");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void initSdk(String token) {
        type(main, R.id.etAppKey, "demo-app-key");
        type(main, R.id.etToken, token);
        click(main, R.id.btnInit);
        waitFor("init to answer", () -> !text(main, R.id.tvInitStatus).equals("SDK初始化中..."));
    }

    protected String output() {
        return text(main, R.id.output_textview);
    }

    /** The confirm dialog DialogHelper shows last, with its title, message and two buttons. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    protected static void press(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }
}
