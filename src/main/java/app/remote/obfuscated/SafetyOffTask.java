/*
 * Action for the confirming button of the safety-off dialog: clears the page's accelEnabled flag
 * and logs a ble_safety event with vehicle id and flag.
 */
package app.remote.obfuscated;

public final class SafetyOffTask implements Runnable {
    @Override
    public final void run() {
        listener.page.accelEnabled = false;
        JsonBuilder json = new JsonBuilder();
        json.values.put("vid", listener.page.vehicleId);
        json.values.put("enable", listener.page.accelEnabled);
        LogUtil.i("ble_safety", json);
    }

    public SafetyOffTask(SafetySwitchListener listener) {
        this.listener = listener;
    }

    public final SafetySwitchListener listener;
}
