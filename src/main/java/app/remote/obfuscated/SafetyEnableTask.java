/*
 * A Runnable that AccelSwitchListener hands to the security dialog. It checks the page's safety
 * switch and sets both accelEnabled and highSpeedEnabled. It then logs a "ble_safety" event
 * followed by a "ble_accel" event, each with the vehicle id and its flag.
 */
package app.remote.obfuscated;

public final class SafetyEnableTask implements Runnable {
    public final AccelSwitchListener listener;

    @Override
    public final void run() {
        this.listener.page.safetySwitch.setChecked(true);
        this.listener.page.accelEnabled = true;
        this.listener.page.highSpeedEnabled = true;
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.values.put("vid", this.listener.page.vehicleId);
        jsonBuilder.values.put("enable", this.listener.page.accelEnabled);
        LogUtil.i("ble_safety", jsonBuilder);
        JsonBuilder jsonBuilder2 = new JsonBuilder();
        jsonBuilder2.values.put("vid", this.listener.page.vehicleId);
        jsonBuilder2.values.put("enable", this.listener.page.highSpeedEnabled);
        LogUtil.i("ble_accel", jsonBuilder2);
    }

    public SafetyEnableTask(AccelSwitchListener listener) {
        this.listener = listener;
    }
}
