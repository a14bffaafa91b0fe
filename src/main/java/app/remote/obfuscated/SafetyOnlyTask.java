package app.remote.obfuscated;

/**
 * Confirm action for the safety prompt: enables safety alone, leaving high speed untouched, and
 * logs the new state.
 */
public final class SafetyOnlyTask implements Runnable {
    public final SafetySwitchListener listener;

    @Override
    public final void run() {
        this.listener.page.safetySwitch.setChecked(true);
        this.listener.page.safetyEnabled = true;
        JsonBuilder jsonBuilder = new JsonBuilder();
        Integer num = this.listener.page.vehicleId;
        jsonBuilder.values.put("vid", num);
        Boolean bool = this.listener.page.safetyEnabled;
        jsonBuilder.values.put("enable", bool);
        LogUtil.logJson("ble_safety", jsonBuilder);
    }

    public SafetyOnlyTask(SafetySwitchListener listener) {
        this.listener = listener;
    }
}
