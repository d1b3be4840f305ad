/*
 * Asks the business server to create a payment order for a given fee. The server's order fields
 * (partnerid, prepayid, noncestr, timestamp, packagevalue, sign) come back through the callback as
 * unchanged strings. wxPayOrder builds an encrypted JSON envelope with cmd "WXPayOrder", the
 * buildBaseParams "base" object, the fee, a fixed neednotifyadd flag and a localized description.
 * It posts the envelope on a new thread and decrypts the reply. No session state is read or
 * written.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.util.DateUtils;
import com.my.util.StringCipher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WxPayOrderApi extends BizRequest {
    public interface WxPayOrderCallback {
        void onSuccess(String partnerId, String prepayId, String nonceStr,
                       String timestamp, String packageValue, String sign);
        void onFailure(String descInfo);
    }

    public WxPayOrderApi(Context context) {
        this.context = context;
    }

    /**
     * No range check is made on fee, so zero or negative values are sent as given. The call
     * returns at once.
     */
    public void wxPayOrder(final WxPayOrderCallback callback, final double fee) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here c is 1010, the same string used as the cipher key below.
                    String strUrl = String.format("%sapi.php?c=1010&v=%s&t=%s&a=%s", "http://biz.example/tts/", "2.1",
                            DateUtils.getCompactTimestamp(), "texttomp3");
                    URL url = new URL(strUrl);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "WXPayOrder");
                    JSONObject base = buildBaseParams();
                    obj.put("base", base);
                    JSONObject param = new JSONObject();
                    // %f always prints six decimals in the default locale: 12.5 becomes
                    // "12.500000", or "12,500000" where the locale uses a comma separator.
                    param.put("fee", String.format("%f", fee));
                    param.put("neednotifyadd", "1");
                    // The description is the localized recharge_by_wechat string, so its text
                    // follows the device language.
                    param.put("descinfo", context.getString(R.string.recharge_by_wechat));
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Bounds only the connect phase, at 20 000 ms.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    String params = StringCipher.encrypt(obj.toString(), "1010");

                    logRequestStart("WXPayOrder");
                    // The body must be written before getInputStream sends the request; it goes
                    // out as UTF-8 bytes.
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(params.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    String resultStr = "";
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String readLine = "";
                    // Lines are joined without terminators before decryption; an empty body gives
                    // an empty string.
                    while ((readLine = br.readLine()) != null) {
                        resultStr = resultStr + readLine;
                    }

                    resultStr = StringCipher.decrypt(resultStr, "1010");
                    logRequestEnd("WXPayOrder");

                    JSONObject result = new JSONObject(resultStr);
                    String status = result.getString("status");
                    // Only the exact status "0" is success.
                    if (status.equals("0")) {
                        // All six keys are required. If one is missing, getString throws, so the
                        // call ends in onFailure with the network_error text even though the
                        // status was "0".
                        callback.onSuccess(result.getString("partnerid"), result.getString("prepayid"),
                                result.getString("noncestr"), result.getString("timestamp"),
                                result.getString("packagevalue"), result.getString("sign"));
                    } else {
                        callback.onFailure(result.getString("descinfo"));
                    }
                } catch(Exception e){
                    // Every exception reports the localized network_error string, and the
                    // exception message goes only to logRequestError.
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "WXPayOrder");
                }
            }
        }).start();
    }
}
