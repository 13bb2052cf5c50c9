/*
 * Runs UI work for the service on the handler's thread, selected by message code: toasts, adding
 * and removing the overlay, role broadcasts and delayed connect or disconnect notices.
 * SppControlService sends codes 0, 1, 4, 5, 6, 9, 10 and 11, and YoutubeWatchTask sends 11. The
 * handler reads and writes the service's package-private fields (connected, overlayShown,
 * bluetoothHandler, youtubeHandler) directly. Those flags therefore act as shared state, and the
 * branches that drop the link clear overlayShown before calling removeOverlay.
 */
package com.galmeren.bluetoothspp.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class MessageHandler extends Handler {
    final SppControlService service;

    MessageHandler(SppControlService service) {
        this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {              
        switch(msg.what) {
		case 0:
			// 顯示TRANSPARENT OVERLAY VIEW
			service.showOverlay(0);
			break;
		case 1:
		    // msg.obj must be non-null; postStatus supplies "hdmi", "miracast" or "other". The
		    // display type is always stored, but the mode broadcast goes out only while connected.
		    service.commonData.setDisplayType(msg.obj.toString());
			// 發送透傳MODE廣播
			if (service.connected) {
				Intent transportMode = new Intent();
				transportMode
						.setAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.CAR_MODE");
				service.sendBroadcast(transportMode);
			}
			break;
		case 2:
			service.toastHelper.showToast("通信異常\n通信連接斷開", Toast.LENGTH_LONG);
         	
			// The overlay is removed before stopConnection so it does not outlive the failed link;
			// the activity hears of the error last.
			if (service.overlayShown) {
				service.overlayShown = false;
				service.removeOverlay();
			}

			service.stopConnection();
			
			Intent intent = new Intent();
			intent.setAction("com.galmeren.bluetoothspp.activity.ConnSuccsesActitity.SPP_CONN_ERROR");
			service.sendBroadcast(intent);
			break;
		case 3:
			service.removeOverlay();
			break;
		case 4:
		    service.toastHelper.showToast("坐標校正已恢復", Toast.LENGTH_LONG);
			break;
		case 5:
			service.toastHelper.showToast("坐標校正已結束", Toast.LENGTH_LONG);
			break;
		case 6:
			service.toastHelper.showToast("坐標校正已取消", Toast.LENGTH_LONG);
			break;
		case 7:
		    Log.d("SppControlService", "bluetooth connected");
			// bluetoothHandler is created lazily on the thread running handleMessage. A pending
			// disconnect broadcast is cancelled before the connect broadcast is posted. A drop and
			// reconnect within 1000 ms therefore yields only the connect notice.
			if (service.bluetoothHandler == null) {
				service.bluetoothHandler = new Handler();
			}

			service.bluetoothHandler.removeCallbacks(service.disconnectTask);
			service.bluetoothHandler.postDelayed(service.connectTask, 1000);

			break;

		case 8:
			Log.d("SppControlService", "bluetooth disconnected");
			// The connected path mirrors case 2 and also stops the YouTube polling loop. It then
			// swaps any pending connectTask for a disconnectTask due in 1000 ms.
			if (service.connected) {
				service.connected = false;
				
				if(service.youtubeHandler != null) {
					service.youtubeHandler.removeCallbacks(service.youtubeTask);
				}
				
				if (service.overlayShown) {
					service.overlayShown = false;
					service.removeOverlay();
				}

				service.stopConnection();

				if (service.bluetoothHandler == null) {
					service.bluetoothHandler = new Handler();
				}

				service.bluetoothHandler.removeCallbacks(service.connectTask);
				service.bluetoothHandler.postDelayed(service.disconnectTask, 1000);
			} else {
				// Not connected: notify the role's activity at once. With a mode other than 1 or 2
				// the intent has no action. A pending connect broadcast is cancelled first.
				if (service.bluetoothHandler != null) {
					service.bluetoothHandler.removeCallbacks(service.connectTask);
				}
				Intent btdisconnect = new Intent();
				if (service.commonData.getMode() == 1) {
					btdisconnect.setAction("com.galmeren.bluetoothspp.activity.ServerActivity.BT_DISCOONECTED");
				} else if (service.commonData.getMode() == 2) {
					btdisconnect.setAction("com.galmeren.bluetoothspp.activity.ClienActivity.BT_DISCONNECTED");
				}
				service.sendBroadcast(btdisconnect);
			}
			break;
		case 9:
			service.toastHelper.showToast("未找到YouTube程式", Toast.LENGTH_LONG);
			break;
		case 10:
		    service.toastHelper.showToast("請您先前往\n\"設定->安全性->具使用量存取權的應用程式->Hdmi2Way\n\"授權", Toast.LENGTH_LONG);
			break;
		case 11:
			// Set here when YouTube is reported in front; case 2, case 8 and
			// SppControlService.disconnect clear it again.
			service.overlayShown = true;
			service.showOverlay(1);
			break;
		case 12:
		    service.toastHelper.showToast("Receive message: >>HOST,LAUNCH,1", Toast.LENGTH_LONG);
			break;
		default:
			break;
		}
    }
}
