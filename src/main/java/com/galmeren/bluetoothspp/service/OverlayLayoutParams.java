/*
 * Layout parameters for a zero-sized, non-focusable system overlay with the full-screen flag,
 * pinned to the top of the screen and locked to the given orientation.
 */
package com.galmeren.bluetoothspp.service;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

class OverlayLayoutParams extends WindowManager.LayoutParams {
	final SppControlService service;
	public OverlayLayoutParams(SppControlService service, int orientation) {
		super(0, 0, TYPE_SYSTEM_OVERLAY, FLAG_FULLSCREEN | FLAG_NOT_FOCUSABLE, PixelFormat.RGBX_8888);
		this.service = service;
		gravity = Gravity.TOP;
		screenOrientation = orientation;
	}
}
