/*
 * Creates a PayPal recharge order on the server and returns the server's message and the trade
 * number, on a background thread. createPaypalOrder puts fee, nonce, currency and a localized
 * description into the param block, encrypts and POSTs the body, then decrypts the reply. A "0"
 * status passes descinfo and tradeno to onSuccess; any other status passes descinfo to onError.
 * Exceptions become the localized network error, which reads the context set in the constructor.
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

/**
 *  Creates a PayPal recharge order and returns its trade number.
 */
public class PaypalOrderApi extends BizRequest {

    public PaypalOrderApi(Context context) {
        this.context = context;
    }

    public interface PaypalOrderCallback {
        void onSuccess(String descinfo, String tradeno);

        void onError(String descinfo);
    }

    /**
     * nonce and currency are sent unchanged. The callback runs on the worker thread, after the
     * constructor's context has been used to read the description and error strings.
     */
    public void createPaypalOrder(final PaypalOrderCallback callback, final double fee, final String nonce, final String currency) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1023;
                    int cmdID = 1023;
                    String descString = "PaypalOrder";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

                    JSONObject param = new JSONObject();
                    // fee is sent as text with six decimals; for example, 1.5 becomes "1.500000".
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    param.put("fee", String.format("%f", fee));
                    param.put("nonce", nonce);
                    param.put("currency", currency);
                    // The order description comes from a string resource, so its text depends on
                    // the device language at the moment of the request.
                    param.put("descinfo", context.getString(R.string.recharge_by_paypal));
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
                    conn.setConnectTimeout(40000 /* milliseconds */ );
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    String encryptedString = StringCipher.encrypt(obj.toString(), "" + version);

                    logRequestStart(descString);

                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(encryptedString.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    InputStream is = conn.getInputStream();
                    String line;
                    String rst = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    while ((line = reader.readLine()) != null) {
                        rst += line;
                    }


                    String strRet = StringCipher.decrypt(rst, "" + version);

                    logRequestEnd(descString);

                    JSONObject value = new JSONObject(strRet);
                    String status = value.getString("status");
                    if (status.equals("0")) {
                        // Both keys are read before onSuccess runs. A success reply without
                        // tradeno throws here and is reported through the catch as a network
                        // error.
                        callback.onSuccess(value.getString("descinfo"), value.getString("tradeno"));
                    } else {
                        callback.onError(value.getString("descinfo"));
                    }
                } catch (Exception e) {
                    // Every exception path gives the same message, so a network failure cannot be
                    // told apart from an unreadable reply.
                    callback.onError(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "PaypalOrder");
                }
            }
        }).start();
    }
}
