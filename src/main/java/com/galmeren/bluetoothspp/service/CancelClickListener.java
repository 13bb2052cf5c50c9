/*
 * Handles the negative button of the usage-access dialog built in SppControlService. The click
 * only cancels the dialog, so usage access stays off.
 */
package com.galmeren.bluetoothspp.service;

import android.content.DialogInterface;

    class CancelClickListener implements DialogInterface.OnClickListener {
    
    final SppControlService service;

    CancelClickListener(SppControlService service) {
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
