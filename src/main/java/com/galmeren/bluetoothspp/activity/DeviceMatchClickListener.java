/*
 * Confirms a dialog choice: it connects only when the profile proxy has set sppConnected and the
 * selected address equals the one ClientProfileListener stored; otherwise it shows a toast for the
 * mismatch or missing connection.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.DialogInterface;
import android.widget.Toast;

class DeviceMatchClickListener implements DialogInterface.OnClickListener {

	final ClienActivity activity;

	DeviceMatchClickListener(ClienActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.sppConnected) {	
			if (activity.selectedAddress.equals(activity.app.getDeviceAddress())) {
				activity.connectToDevice(activity.selectedAddress.toString());
			} else {
				activity.toaster.showToast("選擇設備與配對藍牙設備不一致", Toast.LENGTH_LONG);
			}
		} else {
			activity.toaster.showToast("藍牙未連接\n請在手機設置中進行藍牙的連接操作", Toast.LENGTH_LONG);
		}
	}
}
