/*
 * Carries the control page to BleStateRunnable, which reads it on each controller state change.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;

public final class PageCallback implements BleController.StateListener {
    public final WRControlPage page;

    public PageCallback(WRControlPage page) {
        this.page = page;
    }
}
