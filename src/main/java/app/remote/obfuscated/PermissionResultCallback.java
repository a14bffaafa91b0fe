/*
 * Receives the result of a multiple-permission request and reports the outcome on the UI thread
 * through the shared BleController.permissionCallback. A null or empty map counts as failure. If
 * any entry was denied, it scans BleController.requiredPermissions() for one that is still missing
 * and shows no rationale. When one is found, it posts a SettingsDialogTask to show a settings
 * dialog; otherwise it reports failure. Success is reported only when every entry is true.
 */
package app.remote.obfuscated;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

public final class PermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final FragmentActivity activity;

    public PermissionResultCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        // Cleared on every path before any callback is posted; SettingsDialogTask sets it again
        // while its dialog is shown.
        BleController.permissionRequested = false;
        if (result == null || result.isEmpty()) {
            Log.e("WRSDK_", "Permission result callback with null or empty permissions map");
            if (BleController.permissionCallback != null) {
                this.activity.runOnUiThread(() -> ((PermissionResultHandler) BleController.permissionCallback).onPermissionResult(false));
                return;
            }
            return;
        }
        boolean allPermissionsGranted = true;
        // The loop does not stop at the first denial, so each permission's state is logged.
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            String permissionName = entry.getKey();
            boolean granted = entry.getValue().booleanValue();
            Log.d("WRSDK_", "Permission " + permissionName + " is " + (granted ? "granted" : "denied"));
            if (!granted) {
                allPermissionsGranted = false;
            }
        }
        if (!allPermissionsGranted) {
            // A permission that is still missing and shows no rationale has been denied permanently
            boolean permanentlyDenied = false;
            for (String permission : BleController.requiredPermissions()) {
                // No rationale plus not granted means the system will no longer prompt.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission) && ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permanentlyDenied = true;
                    break;
                }
            }
            if (permanentlyDenied) {
                Log.d("WRSDK_", "有权限被永久拒绝，显示设置对话框");
                // Read once and passed to SettingsDialogTask, which reports false if the user
                // cancels or the dialog fails to show.
                BleController.PermissionCallback callback = BleController.permissionCallback;
                // In this case only an error is logged and no result reaches the callback.
                if (activity == null || activity.isFinishing()) {
                    Log.e("WRSDK_", "showSettingsDialog: Activity is null or finishing");
                } else {
                    Log.d("WRSDK_", "showSettingsDialog: 显示设置对话框");
                    try {
                        activity.runOnUiThread(new SettingsDialogTask(activity, callback));
                        return;
                    } catch (Exception e) {
                        Log.e("WRSDK_", "showSettingsDialog: 提交UI操作时发生异常", e);
                        // Posting failed, so failure is reported directly on the current thread
                        // rather than through runOnUiThread.
                        BleController.permissionRequested = false;
                        if (callback != null) {
                            ((PermissionResultHandler) callback).onPermissionResult(false);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            Log.d("WRSDK_", "权限被临时拒绝，返回失败结果");
            if (BleController.permissionCallback != null) {
                this.activity.runOnUiThread(() -> ((PermissionResultHandler) BleController.permissionCallback).onPermissionResult(false));
                return;
            }
            return;
        }
        Log.d("WRSDK_", "所有权限都已授予，返回成功结果");
        // With no callback registered, the outcome is only logged.
        if (BleController.permissionCallback != null) {
            this.activity.runOnUiThread(() -> ((PermissionResultHandler) BleController.permissionCallback).onPermissionResult(true));
        }
    }
}
