/*
 * Handles the server reply to a vehicle power-off request made from a WRDetailPage. On either
 * outcome it clears the page's in-flight flag and refreshes its buttons, then shows a toast with
 * the result. On success it also schedules a vehicle info reload on the page's handler three
 * seconds later.
 */
package app.remote.obfuscated;

import android.widget.Toast;

import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

import org.json.JSONObject;

/* 
* 车辆关机回调
*/
public final class VehicleCloseCallback implements NetworkUtil.JsonCallback {
    public final WRDetailPage page;

    public VehicleCloseCallback(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // Cleared first on both paths, so the buttons are usable again even after a failed
        // request.
        page.busy = false;
        page.updateButtonStates();

        // A reply without a code defaults to -1 and therefore counts as a failure.
        int code = json.optInt("code", -1);
        String msg = json.optString("msg", "");

        if (code == 0) {
            Toast.makeText(page, "关机指令发送成功", Toast.LENGTH_SHORT).show();
            // 延迟刷新
            page.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    WRDetailPage.loadInfo(page);
                }
            }, 3000);
        } else {
            Toast.makeText(page, "关机失败: " + msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onError(String error) {
        page.busy = false;
        page.updateButtonStates();
        WRSdk.log("e", "vehicleClose error: " + error);
        Toast.makeText(page, "关机请求失败: " + error, Toast.LENGTH_SHORT).show();
    }
}
