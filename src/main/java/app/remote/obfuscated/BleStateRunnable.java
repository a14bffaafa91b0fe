/*
 * Applies one BLE controller state change to a remote-control page. It logs the state with the
 * page's vehicle id, then either updates the blocking wait dialog or, for a failure state, stops
 * the page's command scheduler and asks the user to reconnect or leave. The page is reached
 * through the PageCallback captured at construction, together with the state. Reconnect runs
 * RetryAction, which restarts device initialization for the same vehicle; exit runs CancelAction,
 * which finishes the page.
 */
package app.remote.obfuscated;

import android.util.Log;

import auto.whiterhino.wrsdk.WRControlPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

public final class BleStateRunnable implements Runnable {
    public final PageCallback pageCallback;
    public final BleController.ControllerState state;

    public BleStateRunnable(PageCallback pageCallback, BleController.ControllerState state) {
        this.pageCallback = pageCallback;
        this.state = state;
    }

    @Override
    public void run() {
        WRControlPage page = pageCallback.page;

        // 记录状态日志
        JsonBuilder json = new JsonBuilder();
        // The structured record goes through LogUtil, so it is dropped when that logger is closed
        // or not initialized; the platform log line below is written regardless.
        json.values.put("state", state.name());
        json.values.put("vid", page.vehicleId);
        LogUtil.i("ble_state", json);

        // States without a description here, such as DISCONNECT, log an empty suffix after the
        // state name.
        Log.i("WRSDK", "连接状态变化: " + state.name() + " - " +
                (state == BleController.ControllerState.SCAN ? "正在搜索" :
                        state == BleController.ControllerState.CONNECTING ? "已发现设备,正在连接" :
                                state == BleController.ControllerState.CONNECTED ? "已连接,正在请求控制" :
                                        state == BleController.ControllerState.SCAN_TIMEOUT ? "扫描超时" :
                                                state == BleController.ControllerState.CONNECT_TIMEOUT ? "连接超时" : ""));

        switch (state) {
            case SCAN:
                // Each progress state dismisses the current wait dialog before showing the new
                // one, so the new message replaces the previous one.
                WaitDialog.dismiss();
                WaitDialog.show("正在扫描设备");
                break;
            case CONNECTING:
                WaitDialog.dismiss();
                WaitDialog.show("正在连接...");
                break;
            case CONNECTED:
                WaitDialog.dismiss();
                WaitDialog.show("已连接,正在请求控制权限");
                // Commands start flowing only once the link is up; the three failure cases below
                // stop the same scheduler.
                page.startCommandScheduler();
                break;
            // DISCONNECT, SCAN_TIMEOUT and CONNECT_TIMEOUT share one flow: dismiss the wait
            // dialog, stop the scheduler, then show a reconnect-or-exit dialog; only the dialog
            // title differs between them.
            case DISCONNECT:
                WaitDialog.dismiss();
                // Stop command scheduler before showing dialog
                page.stopCommandScheduler();
                // 使用通用的Dialog显示方法
                DialogHelper.showConfirmDialog(
                        page,
                        "设备已断开",
                        "请选择重新连接或者退出遥控",
                        "重新连接",
                        new RetryAction(page),
                        "退出遥控",
                        new CancelAction(page),
                        false,
                        false
                );
                break;
            case SCAN_TIMEOUT:
                WaitDialog.dismiss();
                // Stop command scheduler before showing dialog
                page.stopCommandScheduler();
                // 使用通用的Dialog显示方法
                DialogHelper.showConfirmDialog(
                        page,
                        "未发现设备",
                        "请选择重新连接或者退出遥控",
                        "重新连接",
                        new RetryAction(page),
                        "退出遥控",
                        new CancelAction(page),
                        false,
                        false
                );
                break;
            case CONNECT_TIMEOUT:
                WaitDialog.dismiss();
                // Stop command scheduler before showing dialog
                page.stopCommandScheduler();
                // 使用通用的Dialog显示方法
                DialogHelper.showConfirmDialog(
                        page,
                        "连接超时",
                        "请选择重新连接或者退出遥控",
                        "重新连接",
                        new RetryAction(page),
                        "退出遥控",
                        new CancelAction(page),
                        false,
                        false
                );
                break;
        }
    }
}
