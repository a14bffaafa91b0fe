/*
 * Forwards BLE scan results to the BleClient's raw data listener as device, RSSI and raw
 * advertisement bytes, whether the results arrive one at a time or in batches. When a scan fails,
 * the error code is logged and the client's scan is stopped.
 */
package app.remote.obfuscated;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

/**
 * 扫描回调
 */
public final class BleScanCallback extends ScanCallback {
    public final BleClient manager;

    public BleScanCallback(BleClient manager) {
        this.manager = manager;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List<ScanResult> list) {
        super.onBatchScanResults(list);
        // The listener is checked for each result, and when it is null the results are dropped
        // without notice.
        for (ScanResult scanResult : list) {
            if (this.manager.rawDataListener != null) {
                // The byte array is null when a result has no scan record, so the listener must
                // handle null data.
                this.manager.rawDataListener.onDataReceived(
                        scanResult.getDevice(),
                        scanResult.getRssi(),
                        scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null);
            }
        }
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.e("WRSDK_BluetoothManager", "Bluetooth scan failed with error code: " + errorCode);
        this.manager.stopScan();
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        super.onScanResult(callbackType, scanResult);
        if (this.manager.rawDataListener != null) {
            this.manager.rawDataListener.onDataReceived(
                    scanResult.getDevice(),
                    scanResult.getRssi(),
                    scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null);
        }
    }
}
