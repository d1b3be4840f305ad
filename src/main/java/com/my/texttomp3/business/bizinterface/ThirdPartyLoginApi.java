/*
 * Sends a third-party login request to the business server on a background thread. When the server
 * reports success, it copies the returned profile into the shared UserSession singleton and saves
 * it. thirdPartyLogin builds a JSON envelope from a "cmd" name, the "base" object from
 * buildBaseParams and a "param" object of the caller's fields. It encrypts the envelope with
 * StringCipher, posts it, then decrypts and parses the reply. Every outcome, including a thrown
 * exception, ends in a callback method, which runs on the worker thread rather than the caller's.
 */
package com.my.texttomp3.business.bizinterface;

import android.content.Context;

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

public class ThirdPartyLoginApi extends BizRequest {
    /**
     * onSuccess and server-side failures receive the reply's "descinfo" text, but onFailure gets
     * the literal "Exception" when anything throws.
     */
    public interface ThirdPartyLoginCallback {
        void onSuccess(String descInfo);
        void onFailure(String descInfo);
    }

    public ThirdPartyLoginApi(Context context) {
        this.context = context;
    }

    /**
     * Returns at once and runs the request on a new Thread for each call, so two quick calls
     * overlap and whichever reaches save() last decides the stored session. A null argument leaves
     * its key out of the JSON, because org.json put removes a key whose value is null.
     */
    public void thirdPartyLogin(final ThirdPartyLoginCallback callback,
                                final String authType, final String authName,
                                final String authPassword, final String name,
                                final String sex, final String qq, final String telephone,
                                final String weixin, final String email, final String photo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example query: c=1009, v=2.1, a=texttomp3, and t taken from
                    // DateUtils.getCompactTimestamp() when the thread runs, so each request URL
                    // differs only by that timestamp.
                    String strUrl = String.format("%sapi.php?c=1009&v=%s&t=%s&a=%s", "http://biz.example/tts/", "2.1",
                            DateUtils.getCompactTimestamp(), "texttomp3");
                    URL url = new URL(strUrl);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "ThirdPartyLogin");
                    JSONObject base = buildBaseParams();
                    obj.put("base", base);
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    param.put("name", name);
                    param.put("sex", sex);
                    param.put("qq", qq);
                    param.put("telephone", telephone);
                    param.put("weixin", weixin);
                    param.put("email", email);
                    param.put("photo", photo);
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Bounds only the connect phase, at 20 000 ms; reading the reply is not
                    // limited by this setting.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    // The whole JSON text is encrypted as one string, and the key is the same
                    // string as the c value in the URL.
                    String params = StringCipher.encrypt(obj.toString(), "1009");

                    logRequestStart("ThirdPartyLogin");
                    // The body must be written before getInputStream, which sends the request and
                    // reads the response; the encrypted text goes out as UTF-8 bytes.
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(params.getBytes("utf8"));
                    outStream.flush();
                    outStream.close();

                    String resultStr = "";
                    // For an HTTP error status getInputStream throws, so the catch below reports
                    // failure.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String readLine = "";
                    // readLine drops line terminators, so a reply of "ab\ncd" becomes "abcd"
                    // before decryption; an empty body leaves an empty string.
                    while ((readLine = br.readLine()) != null) {
                        resultStr = resultStr + readLine;
                    }

                    resultStr = StringCipher.decrypt(resultStr, "1009");
                    logRequestEnd("ThirdPartyLogin");

                    JSONObject result = new JSONObject(resultStr);
                    String status = result.getString("status");
                    // Only the exact string "0" counts as success; any other status, for example
                    // "1", passes the server's descinfo to onFailure.
                    if (status.equals("0")) {
                        UserSession.getInstance(context).userId = result.getString("userid");
                        UserSession.getInstance(context).sessionId = result.getString("sid");
                        UserSession.getInstance(context).userName = result.getString("name");
                        // sex arrives as text and is parsed to int. A value like "" or "m" throws
                        // after userId, sessionId and userName are already set in memory; save()
                        // is then skipped, so only the in-memory session holds those changes.
                        UserSession.getInstance(context).sex = Integer.parseInt(result.getString("sex"));
                        UserSession.getInstance(context).qq = result.getString("qq");
                        UserSession.getInstance(context).wechat = result.getString("weixin");
                        UserSession.getInstance(context).phone = result.getString("telephone");
                        UserSession.getInstance(context).email = result.getString("email");
                        // The avatar comes from the caller's photo argument, not from the reply.
                        UserSession.getInstance(context).avatarUrl = photo;
                        // save() runs only after every reply field was read, so a missing key
                        // (getString throws) leaves the stored session as it was.
                        UserSession.getInstance(context).save();
                        callback.onSuccess(result.getString("descinfo"));
                    } else {
                        callback.onFailure(result.getString("descinfo"));
                    }
                } catch(Exception e){
                    // Any exception, including a missing reply key, reports the literal
                    // "Exception"; the exception message itself goes only to logRequestError.
                    callback.onFailure("Exception");
                    logRequestError(e.getMessage(), "ThirdPartyLogin");
                }
            }
        }).start();
    }
}
