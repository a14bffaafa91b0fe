/*
 * Acts on the result of the Bluetooth-enable check and reaches the page through
 * callback.runnable.handler.page. When Bluetooth is on, it replaces the wait message with an
 * initialization message and calls BleController.initSlaverDevice with the page's vehicleId and
 * bleDeviceName. When Bluetooth is off, it closes the wait message and shows a dialog that cannot
 * be cancelled. That dialog's two buttons either restart the permission request or close the page.
 */
package app.remote.obfuscated;

import android.util.Log;

import auto.whiterhino.wrsdk.WRControlPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

/**
 * 蓝牙启用结果处理Runnable
 */
public final class BluetoothCheckRunnable implements Runnable {
    /**
     * Chain back to the page: callback.runnable.handler.page.
     */
    public final BluetoothCheckCallback callback;
    /**
     * Chooses the branch in run(): true starts device initialization, false shows the
     * retry-or-exit dialog.
     */
    public final boolean bluetoothEnabled;

    public BluetoothCheckRunnable(BluetoothCheckCallback callback, boolean bluetoothEnabled) {
        this.callback = callback;
        this.bluetoothEnabled = bluetoothEnabled;
    }

    @Override
    public void run() {
        if (bluetoothEnabled) {
            // 蓝牙已启用，初始化蓝牙连接
            Log.d("WRSDK", "蓝牙已启用，初始化蓝牙连接");

            // Dismissing first closes any wait message left open by the earlier step, so the
            // initialization message appears on its own.
            WaitDialog.dismiss();  WaitDialog.show("正在初始化蓝牙");

            WRControlPage wrControlPage = callback.runnable.handler.page;

            // Both arguments are read from the page at the moment this runs, so they must already
            // be set on the page.
            BleController.initSlaverDevice(wrControlPage.vehicleId, wrControlPage.bleDeviceName);
        } else {
            // 蓝牙未启用，显示提示对话框
            Log.d("WRSDK", "蓝牙未启用，显示提示对话框");

            WaitDialog.dismiss();
            // Because the dialog cannot be cancelled, the page stays blocked until one of the two
            // buttons is pressed. Either button runs its action and then dismisses the dialog, as
            // DialogHelper.showConfirmDialog wires them.
            DialogHelper.showConfirmDialog(
                    callback.runnable.handler.page,
                    "蓝牙未启用",
                    "遥控功能需要打开蓝牙才能使用。请打开蓝牙后重试。",
                    "重试",
                    new Runnable() {
                        @Override
                        public void run() {
                            // 再次检测蓝牙状态
                            Log.d("WRSDK", "用户选择重试蓝牙启用检查");
                            WaitDialog.show("正在检查蓝牙状态");
                            // Retry goes back to the permission request rather than straight to
                            // the Bluetooth check, so the whole permission-then-Bluetooth sequence
                            // runs again.
                            WRControlPage.requestBluetoothPermission(callback.runnable.handler.page);
                        }
                    },
                    "退出",
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WRSDK", "用户选择退出");
                            // The text passed here is the reason given to finishWithMessage when
                            // the user gives up.
                            callback.runnable.handler.page.finishWithMessage("蓝牙未启用");
                        }
                    },
                    false, // 不显示图标
                    false  // 不可取消
            );
        }
    }
}
