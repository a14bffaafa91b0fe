/*
 * Handles taps on the power button of WRDetailPage. A tap is refused with a toast when the device
 * is offline ("device offline, use the physical button") or when page.busy is set. Otherwise
 * page.vehicleStatus chooses the action: Startup asks to shut down through VehicleCloseTask, and
 * every other status asks to start through VehicleOpenTask. DialogHelper shows the confirmation,
 * and the task runs only when the user confirms, with a null action on cancel.
 */
package app.remote.obfuscated;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import auto.whiterhino.wrsdk.WRDetailPage;

/**
 * 电源开关按钮点击监听器
 * 负责根据车辆状态调度开机或关机操作
 */
public final class PowerButtonListener implements View.OnClickListener {
    public final WRDetailPage page;

    public PowerButtonListener(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        Log.d("WRDetailPage", "电源开关按钮被点击");

        // 检查设备是否在线
        if (!page.online) {
            Toast.makeText(page, "设备离线，请使用物理按钮开关机", Toast.LENGTH_LONG).show();
            return;
        }

        // 如果有车辆操作正在执行，不允许点击
        if (page.busy) {
            Toast.makeText(page, "正在执行车辆操作，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }

        // 根据当前车辆状态进行开机或关机操作
        switch (page.vehicleStatus) {
            // The vehicle is running, so the only action offered is shutdown.
            case Startup:
                // 当前车辆已开机，执行关机操作
                Log.d("WRDetailPage", "当前车辆已开机，执行关机操作");
                // 检查是否有其他操作正在进行
                if (page.busy) {
                    Toast.makeText(page, "正在执行车辆操作，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The task is built now but runs only if the user confirms; cancel passes null, so
                // dismissing does nothing.
                DialogHelper.showConfirmDialog(
                        page,
                        "确认操作",
                        "确定要关机车辆吗？",
                        "确认",
                        new VehicleCloseTask(page),
                        "取消",
                        null,
                        false,
                        true);
                break;

            case Shutdown:
                // 当前车辆已关机，执行开机操作
                Log.d("WRDetailPage", "当前车辆已关机，执行开机操作");
                // 检查是否有其他操作正在进行
                if (page.busy) {
                    Toast.makeText(page, "正在执行车辆操作，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }

                DialogHelper.showConfirmDialog(
                        page,
                        "确认操作",
                        "确定要开机车辆吗？",
                        "确认",
                        new VehicleOpenTask(page),
                        "取消",
                        null,
                        false,
                        true);
                break;

            // Any status other than Startup and Shutdown, including StartupInProgress, lands here
            // and offers power-on.
            default:
                Log.d("WRDetailPage", "车辆状态未知，默认执行开机操作");
                // 检查是否有其他操作正在进行
                if (page.busy) {
                    Toast.makeText(page, "正在执行车辆操作，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }

                DialogHelper.showConfirmDialog(
                        page,
                        "确认操作",
                        "确定要开机车辆吗？",
                        "确认",
                        new VehicleOpenTask(page),
                        "取消",
                        null,
                        false,
                        true);
                break;
        }
    }
}
