/*
 * Runnable posted one second after a Bluetooth disconnect while connected. Whatever the mode, it
 * sends an ordered broadcast telling the connected-screen activity that the link dropped.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;

class DisconnectBroadcastTask implements Runnable {
    final SppControlService service;

    DisconnectBroadcastTask(SppControlService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.BT_DISCONNECTED");
        service.sendOrderedBroadcast(intent, null);
    }
}
