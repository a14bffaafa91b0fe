/*
 * Reacts to the acceleration switch on a control page. Turning it on sets the page's
 * highSpeedEnabled flag and logs a "ble_accel" event with the vehicle id and the flag. When safety
 * override is supported and accelEnabled is off, it instead shows a security dialog and hands it a
 * SafetyEnableTask. Turning the switch off clears the flag and logs the same event.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;
import auto.whiterhino.wrsdk.widgets.CustomSwitch;

public final class AccelSwitchListener implements CustomSwitch.OnCheckedChangeListener {
    public final WRControlPage page;

    @Override
    public final void onCheckedChanged(boolean isChecked) {
        if (isChecked) {
            // On this path neither flag changes here, so high speed stays off unless the dialog
            // runs the task.
            if (ControlCodec.supportsSafetyOverride && !this.page.accelEnabled) {
                DialogHelper.showSecurityDialog(this.page, "当前安全保护已关闭!加速模式下需要启用安全功能, 确定后将会帮您自动打开", new SafetyEnableTask(this));
                return;
            }
            this.page.highSpeedEnabled = true;
            JsonBuilder jsonBuilder = new JsonBuilder();
            jsonBuilder.values.put("vid", this.page.vehicleId);
            jsonBuilder.values.put("enable", this.page.highSpeedEnabled);
            LogUtil.i("ble_accel", jsonBuilder);
            return;
        }
        this.page.highSpeedEnabled = false;
        JsonBuilder jsonBuilder2 = new JsonBuilder();
        jsonBuilder2.values.put("vid", this.page.vehicleId);
        jsonBuilder2.values.put("enable", this.page.highSpeedEnabled);
        LogUtil.i("ble_accel", jsonBuilder2);
    }

    public AccelSwitchListener(WRControlPage page) {
        this.page = page;
    }
}
