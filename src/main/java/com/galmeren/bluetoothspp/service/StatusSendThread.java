/*
 * While the service stays connected, sends freshly built device info to the host roughly every ten
 * seconds.
 */
package com.galmeren.bluetoothspp.service;

class StatusSendThread extends Thread {
	final SppControlService service;
	private String statusMessage;
	
	StatusSendThread(SppControlService service) {
		this.service = service;
	}

	@Override
	public void run() {

		while (service.connected) {
			try {
				statusMessage = service.buildDeviceInfo();
				service.sendToHost(statusMessage);
				sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
