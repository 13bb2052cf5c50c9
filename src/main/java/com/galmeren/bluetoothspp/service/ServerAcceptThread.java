/*
 * Server-mode counterpart of the client connect: it listens on an RFCOMM service record, accepts
 * one incoming connection and then closes the listening socket so no second peer is accepted.
 * After a two-second pause it announces the link to the host, starts the input reader and link
 * checker, and connects the input device for the address kept in commonData. A failure to listen
 * or accept stops the server and, only in mode 1, broadcasts a server connection failure.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class ServerAcceptThread extends Thread {
	final SppControlService service;

	ServerAcceptThread(SppControlService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			if (service.serverSocket == null) {
				Log.d("SppControlService", "Server thread start!");
				service.serverSocket = service.bluetoothAdapter
						.listenUsingRfcommWithServiceRecord(
								"btspp",
								UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				while (service.socket == null) {
					service.socket = service.serverSocket.accept();
					
					if (service.serverSocket != null) {
						service.serverSocket.close();
						service.serverSocket = null;
					}
				}

				if (service.socket !=null) {
					Log.d("SppControlService", "Server mode spp connect success!");

					// 連接成功
					service.linked = false;
					sleep(2000);
					// 向Host發送連接成功的消息
					service.sendToHost(">>APK,LINK\n");

					service.busy = true;

					// 開始接收數據
					service.ioThread = new InputReadThread(service);
					service.ioThread.start();

					// 定時檢查聯接，失敗時通知UI
					service.linkCheckThread = new LinkCheckThread(service);
					service.linkCheckThread.start();

					// The remote device is looked up from commonData's stored address because in
					// server mode the peer arrived through accept rather than from a chosen
					// device.
					service.remoteDevice = service.bluetoothAdapter
							.getRemoteDevice(service.commonData.getDeviceAddress());
					service.connectInputDevice(service.remoteDevice);
				}
			}

		} catch (IOException e) {
			Log.d("SppControlService", "Server mode spp connect error!");
			service.stopServer();

			if (service.commonData.getMode() == 1) {
				Intent intent = new Intent();
				intent.setAction("com.galmeren.bluetoothspp.activity.ServerActivity.SPP_CONN_FAILED");
				service.sendBroadcast(intent);
			}

			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
