package com.galmeren.bluetoothspp.rewrite;

/**
 * Told when the user flips a {@link SlideSwitch}.
 */
public interface OnSwitchChangedListener {

	/**
	 * @param slideSwitch the switch that was flipped
	 * @param status 1 when it is now on, 0 when it is now off
	 */
	void onSwitchChanged(SlideSwitch slideSwitch, int status);
}
