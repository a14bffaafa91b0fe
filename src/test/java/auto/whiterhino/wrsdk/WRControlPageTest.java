/*
 * Drives the Bluetooth control page the way the demo app reaches it: the SDK is initialised, a VIN
 * is typed, MainActivity's jump button is clicked, and the page is built from the intent
 * MainActivity sent. A `VehicleBleDevice` bound to the vehicle's BLE name plays the car. It logs
 * every command the page writes, and tests read that log through `nextCommand` to check single
 * bytes. `BleController` and `BleClient` keep their state in static fields, so `resetBluetooth`
 * clears them after each test. The base class then clears the SDK's own static state.
 */
package auto.whiterhino.wrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.remote.obfuscated.BleClient;
import app.remote.obfuscated.BleController;
import app.remote.obfuscated.SteeringWheelView;
import auto.whiterhino.testing.AppTestBase;
import auto.whiterhino.wrsdk.widgets.CustomSwitch;

import com.gyf.immersionbar.ImmersionBar;
import com.kongzue.dialogx.dialogs.WaitDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import stubs.VehicleBleDevice;

/**
 * The control page from MainActivity against the API and Bluetooth stand-ins. The test plays the
 * host: it starts the page MainActivity asked for, grants or refuses permissions, sets the
 * adapter's state, and runs the main looper in step with real time, since commands go out every
 * 150 ms from their own thread and the page measures their round trip.
 */
public class WRControlPageTest extends AppTestBase {
    /**
     * A new device is built for every test under the BLE name the API gives vehicle 7, so the
     * page's scan can match it once `startAdvertising` is called.
     */
    protected VehicleBleDevice vehicle;
    /**
     * Stays null until `startControlPage` runs, which is why `resetBluetooth` checks `page` before
     * using it.
     */
    protected ActivityController<WRControlPage> controller;
    protected WRControlPage page;

    @Before
    public void placeVehicle() {
        vehicle = new VehicleBleDevice(main, "00:11:22:33:44:55", BLE_NAME);
        // Every test starts with the adapter on; the Bluetooth-off test turns it off again before
        // opening the page.
        adapter().setEnabled(true);
    }

    @After
    public void resetBluetooth() {
        if (page != null) {
            page.stopCommandScheduler();
        }
        // Each static link to the last test's client, target device, listeners, permission
        // launcher and GATT services is dropped, and `permissionRequested` goes back to false, so
        // the next test's page starts from scratch.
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

    /**
     * Returns the Robolectric shadow of the adapter, so a test can switch it on or off before the
     * page looks at it.
     */
    protected ShadowBluetoothAdapter adapter() {
        return shadowOf(main.getSystemService(BluetoothManager.class).getAdapter());
    }

    /**
     * Grants, for the whole application, every permission `BleController.requiredPermissions`
     * lists. The refused-permission test leaves this out, so that its page has to ask.
     */
    protected void grantBluetooth() {
        shadowOf(main.getApplication()).grantPermissions(BleController.requiredPermissions());
    }

    /** Init, then 跳转遥控页面 with the VIN, and the control page MainActivity asked for. */
    protected void openPage() {
        // Neither grants permissions nor starts advertising; each caller sets up that much of the
        // host itself.
        initSdk(TOKEN);
        type(main, auto.whiterhino.opensdk.R.id.etVin, VIN);
        startControlPage();
    }

    /**
     * The start request comes only after the vehicle lookup has answered, so the test waits for
     * it. `peekNextStartedActivity` leaves the intent in place for `startRequested`, which takes
     * it and throws if it is not for `WRControlPage`.
     */
    protected void startControlPage() {
        click(main, auto.whiterhino.opensdk.R.id.btnJumpControl);
        waitFor("the control page to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        controller = AndroidHost.startRequested(main, WRControlPage.class);
        page = controller.get();
    }

    /**
     * A missing wait dialog gives a null message, which never equals the expected text, so the
     * loop keeps idling.
     */
    protected static void waitForWaitDialog(String message) {
        waitFor(message, () -> message.equals(String.valueOf(WaitDialog.getMessage())));
    }

    /**
     * Waits through `waitFor` instead of sleeping, so the main looper keeps running in 10 ms
     * steps; 500 ms covers about three 150 ms command periods.
     */
    protected void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    /**
     * Permissions are granted and the device advertises before the page opens, so scan and connect
     * succeed. The page counts as in control once the drive-mode text reads 蓝牙遥控.
     */
    protected void openPageInControl() {
        grantBluetooth();
        vehicle.startAdvertising();
        openPage();
        waitFor("control", () -> text(page, R.id.drive_mode_text).equals("蓝牙遥控"));
    }

    /** The newest command the vehicle read once one more than now has come. */
    protected byte[] nextCommand() {
        // With 4 commands logged, `count` is 5 and the wait lasts until a sixth arrives. The
        // result is therefore at least the second command after the call, which skips one that may
        // have been built before the preceding touch.
        int count = vehicle.commands().size() + 1;
        waitFor("command " + (count + 1), () -> vehicle.commands().size() > count);
        List<byte[]> commands = vehicle.commands();
        return commands.get(commands.size() - 1);
    }

    /**
     * Down time and event time are both now, with meta state 0; the coordinates are local to the
     * view, and the event goes straight to it.
     */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Checks the latest dialog only, so it is called once the wanted dialog has appeared.
     */
    protected static void assertDialog(String title, String positive, String negative) {
        assertEquals(title, dialogText(R.id.dialog_title));
        assertEquals(positive, dialogText(R.id.btn_positive));
        assertEquals(negative, dialogText(R.id.btn_negative));
        assertTrue(dialog().isShowing());
    }

    /**
     * The ping text must be a number followed by "ms", and safety starts switched on. More
     * commands must arrive within 500 ms, which shows the sender keeps running.
     */
    @Test
    public void connectsAndTakesControl() {
        openPageInControl();
        assertTrue(text(page, R.id.text_ping).matches("\\d+ms"));
        assertTrue(((CustomSwitch) page.findViewById(R.id.switch_safety)).isChecked());
        int sent = vehicle.commands().size();
        waitMillis(500);
        assertTrue(vehicle.commands().size() > sent);
    }

    /**
     * The status bar height is asserted to be positive first, so the position check cannot pass
     * against a height of 0.
     */
    @Test
    public void topRowSitsBelowTheStatusBar() {
        openPage();
        idle();
        int[] position = new int[2];
        page.findViewById(R.id.car_number).getLocationInWindow(position);
        assertTrue(ImmersionBar.getStatusBarHeight(page) > 0);
        assertTrue(position[1] >= ImmersionBar.getStatusBarHeight(page));
    }

    /**
     * Connecting to a second address must close the first GATT, mark the first device as not
     * connected and remove its entry from `gattByAddress`.
     */
    @Test
    public void connectingAnotherDeviceReleasesTheFirst() {
        openPageInControl();
        BluetoothDevice first = vehicle.gatt().getDevice();
        // On a phone the disconnection that disconnect() asks for comes after close() has
        // unregistered the app, so it never arrives; the shadow would deliver it at once.
        shadowOf(vehicle.gatt()).setGattCallback(new BluetoothGattCallback() { });
        BleController.bleClient.connect(main.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:66"), false);
        assertTrue(shadowOf(vehicle.gatt()).isClosed());
        assertFalse(BleController.bleClient.isConnected(first));
        assertFalse(BleController.bleClient.gattByAddress.containsKey(first.getAddress()));
    }

    /**
     * A cancelled touch leaves the switch as it was, while a completed down and up flips it.
     */
    @Test
    public void switchTapsButLeavesAGestureItsParentTakes() {
        openPage();
        idle();
        CustomSwitch steering = page.findViewById(R.id.switch_steering);
        boolean before = steering.isChecked();
        touch(steering, MotionEvent.ACTION_DOWN, 1, 1);
        touch(steering, MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals(before, steering.isChecked());
        touch(steering, MotionEvent.ACTION_DOWN, 1, 1);
        touch(steering, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(!before, steering.isChecked());
    }

    /**
     * No permissions are granted, so the page asks for them. `refusePermissions` answers DENIED
     * with a rationale flag set, and the page must then offer 重试 and 退出.
     */
    @Test
    public void refusedPermissionsOfferRetryAndExit() {
        vehicle.startAdvertising();
        openPage();
        waitFor("the permission request", () -> shadowOf(page).getLastRequestedPermission() != null);
        AndroidHost.refusePermissions(page);
        waitFor("the refusal dialog", () -> dialog() != null);
        assertDialog("权限请求", "重试", "退出");
    }

    /**
     * The adapter is off before the page opens, and it is on once control is reached, so the page
     * switched it on. Pausing afterwards must still end the session and close the GATT.
     */
    @Test
    public void bluetoothOffIsSwitchedOnFirstAndTheBackgroundStillEndsTheRemoteControl() {
        adapter().setEnabled(false);
        openPageInControl();
        assertTrue(main.getSystemService(BluetoothManager.class).getAdapter().isEnabled());
        controller.pause();
        waitForWaitDialog("应用进入后台,退出遥控");
        assertTrue(shadowOf(vehicle.gatt()).isClosed());
    }

    /**
     * An adapter that reports no Bluetooth support cannot be switched on, so the page must show
     * the 蓝牙未启用 dialog instead of scanning.
     */
    @Test
    public void bluetoothThatCannotBeSwitchedOnOffersRetryAndExit() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        grantBluetooth();
        openPage();
        waitFor("the Bluetooth dialog", () -> dialog() != null);
        assertDialog("蓝牙未启用", "重试", "退出");
    }

    /**
     * Traced here: at rest, byte 1 is 0 and byte 2 is 30. Holding up gives 10 and 0, and holding
     * down gives -10 in byte 1. Byte 3 carries steering: 100 for left, -100 for right and 0 on
     * release. The page starts with the wheel, so the switch is toggled and the test waits for the
     * arrows before touching them.
     */
    @Test
    public void arrowsMoveThePedalAndTheSteering() {
        openPageInControl();
        byte[] idle = nextCommand();
        assertEquals(0, idle[1]);
        assertEquals(30, idle[2]);

        View up = page.findViewById(R.id.control_pad_up);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        byte[] forward = nextCommand();
        assertEquals(10, forward[1]);
        assertEquals(0, forward[2]);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, nextCommand()[1]);

        View down = page.findViewById(R.id.control_pad_down);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(-10, nextCommand()[1]);
        touch(down, MotionEvent.ACTION_UP, 1, 1);

        ((CustomSwitch) page.findViewById(R.id.switch_steering)).toggle();
        View left = page.findViewById(R.id.control_pad_left_rotated);
        waitFor("the arrows", () -> left.getVisibility() == View.VISIBLE);
        touch(left, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(100, nextCommand()[3]);
        touch(left, MotionEvent.ACTION_UP, 1, 1);
        View right = page.findViewById(R.id.control_pad_right_rotated);
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(-100, nextCommand()[3]);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, nextCommand()[3]);
    }

    /**
     * By default the wheel is the container's only child and the arrows are gone. A touch at 90%
     * of the wheel's width and height gives -100 in byte 3. Once toggled, the switch stays checked
     * with the arrows shown, even after the page is destroyed and opened again.
     */
    @Test
    public void steeringSwitchSwapsArrowsAndWheelAndIsKept() {
        openPageInControl();
        ViewGroup container = page.findViewById(R.id.right_control_container);
        View left = page.findViewById(R.id.control_pad_left_rotated);
        waitFor("the wheel", () -> container.getChildCount() == 1 && left.getVisibility() == View.GONE);

        SteeringWheelView wheel = (SteeringWheelView) container.getChildAt(0);
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.9f, wheel.getHeight() * 0.9f);
        assertEquals(-100, nextCommand()[3]);
        touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() * 0.9f, wheel.getHeight() * 0.9f);
        assertEquals(0, nextCommand()[3]);

        ((CustomSwitch) page.findViewById(R.id.switch_steering)).toggle();
        waitFor("the arrows", () -> container.getChildCount() == 0 && left.getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();

        startControlPage();
        idle();
        assertTrue(((CustomSwitch) page.findViewById(R.id.switch_steering)).isChecked());
        assertEquals(View.VISIBLE, page.findViewById(R.id.control_pad_left_rotated).getVisibility());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.right_control_container)).getChildCount());
    }

    /**
     * Byte 0 is 0x02 with safety on and 0x00 with it off, and turning safety off needs confirming.
     * Accepting the accel dialog turns safety back on, and forward then sends 30 instead of 10. In
     * that mode, turning safety off is refused.
     */
    @Test
    public void safetyOffAsksAndAccelNeedsSafety() {
        openPageInControl();
        CustomSwitch safety = page.findViewById(R.id.switch_safety);
        CustomSwitch accel = page.findViewById(R.id.switch_accel);
        assertEquals(0x02, nextCommand()[0]);

        safety.toggle();
        assertEquals("确定要关闭安全功能吗？这可能会增加操作风险。", dialogText(R.id.dialog_message));
        press(R.id.btn_negative);
        assertTrue(safety.isChecked());
        assertEquals(0x02, nextCommand()[0]);

        safety.toggle();
        press(R.id.btn_positive);
        assertEquals(0x00, nextCommand()[0]);

        accel.toggle();
        assertEquals("安全提示", dialogText(R.id.dialog_title));
        press(R.id.btn_positive);
        assertTrue(safety.isChecked());
        touch(page.findViewById(R.id.control_pad_up), MotionEvent.ACTION_DOWN, 1, 1);
        byte[] fast = nextCommand();
        assertEquals(0x02, fast[0]);
        assertEquals(30, fast[1]);

        safety.toggle();
        assertEquals("当前模式下不支持关闭安全功能", dialogText(R.id.dialog_message));
        press(R.id.btn_positive);
        assertTrue(safety.isChecked());
    }

    /**
     * When the vehicle reports drive mode 6, the drive-mode text turns red and reads 安全接管, and the
     * warning becomes visible.
     */
    @Test
    public void safetyTakeoverShowsTheWarning() {
        openPageInControl();
        vehicle.setDriveMode(6);
        waitFor("the warning", () -> page.findViewById(R.id.tv_warning_message).getVisibility() == View.VISIBLE);
        assertEquals("安全接管", text(page, R.id.drive_mode_text));
        assertEquals(Color.RED, ((TextView) page.findViewById(R.id.drive_mode_text)).getCurrentTextColor());
    }

    /**
     * At 150 ms per command, 50 commands take about 7.5 s, so after 300 ms the page must not yet
     * be exiting. The test then waits until the takeover wait dialog shows and the page finishes.
     */
    @Test
    public void onSiteRemoteTakesOverAfterFiftyCommands() {
        openPageInControl();
        vehicle.setDriveMode(4);
        waitMillis(300);
        assertFalse(page.exitRequested);
        waitFor("the takeover", () -> page.exitRequested);
        assertTrue(page.commandCount > 50);
        waitForWaitDialog("现场遥控器接管");
        waitFor("the page to close", page::isFinishing);
    }

    /**
     * Once the vehicle stops granting control, the page must ask to exit and show the taken-over
     * wait dialog.
     */
    @Test
    public void vehicleTakenByOthersClosesThePage() {
        openPageInControl();
        vehicle.setGrantsControl(false);
        waitFor("the takeover", () -> page.exitRequested);
        waitForWaitDialog("车辆已被他人接管");
    }

    /**
     * The device does not advertise, so the scan times out. The device starts advertising before
     * 重新连接 is pressed, so the retry reaches control.
     */
    @Test
    public void scanThatFindsNothingOffersReconnect() {
        grantBluetooth();
        openPage();
        waitFor("the scan to time out", () -> dialog() != null);
        assertDialog("未发现设备", "重新连接", "退出遥控");
        vehicle.startAdvertising();
        press(R.id.btn_positive);
        waitFor("control", () -> text(page, R.id.drive_mode_text).equals("蓝牙遥控"));
    }

    /**
     * The device advertises but refuses connections, so the 连接超时 dialog must appear.
     */
    @Test
    public void connectionThatTimesOutOffersReconnect() {
        vehicle.setAcceptsConnections(false);
        grantBluetooth();
        vehicle.startAdvertising();
        openPage();
        waitFor("the connection to time out", () -> dialog() != null);
        assertDialog("连接超时", "重新连接", "退出遥控");
    }

    /**
     * After the link drops, the disconnect dialog must show and no command may arrive over the
     * next 500 ms.
     */
    @Test
    public void droppedLinkStopsTheCommands() {
        openPageInControl();
        vehicle.dropLink();
        waitFor("the disconnect dialog", () -> dialog() != null);
        assertDialog("设备已断开", "重新连接", "退出遥控");
        int sent = vehicle.commands().size();
        waitMillis(500);
        assertEquals(sent, vehicle.commands().size());
    }

    /**
     * The controller is destroyed after the page finishes, so the teardown checks cover the
     * destroy path too. The GATT must be closed, the target device cleared and the commands
     * stopped.
     */
    @Test
    public void exitTearsTheLinkDown() {
        openPageInControl();
        click(page, R.id.button_exit);
        waitForWaitDialog("退出中");
        waitFor("the page to close", page::isFinishing);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(vehicle.gatt()).isClosed());
        assertNull(BleController.targetDevice);
        int sent = vehicle.commands().size();
        waitMillis(500);
        assertEquals(sent, vehicle.commands().size());
    }

    /**
     * Pausing alone must end the remote control, close the GATT and finish the page.
     */
    @Test
    public void goingToTheBackgroundEndsTheRemoteControl() {
        openPageInControl();
        controller.pause();
        waitForWaitDialog("应用进入后台,退出遥控");
        assertTrue(shadowOf(vehicle.gatt()).isClosed());
        waitFor("the page to close", page::isFinishing);
    }

    /**
     * The API answers that the vehicle does not exist, and MainActivity must show the toast
     * without starting any activity.
     */
    @Test
    public void unknownVehicleOpensNoPage() {
        initSdk(TOKEN);
        type(main, auto.whiterhino.opensdk.R.id.etVin, "NOSUCHVIN");
        click(main, auto.whiterhino.opensdk.R.id.btnJumpControl);
        waitFor("the refusal", () -> "获取车辆信息失败: 车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
