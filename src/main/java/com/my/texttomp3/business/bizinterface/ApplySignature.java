/*
 * Hashes the first signing certificate, in its character form, with Md5Utils. It throws
 * NameNotFoundException when the package lookup fails.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;
import android.content.pm.PackageManager;

import com.my.util.Md5Utils;

/**
 * The app's signing certificate as the hex MD5 of its first signature, for the account-apply SDK.
 */
public class ApplySignature {

    public static String getSignature(Context context) throws PackageManager.NameNotFoundException {
        return Md5Utils.md5(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
    }
}
