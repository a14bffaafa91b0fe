/*
 * Reloads the page's vehicle info and then reposts itself on the page's handler after 5000 ms, so
 * it repeats until it is removed from that handler.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRDetailPage;

/**
 * 定时5秒刷新
 */
public final class PeriodicRefresher implements Runnable {
    public final WRDetailPage page;

    public PeriodicRefresher(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        WRDetailPage.loadInfo(page);
        page.handler.postDelayed(this, 5000);
    }
}
