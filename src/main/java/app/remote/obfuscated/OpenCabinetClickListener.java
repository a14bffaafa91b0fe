/*
 * On click, logs the event and asks WRSdk to open the cabinet of the page's vehicle, passing a
 * StatusQueryTask bound to the same page, which reloads its status once the cabinet is open.
 */
package app.remote.obfuscated;

import android.util.Log;
import android.view.View;

import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

/**
 * 处理打开车门按钮点击事件
 */
public final class OpenCabinetClickListener implements View.OnClickListener {

    public final WRDetailPage page;

    public OpenCabinetClickListener(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        Log.d("WRDetailPage", "打开车门按钮被点击");
        Log.d("WRDetailPage", "点击打开车门");
        // Each click creates a new callback tied to this page.
        WRSdk.openCabinetWithCallBack(page, page.vin, new StatusQueryTask(page));
    }
}
