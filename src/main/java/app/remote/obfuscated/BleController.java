/*
 * Drives one Bluetooth Low Energy link through these steps: adapter check, permission request,
 * scanning, connecting, service setup, command writes and state decoding. All of its state sits in
 * static fields shared by every caller. The usual order is tryEnableBluetooth and
 * checkAndRequestPermissions, then registerBleCallbacks so the client's events reach this class,
 * then initSlaverDevice to start a scan. Client events flow from onScanResult to connect, from
 * onConnectionStateChanged to retry or reset, from onServicesDiscovered to notifications, reads
 * and a priority request, and from onDataReceived to ControlCodec and the data listener. Results
 * and state reports are posted to the UI thread of a page reached through each listener.
 */
package app.remote.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import auto.whiterhino.wrsdk.WRControlPage;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BleController {
    /**
     * Device matched by name during the scan; sendCommand and the priority requests act only while
     * it is set and connected, and it is cleared when reconnect retries run out.
     */
    public static BluetoothDevice targetDevice;
    public static BleClient bleClient;
    public static boolean autoConnect;
    /**
     * Last state handled by onConnectionStateChanged; it starts null, so the first reported state
     * is always handled.
     */
    public static BleClient.GattConnectionState connectionState;
    public static BleController.DataListener dataListener;
    public static BleController.StateListener stateListener;
    public static BleController.PermissionCallback permissionCallback;
    /**
     * Services from the last discovery; onServicesDiscovered and sendCommand both take the last
     * entry as the data service.
     */
    public static List<BluetoothGattService> gattServices;
    /**
     * Set just before a permission request is launched; cleared when launch throws or when
     * enableBluetoothAndNotify finds the adapter on.
     */
    public static boolean permissionRequested = false;
    public static ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Exact name to match, compared with the trimmed scanned name; replaced by initSlaverDevice.
     */
    public static String slaverDeviceName = "bluetoothDeviceName";
    /**
     * Previous 8-byte packet for duplicate filtering; it starts empty, so an empty incoming packet
     * equals it and is dropped.
     */
    public static byte[] lastReceivedData = new byte[0];
    /**
     * Vehicle id written into command logs; -1 until initSlaverDevice sets it.
     */
    public static int slaverVid = -1;
    /**
     * Reconnect attempts made after lost links; onConnectionStateChanged stops retrying once it
     * reaches 3.
     */
    public static int retryCount = 0;
    /**
     * Cleared once a high priority request succeeds, after which a lost link is not retried.
     */
    public static boolean canRetry = true;

    /**
     * Reports through the callback whether the adapter is on, trying to switch it on first when it
     * is off. If enableAdapter accepts, enableBluetoothAndNotify decides the answer 3 seconds
     * later; if it refuses or throws, failure is reported at once. A null or finishing page
     * reports failure.
     */
    public static void tryEnableBluetooth(BluetoothCheckCallback callback, WRControlPage page) {
        if (page != null && !page.isFinishing()) {
            // getBluetoothState gives 3 for BluetoothAdapter.STATE_ON, so the callback reports
            // success at once without trying to enable.
            if (bleClient != null && bleClient.getBluetoothState() == 3) {
                callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, true));
            } else {
                try {
                    // With bleClient null this call throws and the catch reports failure.
                    if (bleClient.enableAdapter()) {
                        // Check the adapter again once it has had time to switch on
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                            BleController.enableBluetoothAndNotify(callback, page);
                        }, 3000L);
                    } else if (!page.isFinishing()) {
                        callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, false));
                    }
                } catch (Exception e) {
                    Log.e("WRSDK_", "直接启用蓝牙失败: " + e.getMessage());
                    if (!page.isFinishing()) {
                        callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, false));
                    }
                }

            }
        } else {
            Log.e("WRSDK_", "Activity is null or finishing");
            callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, false));
        }
    }

    /**
     * Second look at the adapter after an enable attempt. When it is on, success is reported and
     * permissionRequested is cleared; when it is off, failure is reported only while the activity
     * is alive. The listener must be a BluetoothCheckCallback or the cast throws.
     */
    public static void enableBluetoothAndNotify(BluetoothEnableListener listener, FragmentActivity activity) {
        if (bleClient != null && bleClient.getBluetoothState() == 3) {
            permissionRequested = false;
            if (listener != null) {
                BluetoothCheckCallback callback = (BluetoothCheckCallback)listener;
                callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, true));
            }

        } else {
            // When the adapter is still off, the failure goes to the activity while it is alive.
            if (activity != null && !activity.isFinishing()) {
                if (listener != null) {
                    BluetoothCheckCallback callback = (BluetoothCheckCallback)listener;
                    callback.runnable.handler.page.runOnUiThread(new BluetoothCheckRunnable(callback, false));
                }
            }

        }
    }

    /**
     * Checks each permission from requiredPermissions and, if any is missing, asks for all of them
     * through permissionLauncher; the outcome of a launched request does not come back to this
     * method. The handler is kept in permissionCallback and called here only when all are granted,
     * when no launcher is registered, or when launch throws. A null or finishing activity returns
     * without calling the handler.
     */
    public static void checkAndRequestPermissions(FragmentActivity activity, PermissionResultHandler handler) {
        if (activity != null && !activity.isFinishing()) {
            Log.d("WRSDK_", "checkAndRequestPermissions: 开始检查权限");
            permissionCallback = handler;
            String[] permissions = requiredPermissions();
            int count = permissions.length;

            boolean allGranted = true;
            for (int index = 0; index < count; ++index) {
                String permission = permissions[index];
                // The first missing permission is enough to trigger a request.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                Log.d("WRSDK_", "checkAndRequestPermissions: 已有所有必需权限");
                if (permissionCallback != null) {
                    ((PermissionResultHandler) permissionCallback).onPermissionResult(true);
                }

            } else if (permissionLauncher == null) {
                Log.e("WRSDK_", "Permission launcher not registered. Call registerPermissionLauncher in your Activity's onCreate method.");
                handler.onPermissionResult(false);
            } else {
                Log.d("WRSDK_", "checkAndRequestPermissions: 请求权限");
                try {
                    permissionRequested = true;
                    permissionLauncher.launch(requiredPermissions());
                    Log.d("WRSDK_", "权限请求已发起，等待用户响应");
                } catch (Exception e) {
                    Log.e("WRSDK_", "权限请求时发生异常: " + e.getMessage(), e);
                    permissionRequested = false;
                    handler.onPermissionResult(false);
                }
            }
        } else {
            Log.e("WRSDK_", "Activity is null or finishing");
        }
    }

    /**
     * Android 12 (API 31) and newer use the runtime Bluetooth scan and connect permissions; older
     * releases use the legacy Bluetooth pair plus fine location, which BLE scanning required
     * there.
     */
    public static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        } else {
            return new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION"};
        }
    }

    /**
     * Starts a fresh session for one target: it stores name and vid, turns on auto-connect, resets
     * retries and the duplicate filter, and starts a scan if the adapter is on. bleClient must
     * already be set. The codec reset below runs even when the adapter is off and no scan starts.
     */
    public static void initSlaverDevice(int vid, String deviceName) {
        Log.d("WRSDK_", "initWithSlaverDeviceName: " + deviceName);
        slaverDeviceName = deviceName;
        slaverVid = vid;
        autoConnect = true;
        retryCount = 0;
        canRetry = true;
        Log.d("WRSDK_", "discoverSlaverDevice");
        lastReceivedData = new byte[0];
        if (bleClient.getBluetoothState() != 3) {
            Log.e("WRSDK_", "Bluetooth adapter is not enabled");
        } else {
            bleClient.startScan();
            onStateChanged(ControllerState.SCAN);
        }

        // Back to defaults: no rolling number, no control, safety UNKNOWN (1), mode and delay -1,
        // no pending send times.
        ControlCodec.rollingNum = null;
        ControlCodec.canControl = false;
        ControlCodec.safetyState = 1;
        ControlCodec.driveMode = -1;
        ControlCodec.timestamps.clear();
        ControlCodec.delayMs = -1;
        ControlCodec.lastUpdate = new Date();
    }

    /**
     * Scan callback. A device is the target only when its trimmed name equals slaverDeviceName
     * exactly, e.g. " Car01 " matches "Car01" but "car01" does not; rssi is only logged.
     */
    public static void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (name != null && !name.isEmpty()) {
            Log.d("WRSDK_", "Found device: " + name + ", RSSI: " + rssi);
        }

        if (name != null && name.trim().equals(slaverDeviceName)) {
            Log.i("WRSDK_", "Found target device: " + name + " with address: " + device.getAddress());
            targetDevice = device;
            bleClient.stopScan();
            onStateChanged(ControllerState.CONNECTING);
            if (targetDevice != null) {
                try {
                    bleClient.connect(targetDevice, autoConnect);
                } catch (Exception e) {
                    Log.e("WRSDK_", "Error connecting to device", e);
                    onStateChanged(ControllerState.DISCONNECT);
                }
            }
        }

    }

    /**
     * Acts only when the state differs from connectionState, which is updated last, so the checks
     * inside compare with the previous state. A drop counts as a lost link only after CONNECTED.
     * It is retried after 1 second while canRetry holds and fewer than 3 retries have run;
     * otherwise device, services and decoded codec state are cleared and DISCONNECT is reported.
     * Example: with retryCount 2 a loss raises it to 3 and retries, and the next loss resets.
     */
    public static void onConnectionStateChanged(BluetoothDevice device, BleClient.GattConnectionState state) {
        if (connectionState != state) {
            if (state == BleClient.GattConnectionState.CONNECTED) {
                onStateChanged(ControllerState.CONNECTED);
                Log.d("WRSDK_", "Connected to device: " + device.getAddress());
            }

            if (state == BleClient.GattConnectionState.DISCONNECTED && connectionState == BleClient.GattConnectionState.CONNECTED) {
                Log.d("WRSDK_", "Disconnected from device: " + device.getAddress());
                // Reconnect only while the high priority request has not yet succeeded
                if (canRetry && retryCount < 3) {
                    ++retryCount;
                    Log.d("WRSDK_", "Connection lost before Setting HIGH connection priority, retrying... (" + retryCount + "/3)");
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                        BleController.retryConnect(device);
                    }, 1000L);
                } else {
                    gattServices = null;
                    targetDevice = null;
                    ControlCodec.rollingNum = null;
                    ControlCodec.canControl = false;
                    ControlCodec.safetyState = 1;
                    ControlCodec.driveMode = -1;
                    ControlCodec.timestamps.clear();
                    ControlCodec.delayMs = -1;
                    ControlCodec.lastUpdate = new Date();
                    onStateChanged(ControllerState.DISCONNECT);
                }
            }

            connectionState = state;
        }

    }

    /**
     * Reconnects with the same autoConnect setting; the caller has already raised retryCount, so
     * the guard passes for attempts 1 to 3. A connect exception reports DISCONNECT.
     */
    public static void retryConnect(BluetoothDevice device) {
        if (retryCount <= 3) {
            Log.d("WRSDK_", "Retrying connection attempt " + retryCount);
            targetDevice = device;
            if (targetDevice != null) {
                try {
                    bleClient.connect(targetDevice, autoConnect);
                } catch (Exception e) {
                    Log.e("WRSDK_", "Error connecting to device", e);
                    onStateChanged(ControllerState.DISCONNECT);
                }
            }
        }

    }

    /**
     * Stores the services and sets up the last one as the data service. Each notify characteristic
     * gets notifications enabled, and each readable one is read once through the gatt the client
     * keeps for this address. A null or empty list is stored and nothing else happens.
     */
    public static void onServicesDiscovered(BluetoothDevice device, List<BluetoothGattService> services) {
        gattServices = services;
        if (gattServices != null && !gattServices.isEmpty()) {
            requestHighPriority(device);
            BluetoothGattService service = gattServices.get(gattServices.size() - 1);
            Iterator<BluetoothGattCharacteristic> iterator = service.getCharacteristics().iterator();

            while(iterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = iterator.next();
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    bleClient.enableNotifications(device, service.getUuid(), characteristic.getUuid());
                }

                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    if (device == null) {
                        continue;
                    }
                    // The read goes through the client's own gatt, finding service and
                    // characteristic again by UUID; a missing link skips only that characteristic.
                    BluetoothGatt gatt = bleClient.gattByAddress.get(device.getAddress());
                    if (gatt == null) {
                        continue;
                    }
                    BluetoothGattService gattService = gatt.getService(service.getUuid());
                    if (gattService == null) {
                        continue;
                    }
                    BluetoothGattCharacteristic readable = gattService.getCharacteristic(characteristic.getUuid());
                    // On Android 12 and newer a read needs BLUETOOTH_CONNECT at run time, so
                    // without it the read is skipped.
                    if (readable == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ActivityCompat.checkSelfPermission(bleClient.appContext, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    gatt.readCharacteristic(readable);
                }
            }

        }
    }

    /**
     * Asks for high connection priority, and only while targetDevice is connected. It runs after
     * service discovery and again 2 seconds after a successful MTU change. When the request is
     * refused, balanced priority is tried 1 second later; an exception is only logged.
     */
    public static void requestHighPriority(BluetoothDevice device) {
        if (device != null && bleClient != null) {
            boolean connected = targetDevice != null && bleClient != null && bleClient.isConnected(targetDevice);
            if (connected) {
                try {
                    Log.d("WRSDK_", "Setting HIGH connection priority for better responsiveness");
                    // Success disables further reconnect retries.
                    boolean success = bleClient.requestConnectionPriority(device, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    if (success) {
                        canRetry = false;
                        Log.d("WRSDK_", "Setting HIGH connection priority for better responsiveness  success, canRetry =  false");
                    } else {
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                            fallbackToBalancedPriority(device);
                        }, 1000L);
                    }
                } catch (Exception e) {
                    Log.e("WRSDK_", "Error setting connection priority", e);
                }
            }

        }
    }

    /**
     * Checks the link again because a second has passed; the result of the balanced request is
     * ignored and canRetry is left unchanged.
     */
    public static void fallbackToBalancedPriority(BluetoothDevice device) {
        try {
            boolean connected = targetDevice != null && bleClient != null && bleClient.isConnected(targetDevice);
            if (connected) {
                Log.d("WRSDK_", "HIGH priority failed, trying BALANCED connection priority");
                bleClient.requestConnectionPriority(device, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            }
        } catch (Exception e) {
            Log.e("WRSDK_", "Error setting BALANCED connection priority", e);
        }

    }

    /**
     * Handles a notified packet. A packet equal to the previous one is dropped and only 8-byte
     * packets go on; those with a good checksum update ControlCodec and are posted to the data
     * listener on the UI thread. Example: the same 8 bytes arriving twice are handled once, and a
     * 10-byte packet is neither stored nor decoded.
     */
    public static void onDataReceived(BluetoothDevice device, UUID uuid, byte[] data) {
        Log.e("WRSDK_", "onDataInner processing received data$" + data.length);
        // Ignore a packet identical to the previous one
        boolean duplicate = true;
        // A length mismatch skips the byte check, so the packet counts as new.
        if (lastReceivedData != null && data.length == lastReceivedData.length) {
            for(int index = 0; index < data.length; ++index) {
                if (data[index] != lastReceivedData[index]) {
                    duplicate = false;
                    break;
                }
            }

            if (duplicate) {
                return;
            }
        }

        if (data.length == 8) {
            // Stored before the checksum test, so a repeated bad packet is dropped as well.
            lastReceivedData = data;

            try {
                if (ControlCodec.verifyChecksum(data)) {
                    ControlCodec.decodeState(data);
                    if (dataListener != null) {
                        // dataListener must be a ControlPageDataSink or the cast throws, which the
                        // catch logs.
                        ControlPageDataSink holder = (ControlPageDataSink)dataListener;
                        holder.page.runOnUiThread(new DataReceivedRunnable(holder, data));
                    }
                }
            } catch (Exception e) {
                Log.e("WRSDK_", "Error processing received data", e);
            }

        }
    }

    /**
     * stateListener must be a PageCallback; onStateChanged calls this only when stateListener is
     * set.
     */
    public static void dispatchStateToUi(ControllerState state) {
        PageCallback callback = (PageCallback)stateListener;
        callback.page.runOnUiThread(new BleStateRunnable(callback, state));
    }

    /**
     * Logs the state with a text label and hands it to the UI through the main looper, so it may
     * be called from any thread. DISCONNECT has no label and logs an empty description; with no
     * stateListener the state is only logged.
     */
    public static void onStateChanged(ControllerState state) {
        String description = "";
        switch (state) {
            case SCAN:
                description = "正在搜索";
                break;
            case CONNECTING:
                description = "已发现设备,正在连接";
                break;
            case CONNECTED:
                description = "已连接,正在请求控制";
                break;
            case SCAN_TIMEOUT:
                description = "扫描超时";
                break;
            case CONNECT_TIMEOUT:
                description = "连接超时";
        }

        Log.d("WRSDK_", "State changed to: " + state.name() + " - " + description);
        if (stateListener != null) {
            (new Handler(Looper.getMainLooper())).post(() -> {
                dispatchStateToUi(state);
            });
        }
    }

    /**
     * Writes the command with CR LF added to each writable characteristic of the last discovered
     * service, using write without response where allowed, and logs each write with vid and name.
     * Nothing happens unless targetDevice is connected and services are known. Example: an 8-byte
     * frame goes out as 10 bytes ending 13, 10.
     */
    public static void sendCommand(byte[] command) {
        if (targetDevice != null && bleClient.isConnected(targetDevice)) {
            if (gattServices != null && !gattServices.isEmpty()) {
                BluetoothGattService service = gattServices.get(gattServices.size() - 1);
                Iterator<BluetoothGattCharacteristic> iterator = service.getCharacteristics().iterator();

                // Each pass finds the next writable characteristic and writes to it; the method
                // returns when the iterator runs out.
                while(true) {
                    BluetoothGattCharacteristic characteristic;
                    int properties;
                    // Skip characteristics that cannot be written
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        characteristic = iterator.next();
                        properties = characteristic.getProperties();
                    } while(!((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) && !((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0));

                    try {
                        // Command followed by CR LF
                        byte[] packet = new byte[command.length + 2];
                        System.arraycopy(command, 0, packet, 0, command.length);
                        packet[command.length] = 13;
                        packet[command.length + 1] = 10;
                        // A failed write is logged and the next writable characteristic is still
                        // tried.
                        bleClient.writeCharacteristic(targetDevice, service.getUuid(), characteristic.getUuid(), packet, (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0);
                        JsonBuilder json = new JsonBuilder();
                        json.values.put("vid", slaverVid);
                        json.values.put("ble_name", slaverDeviceName);
                        json.values.put("cmd", Arrays.toString(packet));
                        LogUtil.i("ble_cmd", json);
                    } catch (Exception e) {
                        Log.e("WRSDK_", "Error sending data", e);
                    }
                }
            }
        }

    }

    /**
     * Points each bleClient callback at this class and must run after bleClient is set. Scan and
     * connect timeouts become SCAN_TIMEOUT and CONNECT_TIMEOUT, and a successful MTU change
     * schedules a high priority request 2 seconds later.
     */
    public static void registerBleCallbacks() {
        bleClient.rawDataListener = (device, rssi, scanRecord) -> {
            onScanResult(device, rssi, scanRecord);
        };
        bleClient.callback = () -> {
            Log.d("WRSDK_", "Scan timeout");
            onStateChanged(ControllerState.SCAN_TIMEOUT);
        };
        bleClient.deviceListener = (device) -> {
            Log.d("WRSDK_", "Connection timeout for device: " + device.getAddress());
            onStateChanged(ControllerState.CONNECT_TIMEOUT);
        };
        bleClient.mtuListener = (device, mtu, success) -> {
            if (success) {
                Log.d("WRSDK_", "MTU set successfully to: " + mtu);
                (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                    requestHighPriority(device);
                }, 2000L);
            } else {
                Log.e("WRSDK_", "MTU change failed");
            }

        };
        bleClient.servicesListener = (device, services) -> {
            onServicesDiscovered(device, services);
        };
        bleClient.characteristicListener = (device, uuid, data) -> {
            onDataReceived(device, uuid, data);
        };
        bleClient.connectionStateListener = (device, state) -> {
            onConnectionStateChanged(device, state);
        };
    }

    /**
     * These interfaces declare no methods; stored listeners are cast to concrete classes before
     * use.
     */
    public interface StateListener {
    }

    public interface DataListener {
    }

    public interface PermissionCallback {
    }

    public interface BluetoothEnableListener {
    }

    /**
     * The two timeout states come from bleClient callbacks, the others from the connection flow in
     * this class.
     */
    public enum ControllerState {
        SCAN,
        CONNECTING,
        CONNECTED,
        DISCONNECT,
        SCAN_TIMEOUT,
        CONNECT_TIMEOUT
    }
}
