/*
 * Gives up on a GATT connection attempt that is still pending when the task runs. If the client
 * still records the device's address as CONNECTING, the task disconnects the device and reports it
 * to the device listener.
 */
package app.remote.obfuscated;

import android.bluetooth.BluetoothDevice;

/**
 * 连接超时任务
 */
public final class ConnectTimeoutTask implements Runnable {
    public final BleClient manager;
    public final BluetoothDevice device;

    public ConnectTimeoutTask(BleClient manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void run() {
        BleClient.GattConnectionState state = manager.connectionStates.get(device.getAddress());
        // Any other state, including no entry for the address, leaves the connection untouched.
        if (state == BleClient.GattConnectionState.CONNECTING) {
            manager.disconnect(device);
            if (manager.deviceListener != null) {
                manager.deviceListener.onDeviceEvent(device);
            }
        }
    }
}
