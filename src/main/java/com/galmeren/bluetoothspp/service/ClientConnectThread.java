/*
 * Opens an outgoing RFCOMM connection to the service's remote device and, once connected, brings
 * up the shared link state on SppControlService: it announces the link to the host, connects the
 * input device, then starts an InputReadThread for incoming data and a LinkCheckThread that waits
 * for the link to be confirmed. A connect is attempted only while the service has no socket.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class ClientConnectThread extends Thread {
	final SppControlService service;

	ClientConnectThread(SppControlService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.socket == null) {
			Log.d("SppControlService", "Client thread start!");
			try {
				service.socket = service.remoteDevice
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				service.socket.connect();

				Log.d("SppControlService", "Server mode spp connect success!");

				// linked is cleared here so the LinkCheckThread started below keeps polling until
				// something sets it true again.
				service.linked = false;
				
				sleep(2000);

				service.connectInputDevice(service.remoteDevice);

				// 向Host發送連接成功的消息
				service.sendToHost(">>APK,LINK\n");
				// busy must be true before InputReadThread starts, because its read loop runs only
				// while busy holds.
				service.busy = true;
				service.ioThread = new InputReadThread(service);
				service.ioThread.start();

				service.linkCheckThread = new LinkCheckThread(service);
				service.linkCheckThread.start();

			} catch (IOException e) {
				Log.d("SppControlService", "Server mode spp connect error!");
				// A failed socket creation or connect tears down client state through stopClient
				// and then broadcasts a connection-failure intent.
				service.stopClient();

				Intent intent = new Intent();
				intent.setAction("com.galmeren.bluetoothspp.activity.ClienActivity.SPP_CONN_FAILED");
				service.sendBroadcast(intent);

				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
