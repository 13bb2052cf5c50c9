/*
 * Dispatches broadcasts by action string, each branch reading or updating shared SppControlService
 * state. Adapter connection changes record the peer in commonData and post handler messages;
 * ALL_CONNECTED marks the service connected and starts periodic status sending; HDMI and
 * wireless-display changes update commonData, remove a shown overlay and push fresh device info
 * when connected; coordinate actions become command lines sent to the host.
 */
package com.galmeren.bluetoothspp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.WifiDisplayStatus;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class SppEventReceiver extends BroadcastReceiver {
	final SppControlService service;

	SppEventReceiver(SppControlService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action
				.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			// A missing extra defaults to 0, the value of BluetoothAdapter.STATE_DISCONNECTED, so
			// it is handled as a disconnect.
			int status = intent.getIntExtra(
					BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

			if (status == BluetoothAdapter.STATE_CONNECTED) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				service.commonData.setDeviceAddress(device.getAddress());
				service.commonData.setDeviceName(device.getName());
				service.commonData.setDeviceClass(device.getBluetoothClass().getDeviceClass());

				Message message = new Message();
				message.what = 7;
				service.messageHandler.sendMessage(message);
			} else if (status == BluetoothAdapter.STATE_DISCONNECTED) {
				Message message = new Message();
				message.what = 8;
				service.messageHandler.sendMessage(message);
			}
		} else if (action.equals("com.galmeren.bluetoothspp.service.SppControlService.ALL_CONNECTED")) {
			service.connected = true;

			// If the package is installed, the usage-access dialog appears above KITKAT_WATCH and
			// youtubeTask is posted on a lazily created Handler; otherwise message 9 is posted.
			if (service.isPackageInstalled(service,
					"com.google.android.youtube")) {

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					service.showUsageAccessDialog(service);
				}

				if (service.youtubeHandler == null) {
					service.youtubeHandler = new Handler();
				}
				service.youtubeHandler.post(service.youtubeTask);
			} else {
				Message message = new Message();
				message.what = 9;
				service.messageHandler.sendMessage(message);
			}

			// A new StatusSendThread starts on every ALL_CONNECTED broadcast and runs until
			// connected is cleared.
			service.statusSendThread = new StatusSendThread(service);
			service.statusSendThread.start();

		} else if (action.equals("com.galmeren.bluetoothspp.service.SppControlService.CLIENT_MODE")) {
			// Both modes are stopped only while no full connection exists, so an established link
			// is left alone.
			if (!service.connected) {
				service.stopServer();
				service.stopClient();
			}
		} else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
			boolean lineState = intent.getBooleanExtra("state", false);
			service.commonData.setHdmiPlugged(lineState);
			if (lineState) {
				service.toastHelper.show("HDMI數據線已連接",
						Toast.LENGTH_LONG);
            } else {
                // overlayShown is cleared before removal so a repeated unplug does not remove the
                // overlay twice.
                if ( service.overlayShown )
                {
                    service.overlayShown = false;
                    service.removeOverlay();
                }
				service.toastHelper.show("HDMI數據線已斷開",
						Toast.LENGTH_LONG);
			}

			if (service.connected) {
				service.sendToHost(service.buildDeviceInfo());
			}

		} else if (action.equals("com.galmeren.bluetoothspp.service.SppControlService.SHUT_DOWN_SPP")) {
			
			service.disconnect();

		} else if (service.wifiDisplayAction != null
				&& action.equals(service.wifiDisplayAction.toString())) {

			// Without the extra name the display state is not read, but device info is still sent
			// below.
			if (service.wifiDisplayStatusExtra != null) {
				WifiDisplayStatus state = intent
						.getParcelableExtra(service.wifiDisplayStatusExtra
								.toString());
				if (state.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED) {
					service.commonData.setWifiDisplayConnected(true);
				} else {
					service.commonData.setWifiDisplayConnected(false);
                    if (state.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED && service.overlayShown) {
                        service.overlayShown = false;
                        service.removeOverlay();
                    }
				}
			}

			if (service.connected) {
				service.sendToHost(service.buildDeviceInfo());
			}

		} else if (action
				.equals("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_REQUEST")) {
			service.sendToHost(">>APK,COORDINATE,CORRECT,REQUEST\n");
		} else if (action
				.equals("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_POS_SEND")) {
			service.posX = intent.getIntExtra("posX", 0);
			service.posY = intent.getIntExtra("posY", 0);

			// Example: position "LT" with posX 10 and posY 20 gives
			// ">>APK,COORDINATE,POSI,LT,10,20,\n"; a missing coordinate extra becomes 0.
			String position = ">>APK,COORDINATE,POSI,"
					+ intent.getStringExtra("position") + ","
					+ service.posX + "," + service.posY + ",\n";

			service.sendToHost(position);
		} else if (action
				.equals("com.galmeren.bluetoothspp.service.SppControlService.RECOVERY_CORRDINATE")) {
			service.sendToHost(">>APK,COORDINATE,INIT\n");
		} else if (action.equals("com.galmeren.bluetoothspp.service.SppControlService.COORDINATE_CORRECT_CANCEL")) {
			service.sendToHost(">>APK,COORDINATE,CANCEL\n");
		}
	}

}
