/*
 * Runs an Alipay payment for an amount. pay shows a progress dialog and asks AlipayOrderRequest
 * for an order. From the returned partner, seller, trade number and notify URL it builds an order
 * string, signs it with the returned key and hands it to the SDK's PayTask on a new thread. The
 * result comes back through payResultHandler, which parses it with PayResult, shows a toast and,
 * on the success status, has PayInfoManager sync coin info; order-creation errors are toasted
 * through toastHandler. One shared instance holds the latest context and amount, and every pay
 * call overwrites them.
 */
package com.my.texttomp3.bl.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.my.texttomp3.business.bizinterface.AlipayOrderRequest;
import com.my.texttomp3.bl.settings2.RemoteConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlipayHelper {
    private static AlipayHelper instance;
    private double amount;
    private Context context;
    /**
     * Both handlers are bound to the looper of the thread that first builds the singleton, so
     * getInstance must first run on a thread with a looper. PayTask results and order errors are
     * delivered on that thread.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1, set by the pay thread, is handled; obj holds the raw PayTask.pay
            // result.
            if (msg.what == 1) {
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.parseResult();
                String resultStatus = payResult.getResultStatus();
                // Status "9000" is the only branch that syncs coin info with the server; "8000"
                // and every other status only show a toast.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(AlipayHelper.this.context, "", Toast.LENGTH_SHORT).show();
                    PayInfoManager.getInstance(AlipayHelper.this.context).syncPayInfo();
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(AlipayHelper.this.context, "支付结果确认中", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AlipayHelper.this.context, "", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(AlipayHelper.this.context, (String) message.obj, Toast.LENGTH_LONG).show();
        }
    };

    private AlipayHelper(Context context) {
        this.context = context;
    }

    /**
     * The first context is kept and later arguments are ignored, which is why pay replaces the
     * stored one.
     */
    public static synchronized AlipayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AlipayHelper(context);
        }
        return instance;
    }

    private String buildOrderInfo(String subject, String body, String price, String partner, String sellerId, String tradeNo, String notifyUrl) {
        // E.g. price "2.0" with a rate of 6.5 gives total_fee "13.0"; a non-numeric price throws
        // NumberFormatException.
        String totalFee = (Float.parseFloat(price) * RemoteConfig.getInstance(this.context).getUsdExchangeRate()) + "";
        // Every value is quoted and joined with '&', and this exact string is both signed and
        // sent, so any change alters the signed input.
        return "partner=\"" + partner + "\""
                + "&seller_id=\"" + sellerId + "\""
                + "&out_trade_no=\"" + tradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + totalFee + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\""
                + "&return_url=\"m.alipay.com\"";
    }

    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    public static boolean isAlipayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Only checks that some app resolves the alipays scheme for a VIEW intent; nothing is
        // started.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private String sign(String content, String key) {
        return RsaSigner.sign(content, key);
    }

    public void pay(final double amount, Context context) {
        // Overwrites shared state, so the latest call's context is the one the toasts use, and it
        // must be an Activity for the PayTask cast.
        this.context = context;
        this.amount = amount;
        final ProgressDialog progressDialog = ProgressDialog.show(this.context, null, "");
        new AlipayOrderRequest(this.context).createAlipayOrder(new AlipayOrderRequest.AlipayOrderCallback() {
            @Override
            public void onFailure(String message) {
                progressDialog.dismiss();
                Message msg = new Message();
                msg.obj = message;
                AlipayHelper.this.toastHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String partner, String sellerId, String tradeNo, String notifyUrl, String signKey) {
                progressDialog.dismiss();
                String orderInfo = AlipayHelper.this.buildOrderInfo("", "", amount + "", partner, sellerId, tradeNo, notifyUrl);
                String sign = AlipayHelper.this.sign(orderInfo, signKey);
                try {
                    // The signature is URL-encoded before it goes into the pay string; on
                    // UnsupportedEncodingException the unencoded value is kept.
                    sign = URLEncoder.encode(sign, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + AlipayHelper.this.getSignType();
                // PayTask.pay is a blocking call, so it runs on a new thread and its result is
                // posted back through payResultHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = new PayTask((Activity) AlipayHelper.this.context).pay(payInfo, true);
                        Message message = new Message();
                        message.what = 1;
                        message.obj = result;
                        AlipayHelper.this.payResultHandler.sendMessage(message);
                    }
                }).start();
            }
        }, this.amount);
    }
}
