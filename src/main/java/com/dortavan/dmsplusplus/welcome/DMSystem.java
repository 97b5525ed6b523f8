package com.dortavan.dmsplusplus.welcome;

import android.bluetooth.BluetoothDevice;

public class DMSystem
{
	public DMSystem(){}
	
	public BluetoothDevice device;
	
	public int rssi;
	
	// Two systems are the same when their Bluetooth devices share an address
	public boolean equals(Object other)
	{
		// Null fails this check, so equals(null) returns false.
		if(!DMSystem.class.isInstance(other))
			return false;
		
		DMSystem system = (DMSystem)other;
		
		// Both devices must be set; rssi never affects equality.
		if(system.device.getAddress().equals(this.device.getAddress()))
			return true;
		
		return false;
	}

	public int hashCode()
	{
		return device.getAddress().hashCode();
	}

	
}
