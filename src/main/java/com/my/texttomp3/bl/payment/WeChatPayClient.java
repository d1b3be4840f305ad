/*
 * Starts a WeChat in-app payment. WxPayOrderApi supplies a signed prepay order, its fields are
 * copied into a PayReq, and the PayReq is sent through the WeChat SDK. A progress dialog shows
 * meanwhile, and a toast appears when the order request fails. One shared instance keeps the SDK
 * handle made from the first Context, while startPayment replaces the stored context so the dialog
 * and toast appear on the caller's screen. refreshAppState asks PayInfoManager to sync payment
 * info using whichever context was stored last.
 */
package com.my.texttomp3.bl.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.my.texttomp3.business.bizinterface.WxPayOrderApi;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class WeChatPayClient {
    private static WeChatPayClient instance;

    private IWXAPI api;
    private Context context;
    private PayReq payReq;
    private double amount;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance; the
     * toast uses the context current when the message is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
        }
    };

    private WeChatPayClient(Context context) {
        this.context = context;

        api = WXAPIFactory.createWXAPI(this.context, "YOUR_WECHAT_APP_ID");
    }

    public static synchronized WeChatPayClient getInstance(Context context) {
        if(instance == null) {
            instance = new WeChatPayClient(context);
        }

        return instance;
    }

    /**
     * Scans every installed package for the WeChat package name; a null list gives false.
     */
    public static boolean isWeChatInstalled(Context ctx){
        List<PackageInfo> packageInfo = ctx.getPackageManager()
                .getInstalledPackages(0);
        if (packageInfo != null) {
            for (int i = 0; i < packageInfo.size(); i++) {
                String pn = packageInfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }

    public void startPayment(double amount, Context context) {
        this.context = context;
        this.amount = amount;
        final ProgressDialog dialog = ProgressDialog.show(this.context, null, "获取订单中...");

        WxPayOrderApi wxPayOrderApi = new WxPayOrderApi(this.context);
        wxPayOrderApi.wxPayOrder(new WxPayOrderApi.WxPayOrderCallback() {

            @Override
            public void onSuccess(String partnerId, String prepayId,
                                  String nonceStr, String timeStamp, String package_value,
                                  String sign) {
                payReq = new PayReq();
                payReq.appId = "YOUR_WECHAT_APP_ID";
                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = package_value;
                payReq.sign = sign;
                payReq.extData = "app data";

                Log.d("PAY_GET", "PayReq end");

                // registerApp runs on every successful order, just before sendReq.
                api.registerApp("YOUR_WECHAT_APP_ID");
                api.sendReq(payReq);

                dialog.dismiss();
            }

            @Override
            public void onFailure(String errorStr) {
                dialog.dismiss();
                // The failure text goes through the handler, so the toast is shown on the
                // handler's thread rather than on the callback's thread.
                Message msg = new Message();
                msg.obj = errorStr;
                handler.sendMessage(msg);
            }
        }, amount);
    }

    public void refreshAppState() {
        PayInfoManager.getInstance(context).syncPayInfo();
    }
}
