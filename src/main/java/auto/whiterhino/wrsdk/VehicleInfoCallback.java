/*
 * Applies a vehicle detail response to an open WRDetailPage. A response counts only when its code
 * is 0 and it carries a data object; that object is turned back into JSON text and read by the
 * page's Gson into a VehicleDetailModel. The title, the cabinet lock label and the power status
 * label are then set, each only when the page has that view. Rejected responses and errors only
 * return or log, leaving the page as it was.
 */
package auto.whiterhino.wrsdk;

import app.remote.obfuscated.NetworkUtil;

import android.graphics.Color;

import auto.whiterhino.wrsdk.models.VehicleDetailModel;

import org.json.JSONObject;

public final class VehicleInfoCallback implements NetworkUtil.JsonCallback {
    /**
     * Supplies the Gson instance and the views, and receives vehicleStatus and online.
     */
    public final WRDetailPage page;

    public VehicleInfoCallback(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Validate API response status code
        int statusCode = response.optInt("code", -1);
        // A missing code reads as -1, so such a response is dropped like any non-zero code, with
        // no log line.
        if (statusCode != 0) {
            return;
        }
        // Extract vehicle data node
        JSONObject dataObj = response.optJSONObject("data");
        if (dataObj == null) {
            return;
        }
        VehicleDetailModel detailModel;
        // Gson takes a string, so the org.json object is serialized again; a parse failure logs
        // and returns before any view changes.
        try {
            // Use Gson to deserialize API data into object
            detailModel = page.gson.fromJson(dataObj.toString(), VehicleDetailModel.class);
        } catch (Exception e) {
            WRSdk.log("e", "处理响应数据异常: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // Bind vehicle info from API response to UI
        if (page.titleText != null) {
            // Update Title
            if (detailModel.getName() != null && !detailModel.getName().isEmpty()) {
                // A null or empty name keeps whatever title the page already shows.
                page.titleText.setText(detailModel.getName());
            }
        }
        // Vehicle cabinet status
        if (page.cabinetStatus != null) {
            // Locked uses the same color as the started state below, and unlocked the same as shut
            // down.
            String cabinetStatus = detailModel.isCabinetLocked() ? "车门已锁定" : "车门未锁定";
            int color = detailModel.isCabinetLocked() ? Color.parseColor("#FF4CAF50") : Color.parseColor("#FFF44336");
            page.cabinetStatus.setText(cabinetStatus);
            page.cabinetStatus.setTextColor(color);
        }
        // Vehicle power status
        if (page.vehiclePowerStatus != null) {
            // Set vehicle status based on electricStatus value and online status
            page.vehicleStatus = detailModel.getOpenStatus();
            // The open status and online flag are stored on the page only when the power view
            // exists, and before updatePowerButtonText and updateButtonStates run at the end of
            // this block.
            page.online = detailModel.isDeviceOnline();

            WRSdk.log("i", "设备在线状态: " + page.online + " (electricStatus: " + detailModel.getElectricStatus() + ")");
            String statusText;
            int statusColor;

            // Both in-progress states share one color; any other constant falls to the default and
            // shows in gray.
            switch (page.vehicleStatus) {
                case Startup: // Startup
                    statusText = "车辆已启动";
                    statusColor = Color.parseColor("#FF4CAF50");
                    break;
                case Shutdown: // Shutdown
                    statusText = "车辆已关机";
                    statusColor = Color.parseColor("#FFF44336");
                    break;
                case StartupInProgress: // Startup In Progress
                    statusText = "车辆启动中...";
                    statusColor = Color.parseColor("#FFFF9800");
                    break;
                case ShutdownInProgress: // Shutdown In Progress
                    statusText = "车辆关闭中...";
                    statusColor = Color.parseColor("#FFFF9800");
                    break;
                default: // Unknown status
                    statusText = "车辆状态未知";
                    statusColor = Color.GRAY;
                    break;
            }
            page.vehiclePowerStatus.setText(statusText);
            page.vehiclePowerStatus.setTextColor(statusColor);
            page.updatePowerButtonText();
            page.updateButtonStates();
        }
    }

    @Override
    public void onError(String msg) {
        // Only logs; the views keep their earlier values.
        WRSdk.log("e", "loadInfo error: " + msg);
    }
}
