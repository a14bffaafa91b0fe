/*
 * Wraps a WRControlPage as a ControlPad.PadListener, so pad input can write the page's fields.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;

/**
 * 用于在 PadListener 和 WRControlPage 之间建立一个媒介
 */
public final class PageWrapper implements ControlPad.PadListener {
    public final WRControlPage page;

    public PageWrapper(WRControlPage page) {
        this.page = page;
    }
}
