/*
 * Logs a user in with an auth type, name and password. On success it fills the shared UserSession
 * singleton from the server's reply and saves it. userLogin posts an encrypted JSON envelope of
 * "cmd", the buildBaseParams "base" object and the three credentials on a new thread, then
 * decrypts and parses the response. The session is written before the callback fires, so onSuccess
 * can read the new userId and sessionId from UserSession. Both callback methods run on the worker
 * thread.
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

public class UserLoginApi extends BizRequest {
    public interface UserLoginCallback {
        void onSuccess(String descInfo);
        void onFailure(String descInfo);
    }

    public UserLoginApi(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; each call starts its own Thread, so overlapping logins each write the
     * session, and the last to save wins.
     */
    public void userLogin(final UserLoginCallback callback,
                          final String authType, final String authName,
                          final String authPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here c is 1004, the same string used as the cipher key below; t is the
                    // timestamp when the thread runs.
                    String strUrl = String.format("%sapi.php?c=1004&v=%s&t=%s&a=%s", "http://biz.example/tts/", "2.1",
                            DateUtils.getCompactTimestamp(), "texttomp3");
                    URL url = new URL(strUrl);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "UserLogin");
                    JSONObject base = buildBaseParams();
                    obj.put("base", base);
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Bounds only the connect phase, at 20 000 ms.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    // Encryption covers the whole JSON text, credentials included.
                    String params = StringCipher.encrypt(obj.toString(), "1004");

                    logRequestStart("UserLogin");
                    // The body must be written before getInputStream sends the request; it goes
                    // out as UTF-8 bytes.
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(params.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    String resultStr = "";
                    // An HTTP error status makes this throw, so the catch reports the network
                    // error.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String readLine = "";
                    // Lines are concatenated without terminators, so "ab\ncd" becomes "abcd"
                    // before decryption.
                    while ((readLine = br.readLine()) != null) {
                        resultStr = resultStr + readLine;
                    }

                    resultStr = StringCipher.decrypt(resultStr, "1004");
                    logRequestEnd("UserLogin");

                    JSONObject result = new JSONObject(resultStr);
                    String status = result.getString("status");
                    // Only the exact status "0" is success; for example "2" sends the server's
                    // descinfo to onFailure.
                    if (status.equals("0")) {
                        UserSession.getInstance(context).userId = result.getString("userid");
                        UserSession.getInstance(context).sessionId = result.getString("sid");
                        UserSession.getInstance(context).userName = result.getString("name");
                        // sex is parsed from text. A non-numeric value throws after userId,
                        // sessionId and userName are set in memory, and save() is then skipped.
                        UserSession.getInstance(context).sex = Integer.parseInt(result.getString("sex"));
                        UserSession.getInstance(context).qq = result.getString("qq");
                        UserSession.getInstance(context).wechat = result.getString("weixin");
                        UserSession.getInstance(context).phone = result.getString("telephone");
                        UserSession.getInstance(context).email = result.getString("email");
                        // Unlike the third-party login, the avatar comes from the reply's photo
                        // key. loginType and password are not touched here.
                        UserSession.getInstance(context).avatarUrl = result.getString("photo");
                        // Runs only after every reply field was read, so a missing key leaves the
                        // stored session as it was.
                        UserSession.getInstance(context).save();
                        callback.onSuccess(result.getString("descinfo"));
                    } else {
                        callback.onFailure(result.getString("descinfo"));
                    }
                } catch(Exception e){
                    // Any exception, including a missing reply key, reports the localized
                    // network_error string.
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "UserLogin");
                }
            }
        }).start();
    }
}
