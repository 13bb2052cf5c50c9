/*
 * Chooses what the start screen opens next. On first use it clears the first-use flag, turns off
 * server mode in appData and opens FirstUseGuideActivity. Otherwise it defers to
 * startNextActivity.
 */
package com.galmeren.bluetoothspp.activity;

import android.content.Intent;

//检查首次使用（仅在第一次使用时给用户显示首次使用的指导界面）
class FirstUseCheckRunnable implements Runnable {

    final StartActivity activity;

    FirstUseCheckRunnable(StartActivity startActivity) {
        this.activity = startActivity;
    }

    @Override
    public void run() {
        // 开始首次使用检测
        Intent intent = new Intent();
        if (activity.isFirstUse()) {
            // 保存“首次使用”参数
            activity.prefsEditor.putBoolean("IS_FIRST_USE", false);
            activity.prefsEditor.commit();
            activity.appData.setServerMode(false);
            // 显示首次使用导航
            intent.setClass(activity, FirstUseGuideActivity.class);
            activity.startActivity(intent);
        } else {
            activity.startNextActivity();
        }
    }

}
