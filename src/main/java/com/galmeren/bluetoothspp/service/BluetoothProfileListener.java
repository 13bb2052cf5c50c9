/*
 * Receives the input-device profile proxy that SppControlService.onCreate requests and stores it
 * in the service's inputDevice field. It sets that field back to null when the proxy disconnects.
 */
package com.galmeren.bluetoothspp.service;

import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;

class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    final SppControlService service;

    BluetoothProfileListener(SppControlService service) {
        this.service = service;
    }
    
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        service.inputDevice = (BluetoothInputDevice) proxy;
    }

    @Override
    public void onServiceDisconnected(int profile) {
        service.inputDevice = null;
    }
}
