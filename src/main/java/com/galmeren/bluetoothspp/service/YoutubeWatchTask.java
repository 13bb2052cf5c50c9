/*
 * Polls whether YouTube is in front and acts only on changes. On a change it flips commonData's
 * youtubeOn flag, sends ON or CLOSED to the host, and shows or removes the overlay. It reschedules
 * itself on youtubeHandler every 500 ms while the service is connected, so clearing connected or
 * removing the callback ends the loop.
 */
package com.galmeren.bluetoothspp.service;

import android.os.Message;
import android.util.Log;

class YoutubeWatchTask implements Runnable {
    final SppControlService service;
    
    YoutubeWatchTask(SppControlService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        if(!service.isYoutubeForeground()) {
            if(service.commonData.isYoutubeOn()) {
                service.commonData.setYoutubeOn(false);
                service.sendToHost(">>APK,YOUTUBE,CLOSED\n");      
                
                Log.d("SppControlService", "Youtube is background!");
                service.removeOverlay();
            }
        } else {
            
            if(!service.commonData.isYoutubeOn()) {
                service.commonData.setYoutubeOn(true);
                service.sendToHost(">>APK,YOUTUBE,ON\n");
                
                Log.d("SppControlService", "Youtube is foreground!");
                Message msg = new Message();
                msg.what = 11;
                service.messageHandler.sendMessage(msg);
            }
        }
        
        
        // 連線中持續每500ms檢查一次
        if(service.connected) {
            // youtubeHandler must be set whenever connected is true, because it is used here
            // without a null check.
            service.youtubeHandler.postDelayed(service.youtubeTask, 500);
        }
    }
}
