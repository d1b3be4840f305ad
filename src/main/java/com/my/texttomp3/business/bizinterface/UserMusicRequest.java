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

public class UserMusicRequest extends BizRequest {

    public interface AddMusicCallback {
        void onSuccess(String id);
        void onFailure(String error);
    }

    public UserMusicRequest(Context context) {
        this.context = context;
    }


    public void addUserMusic(final String name, final String url, final String md5, final String size, final AddMusicCallback callback) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String urlPath = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.service.example/tts/",
                            "1020",
                            "2.1",
                            DateUtils.getCompactTimestamp(),
                            "texttomp3");

                    URL apiUrl = new URL(urlPath);

                    // create json object
                    JSONObject root = new JSONObject();
                    root.put("cmd", "AddUserMusic");
                    root.put("base", buildBaseParams());

                    JSONObject param = new JSONObject();
                    param.put("name", name);
                    param.put("url", url);
                    param.put("md5", md5);
                    param.put("size", size);

                    root.put("param", param);

                    // Create connection
                    HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Charset", "UTF-8");

                    String strJson = root.toString();
                    strJson = StringCipher.encrypt(strJson, "1020");

                    // start to post
                    logRequestStart("AddUserMusic");
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(strJson.getBytes("utf8"));
                    wr.flush();
                    wr.close();

                    // start to get response
                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                    // translate the response
                    String s = response.toString();
                    s = StringCipher.decrypt(s, "1020");

                    logRequestEnd("AddUserMusic");

                    JSONObject rootResp = new JSONObject(s);
                    String status = rootResp.getString("status");
                    if (status.equals("0")) {
                        String id = rootResp.getString("ID");
                        callback.onSuccess(id);
                    } else {
                        String desc = rootResp.getString("descinfo");
                        callback.onFailure(desc);
                    }

                } catch (Exception e) {

                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "AddUserMusic");

                }
            }
        });

        thread.start();
    }


}
