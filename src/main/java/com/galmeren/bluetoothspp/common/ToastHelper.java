package com.galmeren.bluetoothspp.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public class ToastHelper {

	private final Context context;

	public ToastHelper(Context context) {
		this.context = context;
	}

	public void show(String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public void showToast(String text, int duration) {
		show(text, duration);
	}
}
