/*
 * Reacts to broadcasts for the connected page. A Bluetooth disconnect hands off to the activity's
 * openRoleActivity. A car-mode action reapplies the mode held in commonData. Either an SPP
 * shutdown or an SPP error opens ServerActivity and finishes this page.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnSuccsesReceiver extends BroadcastReceiver {

	final ConnSuccsesActitity activity;
	
	ConnSuccsesReceiver(ConnSuccsesActitity connSuccsesActitity) {
		this.activity=connSuccsesActitity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action
				.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.BT_DISCONNECTED")) {
			activity.openRoleActivity();
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.CAR_MODE")) {
			// The mode is read from commonData when the broadcast arrives; no extras are taken
			// from the intent.
			activity.setCarMode(activity.commonData.getCarMode());
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHUT_DOWN_SPP")
				|| action
						.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SPP_CONN_ERROR")) {
			Intent pageIntent = new Intent();
			pageIntent.setClass(activity, ServerActivity.class);
			activity.startActivity(pageIntent); // 跳轉Server頁面
			activity.finish(); // 取消Activity
		}
	}

}
