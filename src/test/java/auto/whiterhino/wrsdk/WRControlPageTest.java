package auto.whiterhino.wrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.remote.obfuscated.BleClient;
import app.remote.obfuscated.BleController;
import auto.whiterhino.testing.AppTestBase;
import auto.whiterhino.wrsdk.widgets.CustomSwitch;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.AndroidHost;
import stubs.VehicleBleDevice;

/**
 * The control page from MainActivity against the API and Bluetooth stand-ins. The test plays the
 * host: it starts the page MainActivity asked for, answers permissions, sets the adapter's state,
 * and keeps the main looper's clock in step with real time, since commands go out every 150 ms
 * from their own thread and the page measures their round trip.
 */
public class WRControlPageTest extends AppTestBase {
    protected VehicleBleDevice vehicle;
    protected ActivityController<WRControlPage> controller;
    protected WRControlPage page;

    @Before
    public void placeVehicle() {
        vehicle = new VehicleBleDevice(main, "00:11:22:33:44:55", BLE_NAME);
        adapter().setEnabled(true);
    }

    @After
    public void resetBluetooth() {
        if (page != null) {
            page.stopCommandScheduler();
        }
        BleClient.instance = null;
        BleController.bleClient = null;
        BleController.targetDevice = null;
        BleController.connectionState = null;
        BleController.stateListener = null;
        BleController.dataListener = null;
        BleController.permissionCallback = null;
        BleController.permissionLauncher = null;
        BleController.permissionRequested = false;
        BleController.gattServices = null;
    }

    protected ShadowBluetoothAdapter adapter() {
        return shadowOf(main.getSystemService(BluetoothManager.class).getAdapter());
    }

    protected void grantBluetooth() {
        shadowOf(main.getApplication()).grantPermissions(BleController.requiredPermissions());
    }

    /** Init, then 跳转遥控页面 with the VIN, and the control page MainActivity asked for. */
    protected void openPage() {
        initSdk(TOKEN);
        type(main, auto.whiterhino.opensdk.R.id.etVin, VIN);
        click(main, auto.whiterhino.opensdk.R.id.btnJumpControl);
        waitFor("the control page to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        controller = AndroidHost.startRequested(main, WRControlPage.class);
        page = controller.get();
    }

    /** Runs the main looper in step with real time until the condition holds. */
    protected static void live(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void liveFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        live(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    protected void openPageInControl() {
        grantBluetooth();
        vehicle.startAdvertising();
        openPage();
        live("control", () -> text(page, R.id.drive_mode_text).equals("蓝牙遥控"));
    }

    /** The newest command the vehicle read once the given one had come. */
    protected byte[] commandAfter(int count) {
        live("command " + (count + 1), () -> vehicle.commands().size() > count);
        List<byte[]> commands = vehicle.commands();
        return commands.get(commands.size() - 1);
    }

    protected byte[] nextCommand() {
        return commandAfter(vehicle.commands().size() + 1);
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected static void assertDialog(String title, String positive, String negative) {
        assertEquals(title, dialogText(R.id.dialog_title));
        assertEquals(positive, dialogText(R.id.btn_positive));
        assertEquals(negative, dialogText(R.id.btn_negative));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void connectsAndTakesControl() {
        openPageInControl();
        assertTrue(text(page, R.id.text_ping).matches("\\d+ms"));
        assertTrue(((CustomSwitch) page.findViewById(R.id.switch_safety)).isChecked());
        int sent = vehicle.commands().size();
        liveFor(500);
        assertTrue(vehicle.commands().size() > sent);
    }
}
