/*
 * Writes the auto-connect checkbox state to IS_CONN_AUTO through ClienActivity's editor and
 * commits at once; the item index is ignored, and StartActivity.startNextActivity reads this key
 * at launch.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.DialogInterface;

class AutoConnectChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final ClienActivity activity;
	
	AutoConnectChoiceListener(ClienActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {	
		
		activity.prefsEditor.putBoolean("IS_CONN_AUTO", isChecked);
		activity.prefsEditor.commit();
	}
}
