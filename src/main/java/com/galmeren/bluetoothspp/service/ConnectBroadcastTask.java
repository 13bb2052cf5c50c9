/*
 * Runnable that MessageHandler posts one second after a Bluetooth connect event. It sends an
 * ordered broadcast to the activity for the current role: mode 1 is server and mode 2 is client.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;

class ConnectBroadcastTask implements Runnable {
    final SppControlService service;

    ConnectBroadcastTask(SppControlService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        Intent intent = new Intent();
        
        // With a mode other than 1 or 2 the intent gets no action but is still broadcast.
        if(service.commonData.getMode() == 1) {
            intent.setAction("com.galmeren.bluetoothspp.activity.ServerActivity.BT_CONNECTED");
        } else if(service.commonData.getMode() == 2) {
            intent.setAction("com.galmeren.bluetoothspp.activity.ClienActivity.BT_CONNECTED");
        }
        
        if(intent != null) {
            service.sendOrderedBroadcast(intent, null);
        }
    }
}
