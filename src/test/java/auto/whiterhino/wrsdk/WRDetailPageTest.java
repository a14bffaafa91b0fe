/*
 * Drives `WRDetailPage`, which MainActivity opens for a VIN. The test checks what the page shows
 * against the API server's vehicle record, which it edits to change the status. The page polls and
 * reloads on delayed tasks: `idleFor` moves the looper's clock forward to make them due, and
 * `waitFor` then lets the real HTTP answer come back. `requestsTo` counts the server's logged
 * calls, so a test can prove a request was never made.
 */
package auto.whiterhino.wrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import auto.whiterhino.testing.AppTestBase;
import auto.whiterhino.wrsdk.views.CustomButton;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;

public class WRDetailPageTest extends AppTestBase {

    /**
     * Unlike the control page, the detail page is asked for at once on click, so it is started
     * without waiting. The title leaves its placeholder 车辆详情 once the vehicle info has loaded.
     */
    private WRDetailPage openPage() {
        initSdk(TOKEN);
        type(main, auto.whiterhino.opensdk.R.id.etVin, VIN);
        click(main, auto.whiterhino.opensdk.R.id.btnOpenDetail);
        WRDetailPage page = AndroidHost.startRequested(main, WRDetailPage.class).get();
        waitFor("the vehicle info", () -> !text(page, R.id.title_text).equals("车辆详情"));
        return page;
    }

    /**
     * Counts the logged requests whose "path" field equals the given path exactly.
     */
    private long requestsTo(String path) {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    /**
     * Moves the main looper's clock forward without any real waiting, so poll and reload tasks due
     * within that time run; the HTTP reply still needs `waitFor`.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String powerButtonText(WRDetailPage page) {
        return ((CustomButton) page.findViewById(R.id.btn_power_toggle)).getTextView().getText().toString();
    }

    /**
     * The first load shows a locked door in green and an enabled 车辆开机 button. With
     * `electricStatus` -1 and `openStatus` 11, the next poll, due within 5 s of clock, shows
     * 车辆启动中... and a disabled 设备离线 button.
     */
    @Test
    public void showsTheVehicleAndPollsIt() {
        WRDetailPage page = openPage();
        assertEquals("测试车7号", text(page, R.id.title_text));
        assertEquals("VIN: " + VIN, text(page, R.id.vehicle_vin));
        assertEquals("车门已锁定", text(page, R.id.cabinet_status));
        assertEquals(Color.parseColor("#FF4CAF50"), ((TextView) page.findViewById(R.id.cabinet_status)).getCurrentTextColor());
        assertEquals("车辆已关机", text(page, R.id.vehicle_power_status));
        assertEquals("车辆开机", powerButtonText(page));
        assertTrue(page.findViewById(R.id.btn_power_toggle).isEnabled());

        server.vehicle(VIN).electricStatus = -1;
        server.vehicle(VIN).openStatus = 11;
        idleFor(5);
        waitFor("the next poll", () -> text(page, R.id.vehicle_power_status).equals("车辆启动中..."));
        assertEquals("设备离线", powerButtonText(page));
        assertFalse(page.findViewById(R.id.btn_power_toggle).isEnabled());
    }

    /**
     * Built with an empty intent, the page shows the invalid-vehicle toast and finishes.
     */
    @Test
    public void pageWithoutVinCloses() {
        WRDetailPage page = Robolectric.buildActivity(WRDetailPage.class, new Intent()).setup().get();
        assertEquals("无效的车辆信息", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    /**
     * While the command is sent, the button shows 开机中... and is disabled, and the server's
     * `openStatus` becomes 1. The reload 3 s later flips the button to 关机, which sets `openStatus`
     * back to 0.
     */
    @Test
    public void powerOnAsksSendsAndReloads() {
        WRDetailPage page = openPage();
        click(page, R.id.btn_power_toggle);
        assertEquals("确定要开机车辆吗？", dialogText(R.id.dialog_message));
        press(R.id.btn_positive);
        assertEquals("开机中...", powerButtonText(page));
        assertFalse(page.findViewById(R.id.btn_power_toggle).isEnabled());
        waitFor("the command to go", () -> "开机指令发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.vehicle(VIN).openStatus);

        idleFor(3);
        waitFor("the reload", () -> text(page, R.id.vehicle_power_status).equals("车辆已启动"));
        assertEquals("车辆关机", powerButtonText(page));
        click(page, R.id.btn_power_toggle);
        assertEquals("确定要关机车辆吗？", dialogText(R.id.dialog_message));
        press(R.id.btn_positive);
        waitFor("the command to go", () -> "关机指令发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.vehicle(VIN).openStatus);
    }

    /**
     * For an offline vehicle the button shows only a toast, and no `vehicle_open` request reaches
     * the server.
     */
    @Test
    public void powerButtonOfAnOfflineVehicleSendsNothing() {
        server.vehicle(VIN).electricStatus = -1;
        WRDetailPage page = openPage();
        click(page, R.id.btn_power_toggle);
        assertEquals("设备离线，请使用物理按钮开关机", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requestsTo("/oper_sdk/vehicle_open"));
    }

    /**
     * The dialog title holds the VIN. After success and a 3 s reload, the status reads unlocked in
     * red.
     */
    @Test
    public void openDoorUnlocksAndReloadsTheStatus() {
        WRDetailPage page = openPage();
        click(page, R.id.btn_open_door);
        assertEquals("确认打开" + VIN + "的车门", dialogText(R.id.dialog_title));
        press(R.id.btn_positive);
        waitFor("the cabinet to open", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(3);
        waitFor("the reload", () -> text(page, R.id.cabinet_status).equals("车门未锁定"));
        assertEquals(Color.parseColor("#FFF44336"), ((TextView) page.findViewById(R.id.cabinet_status)).getCurrentTextColor());
    }

    /**
     * The extras must carry the id, name and BLE name of the server's vehicle record.
     */
    @Test
    public void bluetoothButtonStartsTheControlPage() {
        WRDetailPage page = openPage();
        click(page, R.id.btn_bluetooth_control);
        waitFor("the control page", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(WRControlPage.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("EXTRA_DATA_VEHICLE_ID", -1));
        assertEquals("测试车7号", intent.getStringExtra("EXTRA_DATA_VEHICLE_NAME"));
        assertEquals(BLE_NAME, intent.getStringExtra("EXTRA_DATA_BLE_NAME"));
    }

    /**
     * Finishing does not run `onDestroy` here, so the test calls it directly. Then 15 s of clock
     * must bring no further info request.
     */
    @Test
    public void backClosesThePageAndStopsPolling() {
        WRDetailPage page = openPage();
        click(page, R.id.back_button);
        assertTrue(page.isFinishing());
        page.onDestroy();
        long loads = requestsTo("/oper_sdk/vehicle_info");
        idleFor(15);
        assertEquals(loads, requestsTo("/oper_sdk/vehicle_info"));
    }
}
