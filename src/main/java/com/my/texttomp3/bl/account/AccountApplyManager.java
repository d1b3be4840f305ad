package com.my.texttomp3.bl.account;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ap.nativeloader.AccountApply;
import com.my.texttomp3.AppInfo;
import com.my.texttomp3.business.bizinterface.ApplySignature;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.util.log.DebugLog;

public class AccountApplyManager {

    public static void applyAccount(final Context context) {

        boolean isNo3ApplyOpen = RemoteConfig.getInstance(context).isNo3ApplyOpen();
        if (!isNo3ApplyOpen) {
            return;
        }

        final long now = System.currentTimeMillis();
        final long lastTime = AppSettings.getInstance(context).getLastApplyTime();
        if (now - lastTime > RemoteConfig.getInstance(context).getNo3ApplyTimeSpan() * 60 * 1000) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        String deviceId = AppInfo.getInstance().deviceId;
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String imsi = telephonyManager.getSubscriberId();
                        String signature = ApplySignature.getSignature(context);

                        DebugLog.log("ApplyManage", "enter");

                        // set apply time
                        AppSettings.getInstance(context).setLastApplyTime(now);

                        int res = AccountApply.applyAccount(context, deviceId, imsi, signature);
                        if (res == 0) {
                            DebugLog.log("ApplyManage", "success");
                        } else {
                            DebugLog.log("ApplyManage", "fail");
                        }

                    } catch (Exception ex) {
                        DebugLog.log("ApplyManage", "exception");
                    }


                }
            });

            thread.start();
        }
    }
}
