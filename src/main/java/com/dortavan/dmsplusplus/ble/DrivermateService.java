/*
 * Scans only for advertisers of SERVICE_UUID and connects to the first one heard. Once connected,
 * it discovers services, enables notifications and, when the descriptor write completes, sets
 * connected and sends message 4. Each notification is read into Config first and then sent as
 * message 5 carrying the raw bytes. Commands and GPS speed frames are written only while
 * connected. Messages are dropped until setNotifyHandler is called, so the handler should be set
 * before the scan finds the device.
 */
package com.dortavan.dmsplusplus.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dortavan.dmsplusplus.utils.ByteUtil;
import com.dortavan.dmsplusplus.utils.Config;
import com.dortavan.dmsplusplus.welcome.DMSystem;

import java.util.UUID;

/**
 * Finds the DMS device by a BLE scan, connects to it, writes command frames to it and hands each
 * answer, after reading it into Config, to the notify handler.
 */
public class DrivermateService {

    /**
     * Public so device-side code, such as StandInDevice, can build a matching service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Codes handed to ActionCallback.onFail by sendCommandToDevice.
     */
    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_WRITE_REFUSED = 2;

    /**
     * Command byte for GPS speed frames, which are sent as {3, 16, 1, low, high}.
     */
    private int cmdGPSSpeed = 16;

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private DMSystem dmSystem;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Becomes true only once notifications are set up, not when the link comes up; it is cleared
     * on disconnect.
     */
    private boolean connected = false;
    private Handler notifyHandler;

    public DrivermateService(Context context) {
        this.context = context;
    }

    public void startScan() {
        bluetoothAdapter.startLeScan(new UUID[]{SERVICE_UUID}, scanCallback);
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Keeps only the first device heard; any later scan result is ignored while dmSystem
            // is set.
            if (dmSystem != null) {
                return;
            }
            dmSystem = new DMSystem();
            dmSystem.device = device;
            dmSystem.rssi = rssi;
            bluetoothAdapter.stopLeScan(this);
            gatt = device.connectGatt(context, false, gattCallback);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A link-up alone does not mark the service connected; discovery and the notification
            // setup must finish first.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect sends the same message 4 as a connect, so the handler must call
                // getConnectedStatus to tell which one happened.
                connected = false;
                gatt.close();
                sendToHandler(4, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            // Both steps are needed: the local flag routes notifications to
            // onCharacteristicChanged, and the CCCD write asks the device to send them.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so the completion of any descriptor write marks the
            // service connected.
            connected = true;
            sendToHandler(4, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] res = characteristic.getValue();
            // Config is updated before the message is sent, so a handler reading Config sees the
            // new value.
            readIntoConfig(res);
            Bundle data = new Bundle();
            data.putByteArray("MSG_RES_RETURN_DATA", res);
            sendToHandler(5, data);
        }
    };

    /** An answer holds the value the device now has: res[0] type, res[1] command, res[3..] value. */
    private void readIntoConfig(byte[] res) {
        // Example: {1, 12, 1, 0x84, 0x03} gives 0x84 | 0x03 << 8 = 132 + 768 = 900. Shift binds
        // tighter than |, and the & 0xff masks stop sign extension. res[2] is not read.
        if (res[0] == 0x01 && res[1] == 12) {
            Config.gpioPulseWidth = (res[3] & 0xff) | (res[4] & 0xff) << 8;
        } else if (res[0] == 0x03) {
            // Commands 1, 3 and 5 hold a single byte in res[3]. Command 15 holds two bytes, low
            // byte first: {3, 15, 1, 0x58, 0x02} gives 88 + 512 = 600. Other commands, such as 16
            // for speed, leave Config unchanged.
            switch (res[1]) {
                case 1:
                    Config.alert_switch = res[3];
                    break;
                case 3:
                    Config.sensitivity_switch = res[3];
                    break;
                case 5:
                    Config.sound_switch = res[3];
                    break;
                case 15:
                    Config.alert_speed_threshold = (res[3] & 0xff) | (res[4] & 0xff) << 8;
                    break;
                default:
                    break;
            }
        }
    }

    private void sendToHandler(int what, Bundle data) {
        if (notifyHandler == null) {
            return;
        }
        // obtainMessage sets the message's target to notifyHandler, so sendMessage delivers it on
        // that handler's thread.
        Message msg = notifyHandler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        notifyHandler.sendMessage(msg);
    }

    public void setNotifyHandler(Handler handler) {
        notifyHandler = handler;
    }

    public boolean getConnectedStatus() {
        return connected;
    }

    /**
     * The callback runs at once on the caller's thread. onSuccess only means the write was
     * accepted; the device's answer arrives later as message 5.
     */
    public void sendCommandToDevice(byte[] data, ActionCallback callback) {
        if (!connected) {
            callback.onFail(ERROR_NOT_CONNECTED, "not connected");
        } else if (!write(data)) {
            callback.onFail(ERROR_WRITE_REFUSED, "write refused");
        } else {
            callback.onSuccess(data);
        }
    }

    private boolean write(byte[] data) {
        // The value must be set before writeCharacteristic is called. A false return means the
        // stack refused the write. This needs discovery to have set writeCharacteristic, which the
        // connected checks in the callers ensure.
        writeCharacteristic.setValue(data);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    public void startGPSLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fixes come from the GPS provider at most about every 1000 ms, with no minimum distance
        // between them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    public void stopGPSLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removes the same listener instance that startGPSLocation registered.
        locationManager.removeUpdates(locationListener);
    }

    /** Each GPS fix's speed goes to the device in km/h, 16-bit little-endian. */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive while not connected are dropped, not queued.
            if (!connected) {
                return;
            }
            // m/s × 3.6 gives km/h, rounded. For 100 m/s: 360 km/h, so 360 % 256 = 104 and 360 /
            // 256 = 1.
            int speed = Math.round(location.getSpeed() * 3.6f);
            // The write result is ignored, so no callback reports a refused speed frame.
            write(ByteUtil.getAPPSendWriteData(cmdGPSSpeed, 1, new byte[]{(byte) (speed % 256), (byte) (speed / 256)}));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
