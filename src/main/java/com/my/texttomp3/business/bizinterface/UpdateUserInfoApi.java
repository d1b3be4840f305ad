/*
 * Uploads the profile held in the shared UserSession singleton to the business server.
 * updateUserInfo reads the session's name, sex, contact fields and avatar when the worker thread
 * runs. It wraps them with the buildBaseParams "base" object in an encrypted JSON envelope, posts
 * it and decrypts the reply. The session is left unchanged either way, and the outcome reaches the
 * caller only through the callback, on the worker thread.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.UserSession;
import com.my.util.DateUtils;
import com.my.util.StringCipher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateUserInfoApi extends BizRequest {
    public interface UpdateUserInfoCallback {
        void onSuccess(String descInfo);
        void onFailure(String descInfo);
    }

    public UpdateUserInfoApi(Context context) {
        this.context = context;
    }

    /**
     * The UserSession fields are read inside the thread, so changes made after this call but
     * before the thread reaches them are also sent.
     */
    public void updateUserInfo(final UpdateUserInfoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here c is 1005, the same string used as the cipher key below.
                    String strUrl = String.format("%sapi.php?c=1005&v=%s&t=%s&a=%s", "http://biz.example/tts/", "2.1",
                            DateUtils.getCompactTimestamp(), "texttomp3");
                    URL url = new URL(strUrl);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "UpdateUserInfo");
                    JSONObject base = buildBaseParams();
                    obj.put("base", base);
                    JSONObject param = new JSONObject();
                    param.put("name", UserSession.getInstance(context).userName);
                    // sex is put as the session's int, so it goes out as a JSON number, while the
                    // login replies carry it as text.
                    param.put("sex", UserSession.getInstance(context).sex);
                    param.put("qq", UserSession.getInstance(context).qq);
                    param.put("telephone", UserSession.getInstance(context).phone);
                    param.put("weixin", UserSession.getInstance(context).wechat);
                    param.put("email", UserSession.getInstance(context).email);
                    // A null session field is dropped from the JSON, because org.json put removes
                    // a key whose value is null.
                    param.put("photo", UserSession.getInstance(context).avatarUrl);
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Bounds only the connect phase, at 20 000 ms.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    String params = StringCipher.encrypt(obj.toString(), "1005");

                    logRequestStart("UpdateUserInfo");
                    // The body is written before getInputStream, which sends the request; the
                    // encrypted text goes out as UTF-8 bytes.
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(params.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    String resultStr = "";
                    // An HTTP error status makes this throw and reach the catch.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String readLine = "";
                    // Reply lines are joined without terminators before decryption; an empty body
                    // gives an empty string.
                    while ((readLine = br.readLine()) != null) {
                        resultStr = resultStr + readLine;
                    }

                    resultStr = StringCipher.decrypt(resultStr, "1005");
                    logRequestEnd("UpdateUserInfo");

                    JSONObject result = new JSONObject(resultStr);
                    String status = result.getString("status");
                    // Only the exact status "0" is success, and both branches pass along the
                    // server's descinfo.
                    if (status.equals("0")) {
                        callback.onSuccess(result.getString("descinfo"));
                    } else {
                        callback.onFailure(result.getString("descinfo"));
                    }
                } catch(Exception e){
                    // Any exception, including a reply without descinfo, reports the localized
                    // network_error string.
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "UpdateUserInfo");
                }
            }
        }).start();
    }
}
