/*
 * A lazily created singleton whose public fields stay null until init(Context) fills them from the
 * system settings, Build, the default Locale and the package manager.
 */
package com.my.texttomp3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device and app facts sent as the base fields of every server request; filled by init() at app start.
 */
public class AppInfo {

    private static AppInfo instance;

    public String deviceId;
    public String osId;
    public String language;
    public String deviceFlag;
    public String appVersion;
    public String userAgent;

    /**
     * synchronized so that two threads asking at the same time still share one instance.
     */
    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public void init(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: API level 28 gives android28.
        osId = "android" + Build.VERSION.SDK_INT;
        language = Locale.getDefault().toString();
        deviceFlag = Build.DEVICE;
        userAgent = Build.MANUFACTURER + " " + Build.MODEL;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty rather than null when the package lookup fails.
            appVersion = "";
        }
    }
}
