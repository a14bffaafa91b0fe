/*
 * Wraps the Android Bluetooth LE stack. startScan runs a low-latency scan that a delayed task ends
 * after SCAN_PERIOD. connect opens a GATT link and records it by device address, and the shared
 * gattCallback keeps connectionStates, gattByAddress and servicesByAddress in step as a link comes
 * up, finds its services or drops. Results reach the app through optional listener fields, mostly
 * posted to the main thread through mainHandler. Writes, notification setup, priority requests and
 * cache refresh all look up the GATT by address, so they act only between connect and the moment
 * the link is closed. On Android 12 and later nearly every call first checks the BLUETOOTH_CONNECT
 * or BLUETOOTH_SCAN runtime permission and returns quietly without it.
 */
package app.remote.obfuscated;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BleClient encapsulates Android BLE operations: scanning, connecting via GATT,
 * service discovery and characteristic read/write.
 */
public final class BleClient {

    private static final String TAG = "WRSDK_BluetoothManager";

    /**
     * Scan length in milliseconds: startScan posts scanTimeoutTask with this delay, so a scan ends
     * after 15 seconds unless stopScan runs first.
     */
    private static final long SCAN_PERIOD = 15000;

    public static BleClient instance;

    /**
     * Application context, so the client never holds on to the caller's activity; it is used for
     * every permission check and for connectGatt.
     */
    public final Context appContext;
    /**
     * May be null on a device without Bluetooth, which is why enableAdapter, startScan and
     * getBluetoothState check it before use.
     */
    public final BluetoothAdapter adapter;

    /**
     * Fetched again on every startScan; stopScan uses whichever scanner was fetched last.
     */
    public BluetoothLeScanner scanner;
    /**
     * Holds the most recent link opened by connect; the next connect disconnects and closes it
     * before opening another. Per-device calls use gattByAddress instead.
     */
    public BluetoothGatt gatt;

    // Map to keep track of GATT connections per device
    public final ConcurrentHashMap<String, BluetoothGatt> gattByAddress = new ConcurrentHashMap<>();
    // Map to keep track of connection states per device
    public final ConcurrentHashMap<String, GattConnectionState> connectionStates = new ConcurrentHashMap<>();


    /**
     * Receives both successful read results and notifications, keyed by characteristic UUID and
     * always posted to the main thread.
     */
    public interface CharacteristicListener {
        void onCharacteristicChanged(BluetoothDevice device, UUID uuid, byte[] value);
    }

    /**
     * Called directly from onMtuChanged, not through mainHandler, so it runs on the thread the
     * framework uses for GATT callbacks.
     */
    public interface MtuListener {
        void onMtuChanged(BluetoothDevice device, int mtu, boolean success);
    }

    /**
     * connect calls this synchronously with CONNECTING; the GATT callback posts CONNECTED and
     * DISCONNECTED to the main thread.
     */
    public interface ConnectionStateListener {
        void onConnectionStateChanged(BluetoothDevice device, GattConnectionState state);
    }

    public interface RawDataListener {
        void onDataReceived(BluetoothDevice device, int rssi, byte[] data);
    }

    // Service discovery callback interface
    public interface ServicesListener {
        /**
         * Receives the same list that is stored in servicesByAddress for that device.
         */
        void onServicesDiscovered(BluetoothDevice device, List<android.bluetooth.BluetoothGattService> services);
    }

    public interface Callback {
        void onDone();
    }

    public interface DeviceListener {
        void onDeviceEvent(BluetoothDevice device);
    }

    /**
     * Created once and reused, so stopScan passes the same object that startScan registered.
     */
    public BleScanCallback scanCallback;
    /**
     * Set only after startScan has really started a scan and cleared by stopScan; while it is
     * true, startScan returns at once.
     */
    public boolean scanning = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every startScan; stopScan removes the pending one from mainHandler.
     */
    public ScanTimeoutTask scanTimeoutTask;
    public CharacteristicListener characteristicListener;
    public MtuListener mtuListener;
    public ConnectionStateListener connectionStateListener;
    public RawDataListener rawDataListener;
    public ServicesListener servicesListener;
    public Callback callback;
    public DeviceListener deviceListener;

    // Map to store discovered services per device
    public final ConcurrentHashMap<String, List<android.bluetooth.BluetoothGattService>> servicesByAddress = new ConcurrentHashMap<>();

    // GATT callback for handling connection events
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The framework may report events for a link whose device is gone; there is no address
            // to key the maps by, so the event is dropped.
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }

            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();

            // Only GATT_SUCCESS together with STATE_CONNECTED leads to service discovery; a
            // success that reports disconnection tears the link down.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server.");
                    // Update connection state
                    connectionStates.put(deviceAddress, GattConnectionState.CONNECTED);

                    // Notify connection state listener
                    if (connectionStateListener != null) {
                        // Posted, so the listener runs after this callback returns;
                        // connectionStates already holds CONNECTED, and isConnected returns true
                        // inside the listener.
                        mainHandler.post(() -> connectionStateListener.onConnectionStateChanged(device,
                                GattConnectionState.CONNECTED));
                    }

                    // Discover services
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // Without the permission, discoverServices is never called, so the device
                        // stays CONNECTED with no services stored.
                        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // The result arrives asynchronously in onServicesDiscovered below.
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    connectionStates.put(deviceAddress, GattConnectionState.DISCONNECTED);

                    // Notify connection state listener
                    if (connectionStateListener != null) {
                        mainHandler.post(() -> connectionStateListener.onConnectionStateChanged(device,
                                GattConnectionState.DISCONNECTED));
                    }

                    // Clear services
                    servicesByAddress.remove(deviceAddress);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // The GATT is closed and then dropped from gattByAddress, so
                    // writeCharacteristic, enableNotifications and disconnect become no-ops for
                    // this address until the next connect.
                    gatt.close();
                    gattByAddress.remove(deviceAddress);
                }
            } else {
                // Any status other than GATT_SUCCESS is handled as a disconnect, whatever newState
                // says: state, services and the GATT entry are all cleared.
                Log.e(TAG, "GATT connection error: " + status);
                connectionStates.put(deviceAddress, GattConnectionState.DISCONNECTED);

                // Notify connection state listener
                if (connectionStateListener != null) {
                    mainHandler.post(() -> connectionStateListener.onConnectionStateChanged(device,
                            GattConnectionState.DISCONNECTED));
                }

                // Clear services
                servicesByAddress.remove(deviceAddress);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                gatt.close();
                gattByAddress.remove(deviceAddress);
            }
        }

        // On failure only a log line is written; servicesByAddress keeps whatever it held, which a
        // disconnect clears.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }

            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<android.bluetooth.BluetoothGattService> services = gatt.getServices();

                // Store the services
                servicesByAddress.put(deviceAddress, services);

                // Notify listener
                if (servicesListener != null) {
                    mainHandler.post(() -> servicesListener.onServicesDiscovered(device, services));
                }
            } else {
                Log.e(TAG, "Service discovery failed: " + status);
            }
        }

        // Overload used from Android 13, where the value is passed in; the legacy overload below
        // forwards here with a null value.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null) {
                return;
            }

            BluetoothDevice device = gatt.getDevice();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Fall back to the characteristic's cached value when no value was passed in
                byte[] data = value != null ? value : characteristic.getValue();
                if (characteristicListener != null) {
                    // Reads and notifications share this listener call, so the listener cannot
                    // tell a read result from a notification.
                    mainHandler.post(() -> characteristicListener.onCharacteristicChanged(device, characteristic.getUuid(), data));
                }
            } else {
                Log.e(TAG, "Characteristic read failed: " + status);
            }
        }

        // For backward compatibility with API < 33
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Passes null so the method above takes the value from characteristic.getValue().
            onCharacteristicRead(gatt, characteristic, null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null) {
                return;
            }

            BluetoothDevice device = gatt.getDevice();

            if (characteristicListener != null) {
                // The value is passed on as received, without a copy.
                mainHandler.post(() -> characteristicListener.onCharacteristicChanged(device, characteristic.getUuid(), value));
            }
        }

        // For backward compatibility with API < 33
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older platforms deliver the new value only on the characteristic object, so it is
            // read here before forwarding.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "MTU changed to: " + mtu);
                if (mtuListener != null) {
                    // On failure below, the listener gets mtu 0 and false instead of the
                    // framework's status code.
                    mtuListener.onMtuChanged(gatt.getDevice(), mtu, true);
                }
            } else {
                Log.e(TAG, "MTU change failed: " + status);
                if (mtuListener != null) {
                    mtuListener.onMtuChanged(gatt.getDevice(), 0, false);
                }
            }
        }
    };

    /**
     * getAdapter may return null, which the null checks on adapter rely on.
     */
    public BleClient(Context context) {
        this.appContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
    }

    /**
     * Steps: permission check, close the previous link, mark CONNECTING and notify, connectGatt,
     * store by address, then post ConnectTimeoutTask 10000 ms (10 s) later. A null device or a
     * missing permission leaves every map untouched.
     */
    public void connect(BluetoothDevice device, boolean autoConnect) {
        if (device == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "No BLUETOOTH_CONNECT permission");
                return;
            }
        }

        // Close any existing GATT connection
        if (gatt != null) {
            // disconnect is requested before close so the remote side is told before the client
            // handle is released.
            gatt.disconnect();
            // close(device) also drops the device from the maps, since a closed GATT reports no
            // disconnection.
            close(gatt.getDevice());
            gatt = null;
        }

        // Update connection state
        connectionStates.put(device.getAddress(), GattConnectionState.CONNECTING);
        if (connectionStateListener != null) {
            // Unlike CONNECTED and DISCONNECTED, this notification runs synchronously on the
            // caller's thread, before connectGatt is called.
            connectionStateListener.onConnectionStateChanged(device, GattConnectionState.CONNECTING);
        }

        // Connect to the device
        gatt = device.connectGatt(appContext, autoConnect, gattCallback);
        // Keyed by address, so connecting to the same device again replaces its earlier entry.
        gattByAddress.put(device.getAddress(), gatt);

        // Set a timeout for connection
        mainHandler.postDelayed(new ConnectTimeoutTask(this, device), 10000);
    }

    /**
     * Enable the Bluetooth adapter programmatically.
     * Requires BLUETOOTH_CONNECT permission on Android 12+.
     *
     * @return true if adapter is enabled or enabling was initiated, false otherwise
     */
    public boolean enableAdapter() {
        if (adapter == null) {
            return false;
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "No BLUETOOTH_CONNECT permission");
                    return false;
                }
            }

            // Both ON and TURNING_ON count as success, so a second call made while the radio is
            // starting returns true without calling enable again.
            if (adapter.getState() == BluetoothAdapter.STATE_ON || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                return true; // Already enabled or turning on
            }

            return adapter.enable();
        } catch (Exception e) {
            // Any exception thrown by the platform, for example on a restricted device, is
            // reported as false rather than thrown.
            Log.e(TAG, "Error enabling Bluetooth: " + e.getMessage());
            return false;
        }
    }

    /**
     * Can be called when no scan is running: it then only removes any pending timeout and clears
     * the scanning flag, so a later startScan can start again.
     */
    public void stopScan() {
        if (scanning && scanner != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping scan", e);
            }
        }

        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
        }

        scanning = false;
    }

    /**
     * Needs an enabled adapter and no running scan. Order: create the callback once, fetch the
     * scanner, build settings, check BLUETOOTH_SCAN on Android 12+ or ACCESS_FINE_LOCATION below,
     * start, set scanning, then post the 15 s timeout. Every failed check returns without setting
     * scanning.
     */
    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        if (scanning) {
            return;
        }

        if (scanCallback == null) {
            scanCallback = new BleScanCallback(this);
        }

        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Check permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "No BLUETOOTH_SCAN permission");
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "No ACCESS_FINE_LOCATION permission");
                return;
            }
        }

        // A null filter list means results from every advertising device go to scanCallback.
        scanner.startScan(null, settings, scanCallback);
        scanning = true;

        // Set up scan timeout
        scanTimeoutTask = new ScanTimeoutTask(this);
        // A new task is created for each scan, so stopScan can remove exactly the timeout for the
        // current scan.
        mainHandler.postDelayed(scanTimeoutTask, SCAN_PERIOD);
    }

    /**
     * Looks up the GATT by address, then the service and then the characteristic; any missing step
     * returns quietly. getService finds nothing until discovery has run, so call this after
     * onServicesDiscovered. For example, withoutResponse true selects WRITE_TYPE_NO_RESPONSE, and
     * false selects WRITE_TYPE_DEFAULT.
     */
    public void writeCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID charUuid, byte[] data, boolean withoutResponse) {
        if (device == null) {
            return;
        }

        BluetoothGatt gatt = gattByAddress.get(device.getAddress());
        if (gatt == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        if (characteristic == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // From Android 13 the data and write type go straight to the call; older versions stage
        // them on the shared characteristic object first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33+ method
            gatt.writeCharacteristic(characteristic, data,
                    withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            // Pre-API 33 method
            characteristic.setValue(data);
            characteristic.setWriteType(withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Works in two steps: setCharacteristicNotification lets the local stack pass notifications
     * on, and writing ENABLE_NOTIFICATION_VALUE to the CCCD asks the device to send them. If the
     * characteristic has no CCCD, only the local step happens.
     */
    public void enableNotifications(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        if (device == null) {
            return;
        }

        BluetoothGatt gatt = gattByAddress.get(device.getAddress());
        if (gatt == null) {
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Enable local notifications
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            // If the local stack refuses, the descriptor is not written.
            return;
        }

        // CCCD descriptor UUID
        UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor != null) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // API 33+ method
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    // Pre-API 33 method
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting characteristic notification", e);
            }
        }
    }

    /**
     * Only asks for a disconnect; the close, the map cleanup and the DISCONNECTED notification
     * happen later in onConnectionStateChange.
     */
    public void disconnect(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        BluetoothGatt gatt = gattByAddress.get(device.getAddress());
        if (gatt != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            gatt.disconnect();
        }
    }

    /**
     * Stops what the client has pending: a running scan and every task it posted to mainHandler,
     * among them the scan and connection timeouts.
     */
    public void cancelAll() {
        stopScan();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the device's GATT and drops the device from gattByAddress, connectionStates and
     * servicesByAddress, so isConnected reports it as not connected from then on.
     */
    public void close(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        BluetoothGatt g = gattByAddress.remove(device.getAddress());
        connectionStates.remove(device.getAddress());
        servicesByAddress.remove(device.getAddress());
        if (g == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        g.close();
    }

    /**
     * Request a connection priority.
     * This is a thin wrapper around android.bluetooth.BluetoothGatt.requestConnectionPriority.
     *
     * @param device   the device to target (must be in gattByAddress map)
     * @param priority one of CONNECTION_PRIORITY_* constants
     * @return true if the request was accepted by the framework; false otherwise
     */
    public boolean requestConnectionPriority(BluetoothDevice device, int priority) {
        if (device == null) {
            return false;
        }

        // Returns false before reaching the framework when the device is null, has no stored GATT
        // or lacks permission.
        BluetoothGatt g = gattByAddress.get(device.getAddress());
        if (g == null) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return g.requestConnectionPriority(priority);
    }

    /**
     * Check whether a device is connected
     *
     * @param device The device to check
     * @return true if the device is connected
     */
    public boolean isConnected(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        // Reads only the cached state, so CONNECTING, DISCONNECTED or an unknown address (null)
        // all give false.
        GattConnectionState connectionState = connectionStates.get(device.getAddress());
        return connectionState == GattConnectionState.CONNECTED;
    }

    /**
     * Get the Bluetooth state as an int constant.
     * Returns 1 if the adapter is unavailable or its state is unknown.
     *
     * @return the Bluetooth state as an int constant
     */
    public int getBluetoothState() {
        if (adapter == null) {
            return 1;
        }

        // Maps platform constants to small codes: OFF to 2, ON to 3, TURNING_ON to 4, TURNING_OFF
        // to 5, and anything else, or no adapter, to 1. For example, while the radio starts this
        // returns 4.
        int state = adapter.getState();
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return 2;
            case BluetoothAdapter.STATE_TURNING_ON:
                return 4;
            case BluetoothAdapter.STATE_ON:
                return 3;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh method through reflection on the stored GATT. Its
     * boolean result is discarded, and any failure, such as the method being missing, is only
     * logged.
     */
    public void refreshGattCache(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        BluetoothGatt g = gattByAddress.get(device.getAddress());
        if (g == null) {
            return;
        }

        try {
            // Get the hidden refresh method
            java.lang.reflect.Method refresh = g.getClass().getMethod("refresh");
            refresh.invoke(g);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing GATT cache", e);
        }
    }

    // GATT connection state enum
    public enum GattConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
}
