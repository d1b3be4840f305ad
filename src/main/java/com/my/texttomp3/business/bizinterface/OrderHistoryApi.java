/*
 * Fetches the signed-in account's order history on a background thread and hands it back as a
 * HistoryOrder model. The request body holds only cmd and base. The decrypted reply is mapped
 * straight onto HistoryOrder with Gson, and the model's status decides between onSuccess and
 * onError. Exceptions are logged twice and then reported as the localized network error, using the
 * context stored by the constructor.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;
import com.my.util.DateUtils;
import com.my.util.StringCipher;
import com.my.util.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 *  Get order history
 *
 */
public class OrderHistoryApi extends BizRequest {

    public OrderHistoryApi(Context context) {
        this.context = context;
    }

    public interface OrderHistoryCallback {
        void onSuccess(HistoryOrder order);

        void onError(String descinfo);
    }

    /**
     * Returns at once. The callback is invoked on the worker thread and must stay effectively
     * final because the Runnable captures it.
     */
    public void getOrderHistory(OrderHistoryCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1026;
                    int cmdID = 1026;
                    String descString = "GetOrderHistory";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    // No param block is added; the command needs only the base parameters.
                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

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

                    // Unlike most commands here, there is no org.json pass: the whole reply goes
                    // straight to Gson. A null result from empty text, or a null status in the
                    // model, throws and is reported as a network error.
                    HistoryOrder historyOrder = new com.google.gson.Gson().fromJson(strRet, HistoryOrder.class);
                    if (historyOrder.getStatus().equals("0")) {
                        callback.onSuccess(historyOrder);
                    } else {
                        // The error text is whatever the model holds for descinfo, so a reply
                        // without that key gives onError whatever value the model returns for the
                        // missing field.
                        callback.onError(historyOrder.getDescinfo());
                    }
                } catch (Exception e) {
                    // The failure goes to both the general logger and the request log before the
                    // callback runs.
                    Logger.error(TAG, "err: " + e.getMessage());
                    logRequestError(e.getMessage(), "GetOrderHistory");
                    callback.onError(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
