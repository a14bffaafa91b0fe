/*
 * Reacts to the safety switch. Switching on sets accelEnabled at once. Switching off shows a
 * confirm dialog whose buttons run SafetyOffTask or SafetyOnTask, or a refusal dialog when
 * page.highSpeedEnabled is set.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;
import auto.whiterhino.wrsdk.widgets.CustomSwitch;

public final class SafetySwitchListener implements CustomSwitch.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(boolean isChecked) {
        if (!isChecked) {
            // Turning safety off is refused while the override flag and the page mode are both set
            boolean canDisable = !ControlCodec.supportsSafetyOverride || !page.highSpeedEnabled;
            if (canDisable) {
                DialogHelper.showConfirmDialog(this.page, "安全提示", "确定要关闭安全功能吗？这可能会增加操作风险。", "确定关闭", new SafetyOffTask(this), "取消", new SafetyOnTask(this), true, false);
            } else {
                DialogHelper.showSecurityDialog(this.page, "当前模式下不支持关闭安全功能", new SafetyOnlyTask(this));
            }
        } else {
            this.page.accelEnabled = true;
        }
    }

    public SafetySwitchListener(WRControlPage page) {
        this.page = page;
    }

    public final WRControlPage page;
}
