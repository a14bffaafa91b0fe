/*
 * On click, logs the event and opens the control page through WRSdk, passing the detail page as
 * the context together with its vin.
 */
package app.remote.obfuscated;

import android.util.Log;
import android.view.View;

import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

/**
 * 处理蓝牙遥控按钮点击事件
 */
public final class RemoteControlClickListener implements View.OnClickListener {

    public final WRDetailPage page;

    public RemoteControlClickListener(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        Log.d("WRDetailPage", "蓝牙遥控按钮被点击");
        Log.d("WRDetailPage", "点击蓝牙遥控");
        // vin is read at click time, so the page's current value is used.
        WRSdk.openControlPage(page, page.vin);
    }
}
