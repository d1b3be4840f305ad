/*
 * Sends a forgotten-password request for one e-mail account to the business server and reports the
 * server's answer through ForgetPasswordCallback. The work runs on a new background thread.
 * forgetPassword builds a JSON body of cmd, base and param, encrypts it with StringCipher keyed by
 * the version number, and POSTs it. It then decrypts the reply and branches on its status field.
 * The context passed to the constructor is stored in the inherited field and is read in the error
 * path for the localized message, so it must be non-null before a request fails.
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
 *  Asks the server to handle a forgotten password for an e-mail account.
 */
public class ForgetPasswordApi extends BizRequest {

    public ForgetPasswordApi(final Context context) {
        this.context = context;
    }

    public interface ForgetPasswordCallback {
        void onSuccess(String status);
        void onError(String status);
    }

    /**
     * Returns at once. Building, sending, parsing and both callbacks all happen on the new thread,
     * so the callback must hand any view updates to the UI thread itself. The email is sent
     * unchanged as authname, with authtype fixed to email.
     */
    public void forgetPassword(final ForgetPasswordCallback callback, final String email) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String time = DateUtils.getCompactTimestamp();
                    int version = 1006;
                    int cmdID = 1006;
                    String descString = "ForgetPassword";

                    String apiStr = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
                            "http://biz.app.example/tts/", "" + cmdID, "2.1", time, "texttomp3");
                    URL apiURL = new URL(apiStr);
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", descString);

                    JSONObject baseObj = buildBaseParams();
                    obj.put("base", baseObj);

                    JSONObject param = new JSONObject();
                    param.put("authtype", "email");
                    param.put("authname", email);
                    obj.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) apiURL.openConnection();
                    conn.setConnectTimeout(20000 /* milliseconds */ );
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    // The same version string is the key for encrypting this body and for
                    // decrypting the reply below, so the two uses must stay in step.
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
                    // readLine drops line terminators, so rst is every response line joined with
                    // nothing between them before it is decrypted.
                    while ((line = reader.readLine()) != null) {
                        rst += line;
                    }


                    String strRet = StringCipher.decrypt(rst, "" + version);

                    logRequestEnd(descString);


                    JSONObject value = new JSONObject(strRet);
                    String status = value.getString("status");
                    // Only a status of exactly "0" counts as success. Either way descinfo is
                    // passed on as the message, and a reply missing status or descinfo throws and
                    // ends in the catch.
                    if (status.equals("0")) {
                        callback.onSuccess(value.getString("descinfo"));
                    } else {
                        callback.onError(value.getString("descinfo"));
                    }
                } catch (Exception e) {
                    // Any failure gives the user the same localized network error, including a
                    // connection error, a cipher failure, malformed JSON or a missing key. The
                    // exception text goes only to the request log.
                    callback.onError(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "ForgetPassword");
                }
            }
        }).start();
    }
}
