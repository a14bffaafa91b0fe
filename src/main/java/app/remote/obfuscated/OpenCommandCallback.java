/*
 * Handles the reply to the power-on request sent by VehicleOpenTask. Both paths first clear
 * page.busy and refresh the buttons, so the power button works again. On code 0 a success toast is
 * shown and page.handler calls loadVehicleInfo 3 s later; otherwise the toast carries the server's
 * msg or the error text.
 */
package app.remote.obfuscated;

import android.widget.Toast;

import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

import org.json.JSONObject;

/**
 * 开机指令发送结果回调类
 */
public final class OpenCommandCallback implements NetworkUtil.JsonCallback {
    public final WRDetailPage page;

    public OpenCommandCallback(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // 重置操作执行状态
        page.busy = false;
        page.updateButtonStates();

        // A reply without "code" reads as -1 and counts as failure; for example {"msg":"busy"}
        // shows "power-on failed: busy", while {"code":0} succeeds.
        int code = response.optInt("code", -1);
        String msg = response.optString("msg", "");

        if (code == 0) {
            // 开机指令发送成功，查询车辆信息以更新状态
            Toast.makeText(page, "开机指令发送成功", Toast.LENGTH_SHORT).show();

            // 延迟3秒后执行状态查询
            page.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 查询车辆信息以更新状态
                    WRDetailPage.loadInfo(page);
                }
            }, 3000); // 3秒后执行
        } else {
            // 开机指令发送失败
            Toast.makeText(page, "开机失败: " + msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(String error) {
        // 重置操作执行状态
        page.busy = false;
        // vehicleStatus is left as VehicleOpenTask set it; only busy and the button states are
        // reset here.
        page.updateButtonStates();

        // 请求失败
        WRSdk.log("e", "vehicleOpen error: " + error);
        Toast.makeText(page, "开机请求失败: " + error, Toast.LENGTH_SHORT).show();
    }
}
