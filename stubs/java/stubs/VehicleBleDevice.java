/*
 * Stand-in for the vehicle's Bluetooth LE device, which is hardware and so is not rebuilt here. It
 * plays the vehicle through Robolectric's Bluetooth shadows: while advertising it answers every
 * scan under way with its Bluetooth name, it accepts a GATT connection (unless told not to), offers
 * one service whose characteristic notifies and takes writes, and answers each command it reads
 * (ControlCodec.buildCommand's layout, CR LF after it) with an 8-byte state frame: drive mode in
 * byte 0, control granted in bit 0 of byte 1, safety (bit 1 of the command's byte 0) in the high
 * nibble of byte 2, the command's sequence byte echoed in byte 5, a rolling byte in byte 6, and in
 * byte 7 the inverted low byte of the sum of bytes 0 to 6. It grants control when a command asks
 * for it (bit 0 of byte 0) and then drives in mode 5, Bluetooth remote; its owner can set the drive
 * mode it reports, take control back, and drop the link.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class VehicleBleDevice {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<byte[]> commands = new ArrayList<>();
    private volatile int driveMode;
    private volatile boolean controlGranted;
    private volatile boolean grantsControl = true;
    private volatile boolean notifying;
    private boolean acceptsConnections = true;
    private BluetoothGatt gatt;
    private int rolling;

    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
            mainHandler.postDelayed(this, 100);
        }
    };

    public VehicleBleDevice(Context context, String address, String bleName) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(bleName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises every 100 ms from now on. */
    public void startAdvertising() {
        mainHandler.removeCallbacks(advertisement);
        mainHandler.post(advertisement);
    }

    public void setAcceptsConnections(boolean accepts) {
        acceptsConnections = accepts;
    }

    public void setDriveMode(int mode) {
        driveMode = mode;
    }

    /** Whether it grants control when asked; false takes back control already granted. */
    public void setGrantsControl(boolean grants) {
        grantsControl = grants;
        controlGranted &= grants;
    }

    /** Drops the link, as a vehicle out of range does. */
    public void dropLink() {
        mainHandler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** The GATT of the last connection it accepted, or null. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The commands it has read, oldest first, each without its CR LF. */
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    private void accept(BluetoothGatt newGatt) {
        if (!acceptsConnections) {
            return;
        }
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        // The device's side of the link: it sees what the app writes, and passes the rest on.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] state = answer(written.getValue());
                if (notifying) {
                    app.onCharacteristicChanged(g, written, state);
                }
            }
        });
        mainHandler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private synchronized byte[] answer(byte[] packet) {
        byte[] command = Arrays.copyOf(packet, packet.length - 2);
        commands.add(command);
        if ((command[0] & 0x01) != 0 && grantsControl && !controlGranted) {
            controlGranted = true;
            driveMode = 5;
        }
        byte[] state = new byte[8];
        state[0] = (byte) driveMode;
        state[1] = (byte) (controlGranted ? 1 : 0);
        state[2] = (byte) ((command[0] & 0x02) << 3);
        state[5] = command[5];
        state[6] = (byte) rolling++;
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += state[i] & 0xFF;
        }
        state[7] = (byte) ((sum & 0xFF) ^ 0xFF);
        return state;
    }
}
