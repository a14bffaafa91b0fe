/*
 * Asks the server to power off the vehicle shown on a WRDetailPage. It posts the page's vin, a
 * fixed operatorId string and permission W to the current environment's vehicle_close endpoint.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.VehicleStatus;
import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆关机处理器
 * 处理关机请求，向服务器发送关机命令
 */
public final class VehicleCloseTask implements Runnable {

    public final WRDetailPage page;

    public VehicleCloseTask(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        String url = WRSdk.getCurrentEnvironment().getApiHost() + "/oper_sdk/vehicle_close";
        WRSdk.log("i", "vehicleClose API URL: " + url);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("vin", page.vin);
            requestBody.put("operatorId", "operatorId");
            requestBody.put("permission", "W");
        } catch (JSONException e) {
            WRSdk.log("e", "vehicleClose: JSONException while creating request body: " + e.getMessage());
            e.printStackTrace();
            // Returns before touching the page, so a failure while building the body leaves busy
            // and the status unchanged.
            return;
        }
        // 标记关机进行中并刷新界面
        page.busy = true;
        page.vehicleStatus = VehicleStatus.ShutdownInProgress;
        page.updatePowerButtonText();
        page.updateButtonStates();
        NetworkUtil.sendRequest(page, url, requestBody, new VehicleCloseCallback(page), true, "正在发送关机指令");
    }
}
