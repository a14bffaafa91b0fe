/*
 * Receives the permission check result and moves its handling onto the page's UI thread.
 */
package app.remote.obfuscated;

import android.util.Log;

import auto.whiterhino.wrsdk.WRControlPage;

/**
 * 权限请求结果处理类
 */
public final class PermissionResultHandler implements BleController.PermissionCallback {

    public final WRControlPage page;

    public PermissionResultHandler(WRControlPage page) {
        this.page = page;
    }

    /**
     * runOnUiThread runs the runnable at once when called on the UI thread, and otherwise posts it
     * there.
     */
    public void onPermissionResult(boolean granted) {
        Log.d("WRSDK", "权限检查结果: " + (granted ? "已授予" : "已拒绝"));
        // 确保在主线程中执行
        page.runOnUiThread(new PermissionResultRunnable(this, granted));
    }
}
