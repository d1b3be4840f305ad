/*
 * Fetches a flat set of server-provided key/value settings and delivers them as a HashMap on a
 * background thread. getGrayControl sends an encrypted request with an empty param block, decrypts
 * the reply and copies every top-level key except status and descinfo into the map. A non-"0"
 * status passes descinfo to onError. Any exception is reported as the localized network error,
 * which reads the context stored by the constructor.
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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 *  Fetches the gray control key/value settings from the server.
 */

public class GrayControlApi extends BizRequest {

    private String secretKey = "YOUR_SECRET_KEY";
    public GrayControlApi(Context context) {
        this.context = context;
    }

    public interface GrayControlCallback {
        void onSuccess(HashMap<String, String> userPrivilege);

        void onError(String descinfo);
    }

    /**
     * Returns immediately. The request and both callbacks run on the new thread, not the caller's.
     */
    public void getGrayControl(final GrayControlCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1017;
                    int cmdID = 1017;
                    String descString = "GrayControl";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

                    // The param object is sent empty because the command takes no arguments beyond
                    // the base block, but the key is still present in the body.
                    JSONObject param = new JSONObject();
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
                    conn.setConnectTimeout(20000 /* milliseconds */ );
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

                    // The reply is read with org.json so that all of its top-level keys can be
                    // walked below, whatever they are named.
                    JSONObject value = new JSONObject(strRet);
                    String status = value.getString("status");
                    if (status.equals("0")) {
                        HashMap<String, String> resultMap = new HashMap<String, String>();
                        // keys() iterates the reply's top-level names, and the HashMap keeps no
                        // order. Callers must look settings up by name rather than rely on order.
                        Iterator<String> it = value.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // getString turns non-string values such as numbers or booleans into
                            // their text, so every map value is a string; for example, a reply
                            // value of 1 becomes "1".
                            String content = value.getString(key);
                            // status and descinfo are reply metadata, not settings. For example,
                            // {"status":"0","descinfo":"ok","a":"1"} yields the map {a=1}, and a
                            // reply with only status and descinfo yields an empty map rather than
                            // an error.
                            if (!key.equals("status") && !key.equals("descinfo")) {
                                resultMap.put(key, content);
                            }
                        }
                        callback.onSuccess(resultMap);
                    } else {
                        // A non-"0" status sends the server's descinfo text. If descinfo is
                        // missing, getString throws and the catch reports the network error
                        // instead.
                        callback.onError(value.getString("descinfo"));
                    }
                } catch (Exception e) {
                    callback.onError(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "GrayControl");
                }
            }
        }).start();
    }
}
