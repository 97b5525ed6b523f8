/*
 * A stand-in for the DMS driver-monitoring device, which these machines lack: it runs under
 * Robolectric and is not the device's firmware. It answers the app's BLE scan, takes the app's
 * connection, exposes the service with a write and a notify characteristic, keeps each value
 * written to it by frame type and command, and answers every frame with that type and command and
 * the value it now holds. Only a test's own call makes it go silent, refuse writes or disconnect.
 */
package com.dortavan.dmsplusplus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dortavan.dmsplusplus.ble.DrivermateService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInDevice {

    public static final String ADDRESS = "02:00:00:D0:45:01";
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every frame written to the device, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** The value held for each frame type and command, keyed type * 256 + command. */
    private final Map<Integer, byte[]> values = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            DrivermateService.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private ShadowBluetoothGatt connection;
    private boolean notifying = false;
    private boolean silent = false;

    /** Powers the device: from now on it takes the app's connections. */
    public StandInDevice() {
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises once: every LE scan running in the app hears it. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            main.post(() -> callback.onLeScan(device, -60, new byte[0]));
        }
    }

    private void accept(BluetoothGatt gatt) {
        connection = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(DrivermateService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(DrivermateService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        connection.addDiscoverableService(service);
        connection.allowCharacteristicNotification(notifyCharacteristic);
        BluetoothGattCallback app = connection.getGattCallback();
        connection.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                received.add(frame);
                int key = (frame[0] & 0xff) * 256 + (frame[1] & 0xff);
                values.put(key, Arrays.copyOfRange(frame, 3, frame.length));
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (notifying && !silent) {
                    byte[] held = values.get(key);
                    byte[] answer = Arrays.copyOf(frame, 3 + held.length);
                    System.arraycopy(held, 0, answer, 3, held.length);
                    main.post(() -> {
                        notifyCharacteristic.setValue(answer);
                        app.onCharacteristicChanged(gatt, notifyCharacteristic, answer);
                    });
                }
            }
        });
        connection.notifyConnection(ADDRESS);
    }

    /** Stops answering; frames are still taken and kept. */
    public void goSilent() {
        silent = true;
    }

    /** Refuses every write from now on. */
    public void refuseWrites() {
        connection.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
    }

    public void disconnect() {
        connection.notifyDisconnection(ADDRESS);
    }
}
