/*
 * Polls every five seconds while linked is false, resending the link announcement on the first two
 * ticks. When connectCount reaches three it resets the count, stops the client (mode 2) or server
 * (mode 1), broadcasts a communication-failure intent and ends; starting from zero, that happens
 * about fifteen seconds in.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;
import android.util.Log;

class LinkCheckThread extends Thread {
	final SppControlService service;

	LinkCheckThread(SppControlService service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (!service.linked) {
			try {
				sleep(5000);
				service.connectCount++;
				if (service.connectCount < 3) {
					service.sendToHost(">>APK,LINK\n");
					Log.d("SppControlService", "Check link msg "
							+ service.connectCount + "times!");
				}
				if (service.connectCount >= 3 && !service.linked) {
					service.connectCount = 0;
					Intent intent = new Intent();
					intent.setAction("com.galmeren.bluetoothspp.activity.StartActivity.COMMUNICATION_FAILED");
					if (service.commonData.getMode() == 2) {
						service.stopClient();
					} else if (service.commonData.getMode() == 1){
						service.stopServer();
					}
					service.sendBroadcast(intent);
					break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
