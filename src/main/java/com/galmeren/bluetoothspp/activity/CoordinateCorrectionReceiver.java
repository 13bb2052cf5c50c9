/*
 * Drives the calibration page from broadcasts. A start action posts an empty message to the
 * activity's handler, which advances and shows the next point. An end action goes to the connected
 * page, and a Bluetooth disconnect or SPP shutdown goes back to ServerActivity. A shadow-out
 * action calls cancelCorrection. Each page switch starts the next activity before finishing this
 * one.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CoordinateCorrectionReceiver extends BroadcastReceiver {

	final CoordinateCorrectionActivity activity;
	
	CoordinateCorrectionReceiver(CoordinateCorrectionActivity coordinateCorrectionActivity) {
		this.activity=coordinateCorrectionActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action
				.equals("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_START")) {
			// The handler ignores msg.what, so this message just advances the point once.
			activity.handler.sendEmptyMessage(0); // 启动坐标校正
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.CoordinateCorrectionActivity.COORDINATE_CORRECT_END")) {
			Intent pageIntent = new Intent();
			pageIntent.setClass(activity, ConnSuccsesActitity.class);
			activity.startActivity(pageIntent); // 跳轉Connected頁面
			activity.finish(); // 取消Activity
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.BT_DISCONNECTED")
				|| action
						.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHUT_DOWN_SPP")) {
			Intent pageIntent = new Intent();
			pageIntent.setClass(activity, ServerActivity.class);
			activity.startActivity(pageIntent); // 跳轉Server頁面
			activity.finish(); // 取消Activity
		} else if (action
				.equals("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SHADOW_OUT")) {
			activity.cancelCorrection();
		}
	}
}
