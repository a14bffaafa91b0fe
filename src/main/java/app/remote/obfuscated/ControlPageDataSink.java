/*
 * Holds the control page so BleController data listener code can reach it through the page field.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;

public final class ControlPageDataSink implements BleController.DataListener {
    public final WRControlPage page;

    public ControlPageDataSink(WRControlPage page) {
        this.page = page;
    }
}
