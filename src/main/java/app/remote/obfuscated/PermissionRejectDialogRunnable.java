/*
 * Shows the dialog offered after a permission is refused. Its retry button starts the permission
 * request again behind a wait message, and its exit button closes the page. The dialog cannot be
 * cancelled. If showing it throws, the error is logged and a short toast is shown instead.
 */
package app.remote.obfuscated;

import android.util.Log;
import android.widget.Toast;

import auto.whiterhino.wrsdk.WRControlPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

/**
 * 权限拒绝对话框Runnable
 */
public final class PermissionRejectDialogRunnable implements Runnable {
    public final WRControlPage page;
    
    public PermissionRejectDialogRunnable(WRControlPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        // DialogHelper returns without showing anything for a finishing page, so this catch covers
        // only exceptions actually thrown while the dialog is built or shown.
        try {
            DialogHelper.showConfirmDialog(
                    page,
                    "权限请求",
                    "蓝牙功能需要相关权限才能正常工作。请允许权限以继续操作。",
                    "重试",
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WRSDK", "用户选择重试权限请求");
                            WaitDialog.show("正在检查权限");
                            // Retry starts the full permission request again; the wait message
                            // shown just before stays up until the next result handler dismisses
                            // it.
                            WRControlPage.requestBluetoothPermission(page);
                        }
                    },
                    "退出",
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("WRSDK", "用户选择退出");
                            page.finishWithMessage("权限被拒绝");
                        }
                    },
                    false, // 不显示图标
                    false  // 不可取消
            );
        } catch (Exception e) {
            Log.e("WRSDK", "显示对话框时发生异常: " + e.getMessage());
            e.printStackTrace();
            // 如果对话框显示失败，使用Toast提示用户
            Toast.makeText(page, "权限被拒绝，无法正常使用蓝牙功能", Toast.LENGTH_SHORT).show();
        }
    }
}
