/*
 * Reads from the shared Bluetooth socket into a 1024-byte buffer and hands each chunk, decoded to
 * a String, to the service's host-command handler while busy is set. On a read error it waits
 * three seconds, closes the stream, posts handler message 2 if the service is still connected, and
 * leaves the loop.
 */
package com.galmeren.bluetoothspp.service;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

class InputReadThread extends Thread {
	final SppControlService service;

	InputReadThread(SppControlService service) {
		this.service = service;
	}

	@Override
	public void run() {

		InputStream is = null;

		byte buffer[] = new byte[1024];

		if (service.socket != null) {

			try {
				is = service.socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}

			while (service.busy) {
				try {
					int count = is.read(buffer);
					if (count > 0) {
						// Decodes only the bytes this read returned.
						String dataString = new String(buffer, 0, count);
						service.handleHostCommand(dataString);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						sleep(3000);
						if (is != null) {
							is.close();
						}

						if (service.connected) {
							Message msg = new Message();
							msg.what = 2;
							service.messageHandler.sendMessage(msg);
						}
						// 拋出異常以終止數據讀取
						throw new IOException("InputSream數據讀取異常！");
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						break;
					} catch (IOException e1) {
						e.printStackTrace();
						break;
					}
				}
			}
		}

	}

}
