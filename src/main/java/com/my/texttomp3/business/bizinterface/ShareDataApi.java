/*
 * Uploads the metadata of a shared audio item to the business server and returns the address of
 * its share page, on a background thread. uploadShareData packs the audio and lyric URLs, title,
 * description, voice, background music, creator and the two integer counts into the param block.
 * It then encrypts, POSTs and decrypts as the other commands here do. On a "0" status it builds
 * the page URL from the reply's ID. Otherwise it passes descinfo to onError, and exceptions become
 * the localized network error from the constructor's context.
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
 *  Uploads shared audio data and returns the URL of its share page.
 */
public class ShareDataApi extends BizRequest {

    public ShareDataApi(Context context) {
        this.context = context;
    }

    public interface ShareDataCallback {
        void onSuccess(String path);

        void onError(String descinfo);
    }

    /**
     * All arguments are captured by the Runnable, so they must stay effectively final. With
     * org.json, putting a null value removes the key, so a null string argument is simply left out
     * of param rather than sent as null.
     */
    public void uploadShareData(String audioUrl, String lrcUrl, String title, String description, int textLength,
            String voicename, String musicname, String creator, int totalTime, ShareDataCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1015;
                    int cmdID = 1015;
                    String descString = "ShareDataUpload";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

                    JSONObject param = new JSONObject();
                    param.put("audiourl", audioUrl);
                    param.put("lrcurl", lrcUrl);
                    param.put("title", title);
                    param.put("creator", creator);
                    // The integer values are sent as decimal strings, not JSON numbers; for
                    // example, a totalTime of 125 is sent as "125". musicname goes out under the
                    // key bgmusic.
                    param.put("totaltime", String.format("%d", totalTime));
                    param.put("description", description);
                    param.put("voicename", voicename);
                    param.put("bgmusic", musicname);
                    param.put("textlength", String.format("%d", textLength));
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
                    // Only the connect phase is bounded, at 20 seconds.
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

                    JSONObject value = new JSONObject(strRet);
                    String status = value.getString("status");
                    if (status.equals("0")) {
                        // The reply key ID is matched case-sensitively and is inserted into the
                        // fixed share-page address as the id query value; for example, an ID of 42
                        // gives id=42. A reply without ID throws and is reported as a network
                        // error.
                        String webpath = String.format("http://www.app.example/share/index.php?id=%s", value.getString("ID"));
                        callback.onSuccess(webpath);
                    } else {
                        callback.onError(value.getString("descinfo"));
                    }
                } catch (Exception e) {
                    // As in the other commands, any failure reaches the caller only as the generic
                    // localized network message, while the exception text goes to the request log.
                    callback.onError(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "ShareDataUpload");
                }
            }
        }).start();
    }
}
