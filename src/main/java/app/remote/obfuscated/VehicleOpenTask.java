/*
 * Sends the power-on command for page.vin. It builds a JSON body with the vin, a fixed operatorId
 * and permission "W", then marks the page busy with status StartupInProgress and refreshes its
 * buttons. NetworkUtil.sendRequest then sends the body, and OpenCommandCallback handles the reply.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.VehicleStatus;
import auto.whiterhino.wrsdk.WRDetailPage;
import auto.whiterhino.wrsdk.WRSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆开机任务
 * 执行车辆开机操作
 */
public final class VehicleOpenTask implements Runnable {
    public final WRDetailPage page;

    public VehicleOpenTask(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Endpoint is the current environment's API host followed by /oper_sdk/vehicle_open.
        String apiUrl = WRSdk.getCurrentEnvironment().getApiHost() + "/oper_sdk/vehicle_open";
        WRSdk.log("i", "vehicleOpen API URL: " + apiUrl);

        // 创建请求体
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("vin", page.vin);
            requestBody.put("operatorId", "operatorId");
            requestBody.put("permission", "W");
        } catch (JSONException e) {
            WRSdk.log("e", "vehicleOpen: JSONException while creating request body: " + e.getMessage());
            e.printStackTrace();
            // Returns before busy or vehicleStatus change, so a body that cannot be built leaves
            // the page as it was.
            return;
        }

        // 设置初始状态为开机中
        page.busy = true;
        // OpenCommandCallback later clears busy but never resets this status, so StartupInProgress
        // stays until the vehicle info is next loaded.
        page.vehicleStatus = VehicleStatus.StartupInProgress;
        page.updatePowerButtonText();
        page.updateButtonStates();

        // 发送请求
        NetworkUtil.sendRequest(
                page,
                apiUrl,
                requestBody,
                new OpenCommandCallback(page),
                true,
                "正在发送开机指令");
    }
}
