/*
 * Handles the confirm button of the usage-access dialog by opening the system usage-access
 * settings screen. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context
 * rather than an activity.
 */
package com.galmeren.bluetoothspp.service;

import android.content.DialogInterface;
import android.content.Intent;

class UsageAccessClickListener implements DialogInterface.OnClickListener {
    
    final SppControlService service;

    UsageAccessClickListener(SppControlService service) {
        this.service = service;
    }

    public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        service.startActivity(intent);
    }
}
