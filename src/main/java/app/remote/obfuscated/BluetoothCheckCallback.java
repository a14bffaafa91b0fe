/*
 * Holds the permission-result runnable so later Bluetooth handling can reach the page through it.
 */
package app.remote.obfuscated;

/**
 * 蓝牙启用结果回调类
 */
public final class BluetoothCheckCallback implements BleController.BluetoothEnableListener {
    
    public final PermissionResultRunnable runnable;
    
    public BluetoothCheckCallback(PermissionResultRunnable runnable) {
        this.runnable = runnable;
    }
    
}
