/*
 * Continues after the permission check. When access is granted, it shows a wait message and asks
 * BleController to enable Bluetooth, passing a BluetoothCheckCallback that links back to this
 * object. When access is refused, it closes the wait message and shows the refusal dialog, with a
 * toast as fallback if that throws.
 */
package app.remote.obfuscated;

import android.util.Log;
import android.widget.Toast;

import auto.whiterhino.wrsdk.WRControlPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

/**
 * 权限结果处理Runnable
 */
public final class PermissionResultRunnable implements Runnable {
    public final PermissionResultHandler handler;
    public final boolean granted;
    
    public PermissionResultRunnable(PermissionResultHandler handler, boolean granted) {
        this.handler = handler;
        this.granted = granted;
    }
    
    @Override
    public void run() {
        if (granted) {
            Log.d("WRSDK", "权限已授予，检查蓝牙是否已启用");
            WaitDialog.dismiss();  WaitDialog.show("正在检查蓝牙状态");
            // 权限授予，检查蓝牙是否已启用
            BluetoothCheckCallback bluetoothCallback = new BluetoothCheckCallback(this);
            BleController.tryEnableBluetooth(bluetoothCallback, handler.page);
        } else {
            // 权限被拒绝，显示对话框
            Log.d("WRSDK", "权限被拒绝，显示对话框");
            WaitDialog.dismiss();
            WRControlPage page = handler.page;
            Log.d("WRSDK", "显示权限被拒绝对话框");
            try {
                // PermissionResultHandler already posts this runnable with runOnUiThread, so here
                // the call runs the dialog runnable immediately rather than queueing it.
                page.runOnUiThread(new PermissionRejectDialogRunnable(page));
            } catch (Exception e) {
                Log.e("WRSDK", "显示权限被拒绝对话框时发生异常: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(page, "权限被拒绝，无法正常使用蓝牙功能", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
