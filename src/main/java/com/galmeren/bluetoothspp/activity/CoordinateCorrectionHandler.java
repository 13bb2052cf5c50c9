/*
 * Each incoming message moves calibration to the next point, whatever its what value. The handler
 * bumps the activity's positionIndex and wraps it to LU once it passes CNT. It then sends that
 * point through sendCorrectPoint and invalidates crosshairView to redraw the crosshair.
 */
package com.galmeren.bluetoothspp.activity;

import android.os.Handler;
import android.os.Message;

class CoordinateCorrectionHandler extends Handler {

	final CoordinateCorrectionActivity activity;
	
	CoordinateCorrectionHandler(CoordinateCorrectionActivity coordinateCorrectionActivity) {
		this.activity=coordinateCorrectionActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		activity.positionIndex++; // 备注：每个点的位置索引+1
		if (activity.positionIndex > CoordinateCorrectionActivity.CNT) {
			activity.positionIndex = CoordinateCorrectionActivity.LU;
		}
		activity.sendCorrectPoint(activity.positionIndex);
		// 重置控件内容，这样控件的onDraw事件才会被调用，以不断切换点位置
		activity.crosshairView.invalidate();
	}

}
