/*
 * Dialog button handler that stops an in-progress Bluetooth device discovery on ClienActivity's
 * adapter; when no discovery is running the click does nothing.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.DialogInterface;

class CancelDiscoveryListener implements DialogInterface.OnClickListener {

	final ClienActivity activity;
	
	CancelDiscoveryListener(ClienActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.bluetoothAdapter.isDiscovering()) {
			activity.bluetoothAdapter.cancelDiscovery();
		}
	}
}
