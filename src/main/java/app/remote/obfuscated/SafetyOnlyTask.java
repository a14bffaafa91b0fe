/*
 * A Runnable built from a SafetySwitchListener. It checks the page's safety switch, sets
 * accelEnabled and logs a "ble_safety" event with the vehicle id, leaving highSpeedEnabled
 * untouched.
 */
package app.remote.obfuscated;

public final class SafetyOnlyTask implements Runnable {
    public final SafetySwitchListener listener;

    @Override
    public final void run() {
        this.listener.page.safetySwitch.setChecked(true);
        this.listener.page.accelEnabled = true;
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.values.put("vid", this.listener.page.vehicleId);
        jsonBuilder.values.put("enable", this.listener.page.accelEnabled);
        LogUtil.i("ble_safety", jsonBuilder);
    }

    public SafetyOnlyTask(SafetySwitchListener listener) {
        this.listener = listener;
    }
}
