/*
 * Exchanges coin and purchase state with the business server. The client posts its music ids, coin
 * values, speaker and ad-removal values, and the server's values come back through the callback.
 * updateCoinsInfo builds an encrypted JSON envelope of "cmd", the buildBaseParams "base" object
 * and a "param" object. It posts the envelope on a background thread, then decrypts and parses the
 * reply. It reads and writes no shared session state; applying the returned values is left to the
 * callback, which runs on the worker thread.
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

public class UpdateCoinsInfoApi extends BizRequest {
    /**
     * onSuccess receives all five values as the reply's raw strings, unparsed.
     */
    public interface UpdateCoinsInfoCallback {
        void onSuccess(String delAds, String coins, String musicIds,
                       String speaker, String coinsUpdateIndex);
        void onFailure(String descInfo);
    }

    public UpdateCoinsInfoApi(Context context) {
        this.context = context;
    }

    /**
     * All values are strings. descInfo and anchorName are optional, and null leaves them out of
     * the request. The call returns at once while a new Thread does the work.
     */
    public void updateCoinsInfo(final UpdateCoinsInfoCallback callback,
                                final String clientMusicIds, final String serverUpdateIndexInClient,
                                final String serverCoinsInClient, final String clientCoins,
                                final String clientSpeaker, final String clientDelAds,
                                final String descInfo, final String anchorName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here c is 1007, the same string used as the cipher key below; t is the
                    // timestamp when the thread runs.
                    String strUrl = String.format("%sapi.php?c=1007&v=%s&t=%s&a=%s", "http://biz.example/tts/", "2.1",
                            DateUtils.getCompactTimestamp(), "texttomp3");
                    URL url = new URL(strUrl);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "UpdateCoinsInfo");
                    JSONObject base = buildBaseParams();
                    obj.put("base", base);
                    JSONObject param = new JSONObject();
                    param.put("clientmusicids", clientMusicIds);
                    param.put("serverupdateindexinclient", serverUpdateIndexInClient);
                    param.put("servercoinsinclient", serverCoinsInClient);
                    param.put("clientcoins", clientCoins);
                    param.put("clientspeaker", clientSpeaker);
                    param.put("clientdelads", clientDelAds);
                    // These null checks keep the two optional keys out of the param object.
                    if (descInfo != null) {
                        param.put("descinfo", descInfo);
                    }
                    if (anchorName != null) {
                        param.put("anchorname", anchorName);
                    }
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Bounds only the connect phase, at 20 000 ms.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    String params = StringCipher.encrypt(obj.toString(), "1007");

                    logRequestStart("UpdateCoinsInfo");
                    // The body must be written before getInputStream sends the request; the
                    // encrypted text is sent as UTF-8 bytes.
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(params.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    String resultStr = "";
                    // An HTTP error status makes getInputStream throw, which reaches the catch and
                    // reports the network error.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String readLine = "";
                    // Lines are joined without their terminators, so "ab\ncd" becomes "abcd"
                    // before decryption.
                    while ((readLine = br.readLine()) != null) {
                        resultStr = resultStr + readLine;
                    }

                    resultStr = StringCipher.decrypt(resultStr, "1007");
                    logRequestEnd("UpdateCoinsInfo");

                    JSONObject result = new JSONObject(resultStr);
                    String status = result.getString("status");
                    // Only the exact status "0" is success; anything else forwards the server's
                    // descinfo.
                    if (status.equals("0")) {
                        // If any of the five keys is missing, getString throws, so a "0" status
                        // with an incomplete reply still ends in onFailure with the network-error
                        // text.
                        callback.onSuccess(result.getString("delads"),
                                result.getString("coins"), result.getString("musicids"),
                                result.getString("speaker"), result.getString("coinsupdateindex"));
                    } else {
                        callback.onFailure(result.getString("descinfo"));
                    }
                } catch(Exception e){
                    // Every exception, whether from the connection, the cipher or JSON parsing,
                    // reports the localized network_error string; the exception message goes only
                    // to logRequestError.
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "UpdateCoinsInfo");
                }
            }
        }).start();
    }
}
