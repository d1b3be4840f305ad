package com.my.texttomp3.business.bizinterface;

import android.content.Context;
import android.os.SystemClock;

import com.my.texttomp3.AppInfo;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.voicedata.UserSession;
import com.my.util.LocaleFlags;

import org.json.JSONObject;

public class BizRequest {
    public Context context;
    protected static final String TAG = "BizRequest";

    private long requestStartTime = 0;

    public JSONObject buildBaseParams(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("userid", UserSession.getInstance(this.context).userId);
            obj.put("sid", UserSession.getInstance(this.context).sessionId);
            obj.put("deviceid", AppInfo.getInstance().deviceId);
            obj.put("osid", AppInfo.getInstance().osId);
            obj.put("userid", UserSession.getInstance(this.context).userId);
            obj.put("sid", UserSession.getInstance(this.context).sessionId);
            obj.put("lg", AppInfo.getInstance().language);
            obj.put("df", AppInfo.getInstance().deviceFlag);
            obj.put("version", AppInfo.getInstance().appVersion);
            obj.put("ua",AppInfo.getInstance().userAgent);

        } catch (Exception e) {}

        return obj;
    }


    protected void logRequestStart(String command){

        EventLogger.logEvent(context, "bizRequestStart", LocaleFlags.getCurrentLocale() + " command: "+command);
        this.requestStartTime = SystemClock.elapsedRealtime();

    }

    protected void logRequestEnd(String command){

        EventLogger.logEvent(context, "bizRequestEnd", LocaleFlags.getCurrentLocale() + " command: "+command+" Spend time: "+ (SystemClock.elapsedRealtime() - this.requestStartTime));

    }

    protected void logRequestError(String error, String command){

        EventLogger.logEvent(context, "bizRequestError", LocaleFlags.getCurrentLocale() + " command: "+command+" Error: "+error);

    }
}
