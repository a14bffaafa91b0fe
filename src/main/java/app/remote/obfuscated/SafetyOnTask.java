/*
 * Action for the cancel button of the safety-off dialog: puts the safety switch back on, sets
 * accelEnabled, and logs a ble_safety event with vehicle id and flag.
 */
package app.remote.obfuscated;

public final class SafetyOnTask implements Runnable {
    @Override
    public final void run() {
        listener.page.safetySwitch.setChecked(true);
        listener.page.accelEnabled = true;
        JsonBuilder json = new JsonBuilder();
        json.values.put("vid", listener.page.vehicleId);
        json.values.put("enable", listener.page.accelEnabled);
        LogUtil.i("ble_safety", json);
    }

    public SafetyOnTask(SafetySwitchListener listener) {
        this.listener = listener;
    }

    public final SafetySwitchListener listener;
}
