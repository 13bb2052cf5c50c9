/*
 * Handles the Bluetooth profile proxy for ClienActivity. Once the proxy connects, it sets
 * sppConnected, copies each connected device's address, name and class into activity.app, and adds
 * the device to the activity's list. It then adds the bonded devices and starts auto-connect.
 */
package com.galmeren.bluetoothspp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

class ClientProfileListener implements BluetoothProfile.ServiceListener{

		final ClienActivity activity;
		
		ClientProfileListener(ClienActivity activity) {
			this.activity = activity;
		}
		
		//ProfileServiceListener 
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			activity.sppConnected = true;
			List<BluetoothDevice> devices = proxy.getConnectedDevices();

			if (devices != null && devices.size() > 0) {
				// Each device overwrites the same app fields, so with two connected devices the
				// second one's values remain.
				for(BluetoothDevice device : devices) {
					activity.app.setDeviceAddress(device.getAddress());
					activity.app.setDeviceName(device.getName());
					activity.app.setDeviceClass(device.getBluetoothClass().getDeviceClass());
					activity.addDevice(device, 3);
				}
			}

			activity.addBondedDevices();
			activity.autoConnect();
		}

		@Override
		public void onServiceDisconnected(int profile) {
		}
	}
