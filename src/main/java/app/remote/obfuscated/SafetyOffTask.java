package app.remote.obfuscated;

public final class SafetyOffTask implements Runnable {
    @Override
    public final void run() {
        // Disables acceleration after the user confirms turning safety off, then logs the new
        // value.
        org.org.accelEnabled = false;
        JsonBuilder json = new JsonBuilder();
        json.values.put("vid", org.org.vehicleId);
        json.values.put("enable", org.org.accelEnabled);
        LogUtil.i("ble_safety", json);
    }

    public SafetyOffTask(SafetySwitchListener owner) {
        this.org = owner;
    }

    public final SafetySwitchListener org;
}
