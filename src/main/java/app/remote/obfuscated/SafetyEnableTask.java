package app.remote.obfuscated;

import auto.whiterhino.wrsdk.WRControlPage;

/**
 * Confirm action for the accel-mode prompt: turns safety on and then high speed, so accel is never
 * left enabled without safety.
 */
public final class SafetyEnableTask implements Runnable {
    public final AccelSwitchListener listener;

    @Override
    public final void run() {
        this.listener.page.safetySwitch.setChecked(true);
        WRControlPage wRControlPage = this.listener.page;
        wRControlPage.accelEnabled = true;
        wRControlPage.highSpeedEnabled = true;
        JsonBuilder jsonBuilder = new JsonBuilder();
        Integer num = this.listener.page.vehicleId;
        jsonBuilder.values.put("vid", num);
        Boolean bool = this.listener.page.accelEnabled;
        jsonBuilder.values.put("enable", bool);
        // Safety is logged before accel, mirroring the order the flags were set; each event gets
        // its own builder.
        LogUtil.i("ble_safety", jsonBuilder);
        JsonBuilder jsonBuilder2 = new JsonBuilder();
        Integer num2 = this.listener.page.vehicleId;
        jsonBuilder2.values.put("vid", num2);
        Boolean bool2 = this.listener.page.highSpeedEnabled;
        jsonBuilder2.values.put("enable", bool2);
        LogUtil.i("ble_accel", jsonBuilder2);
    }

    public SafetyEnableTask(AccelSwitchListener listener) {
        this.listener = listener;
    }
}
