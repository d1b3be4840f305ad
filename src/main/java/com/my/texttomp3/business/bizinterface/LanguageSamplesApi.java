/*
 * Requests the language sample data from the business server on a background thread and returns it
 * as a LanguageSamples model. The body holds only cmd and base, with no param block. The decrypted
 * reply is checked for status with org.json, then mapped in full onto the model with Gson.
 * Failures reach onError either as the server's descinfo or as the localized network error taken
 * from the context given to the constructor.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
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
 *  Gets the language samples.
 */
public class LanguageSamplesApi extends BizRequest {

    public LanguageSamplesApi(Context context) {
        this.context = context;
    }

    public interface LanguageSamplesCallback {
        void onSuccess(LanguageSamples languageSamples);

        void onError(String descinfo);
    }

    /**
     * The callback is captured by the anonymous Runnable, so it must stay effectively final. It is
     * invoked on the worker thread.
     */
    public void getLanguageSamples(LanguageSamplesCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1027;
                    int cmdID = 1027;
                    String descString = "GetLanguageSamples";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    // No param key is added here; the server receives only the command name and
                    // the base parameters.
                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

                    HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
                    // A longer connect timeout than the 20 seconds some other commands here use;
                    // it bounds only the connection phase.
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

                    // The reply is parsed twice: org.json here just to read status, then Gson on
                    // the same text to fill the model.
                    JSONObject value = new JSONObject(strRet);
                    String status = value.getString("status");
                    if (status.equals("0")) {
                        // Gson matches reply keys to LanguageSamples fields by name or serialized
                        // name and ignores keys with no matching field. Renaming a model field
                        // therefore silently leaves it unset.
                        LanguageSamples languageSamples = new com.google.gson.Gson().fromJson(strRet, LanguageSamples.class);
                        callback.onSuccess(languageSamples);
                    } else {
                        callback.onError(value.getString("descinfo"));
                    }
                } catch (Exception e) {
                    // Here the error is logged before the callback fires. Some other classes in
                    // this package call back first.
                    logRequestError(e.getMessage(), "GetLanguageSamples");
                    callback.onError(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
