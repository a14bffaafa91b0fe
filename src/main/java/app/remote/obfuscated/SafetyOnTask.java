package app.remote.obfuscated;

public final class SafetyOnTask implements Runnable {
    @Override
    public final void run() {
        // Runs when the user cancels turning safety off, so the switch is set back on.
        org.org.safetySwitch.setChecked(true);
        org.org.accelEnabled = true;
        JsonBuilder json = new JsonBuilder();
        json.values.put("vid", org.org.vehicleId);
        json.values.put("enable", org.org.accelEnabled);
        LogUtil.i("ble_safety", json);
    }

    public SafetyOnTask(SafetySwitchListener owner) {
        this.org = owner;
    }

    public final SafetySwitchListener org;
}
