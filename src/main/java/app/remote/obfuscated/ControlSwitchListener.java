/*
 * Maps the switch to steering mode on page.controlPadManager and saves the choice with
 * WRControlPage.saveModePreference. Changes are ignored while page.suppressSwitchEvents is true.
 */
package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;
import auto.whiterhino.wrsdk.widgets.CustomSwitch;

/**
 * 控制切换变化监听器
 * 负责处理控制切换变化事件
 */
public final class ControlSwitchListener implements CustomSwitch.OnCheckedChangeListener {
    public final WRControlPage page;

    public ControlSwitchListener(WRControlPage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        if (page.suppressSwitchEvents) {
            return;
        }

        // With no controlPadManager, the change is neither applied nor saved.
        if (page.controlPadManager != null) {
            page.controlPadManager.setSteeringMode(isChecked);
            WRControlPage.saveModePreference(page);
        }
    }
}
