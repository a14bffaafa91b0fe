/*
 * Shows a dialog asking the user to grant the Bluetooth permissions in the app's settings.
 * BleController.permissionRequested is set while the dialog waits for a choice. Choosing settings
 * clears the flag and opens this app's details screen. Cancelling clears the flag and reports
 * false to the callback, and a failure to show the dialog takes that same path.
 */
package app.remote.obfuscated;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public final class SettingsDialogTask implements Runnable {
    public final FragmentActivity activity;

    public final BleController.PermissionCallback callback;

    public SettingsDialogTask(FragmentActivity activity, BleController.PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Set before the dialog appears; both buttons and the catch clear it again.
            BleController.permissionRequested = true;
            DialogHelper.showConfirmDialog(this.activity, "权限请求", "蓝牙功能需要相关权限才能正常工作。请前往设置开启所需权限。", "前往设置", new Runnable() {
                @Override
                public final void run() {
                    Log.d("WRSDK_", "showSettingsDialog: 用户点击前往设置");
                    BleController.permissionRequested = false;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI points the settings screen at this app's own entry, taken
                    // from the activity.
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    // No result is sent to the callback on this path.
                    activity.startActivity(intent);
                }
            }, "取消", new Runnable() {
                @Override
                public final void run() {
                    Log.d("WRSDK_", "showSettingsDialog: 用户点击取消");
                    BleController.permissionRequested = false;
                    BleController.PermissionCallback permissionCallback = SettingsDialogTask.this.callback;
                    if (permissionCallback != null) {
                        ((PermissionResultHandler) permissionCallback).onPermissionResult(false);
                    }
                }
            }, false, false);
            Log.d("WRSDK_", "showSettingsDialog: 对话框显示成功");
        } catch (Exception e) {
            // A failure to show the dialog ends like a cancel: the flag is cleared and false is
            // reported if a callback exists.
            Log.e("WRSDK_", "showSettingsDialog: 显示对话框时发生异常", e);
            BleController.permissionRequested = false;
            BleController.PermissionCallback permissionCallback = this.callback;
            if (permissionCallback != null) {
                ((PermissionResultHandler) permissionCallback).onPermissionResult(false);
            }
        }
    }
}
