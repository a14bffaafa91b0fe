/*
 * Handles the reconnect choice of the disconnect dialog by restarting BLE device initialization
 * with the page's vehicle id and Bluetooth device name.
 */
package app.remote.obfuscated;

import android.util.Log;

import auto.whiterhino.wrsdk.WRControlPage;

public final class RetryAction implements Runnable {
    public final WRControlPage page;

    public RetryAction(WRControlPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        Log.d("RetryDialog", "Retry button clicked. Initializing Bluetooth...");
        BleController.initSlaverDevice(page.vehicleId, page.bleDeviceName);
    }
}
