package app.remote.obfuscated;

/**
 * Confirm action for the safety prompt: enables safety alone, leaving high speed untouched, and
 * logs the new state.
 */
public final class SafetyOnlyTask implements Runnable {
    public final SafetySwitchListener listener;

    @Override
    public final void run() {
        this.listener.org.safetySwitch.setChecked(true);
        this.listener.org.accelEnabled = true;
        JsonBuilder jsonBuilder = new JsonBuilder();
        Integer num = this.listener.org.vehicleId;
        jsonBuilder.values.put("vid", num);
        Boolean bool = this.listener.org.accelEnabled;
        jsonBuilder.values.put("enable", bool);
        LogUtil.i("ble_safety", jsonBuilder);
    }

    public SafetyOnlyTask(SafetySwitchListener listener) {
        this.listener = listener;
    }
}
