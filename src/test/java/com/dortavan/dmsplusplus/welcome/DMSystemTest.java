/*
 * Checks DMSystem equality: two systems are equal when their devices share an address, whatever
 * their rssi, and a system is not equal to null.
 */
package com.dortavan.dmsplusplus.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMSystemTest {

    /**
     * Builds a DMSystem the way the scan callback does, from a remote device looked up by address
     * and an rssi.
     */
    private static DMSystem found(String address, int rssi) {
        DMSystem system = new DMSystem();
        system.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        system.rssi = rssi;
        return system;
    }

    @Test
    public void systemsAreTheSameWhenTheirDevicesShareAnAddress() {
        DMSystem system = found("02:00:00:00:00:01", -40);
        assertEquals(system, found("02:00:00:00:00:01", -90));
        assertNotEquals(system, found("02:00:00:00:00:02", -40));
        assertFalse(system.equals(null));
    }
}
