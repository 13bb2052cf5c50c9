/*
 * Receives a Bluetooth profile proxy for ServerActivity. On connect it sets hasConnection and
 * copies each connected device's address, name and class into appData. It posts what 0 to
 * messageHandler per device, then starts the background service. On disconnect it clears
 * hasConnection.
 */
package com.galmeren.bluetoothspp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import java.util.List;

//获取代理设备的监听类
class ServerProfileListener implements BluetoothProfile.ServiceListener {

    final ServerActivity activity;

    ServerProfileListener(ServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    // 获取代理设备成功的时候
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        activity.hasConnection = true;
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        if (devices != null && devices.size() > 0) {
            // With several devices each overwrites the last, leaving appData holding the final
            // device in the list, with one what 0 message posted per device.
            for (BluetoothDevice device : devices) {
                activity.appData.setAddress(device.getAddress());
                activity.appData.setDeviceName(device.getName());
                activity.appData.setDeviceClass(device.getBluetoothClass().getDeviceClass());
                Message msg = new Message();
                msg.what = 0;
                activity.messageHandler.sendMessage(msg);
            }
        }
        // 启动后台服务
        activity.startService(activity.launchIntent);
    }

    // 丢失代理
    @Override
    public void onServiceDisconnected(int profile) {
        activity.hasConnection = false;
    }

}
