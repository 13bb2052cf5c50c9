package com.galmeren.bluetoothspp.service;

import android.view.WindowManager;

class OverlayLayoutParams extends WindowManager.LayoutParams {
	final SppControlService service;
	public OverlayLayoutParams(SppControlService service, int orientation) {
		// Width and height are 0; the other three arguments are type, flags and format, in that
		// order.
		super(0, 0, 2006, 1032, 2);
		this.service = service;
		gravity = 48;
		screenOrientation = orientation;
	}
}
