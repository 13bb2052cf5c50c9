/*
 * Dialog click handler that takes no action on the click; it only holds its activity reference.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

	final ClienActivity activity;
	
	NoOpClickListener(ClienActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) { 		
	}
}
