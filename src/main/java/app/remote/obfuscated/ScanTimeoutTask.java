/*
 * Ends a BLE scan when its time runs out: if the client is still scanning, it stops the scan and
 * then tells the callback, if one is set, that scanning is done.
 */
package app.remote.obfuscated;

/**
 * 扫描超时任务
 */
public final class ScanTimeoutTask implements Runnable {
    public final BleClient manager;

    public ScanTimeoutTask(BleClient manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // If the scan was stopped earlier, this task does nothing, so no onDone comes from it.
        if (manager.scanning) {
            manager.stopScan();
            if (manager.callback != null) {
                manager.callback.onDone();
            }
        }
    }
}
