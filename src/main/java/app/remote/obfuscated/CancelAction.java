/*
 * Handles the exit choice of the reconnect dialog by logging the click and finishing the control
 * page it was built with.
 */
package app.remote.obfuscated;

import android.util.Log;

import auto.whiterhino.wrsdk.WRControlPage;

public final class CancelAction implements Runnable {
    public final WRControlPage page;

    public CancelAction(WRControlPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        Log.d("RetryDialog", "Cancel button clicked.");
        page.finish();
    }
}
