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

public class RecommendCodeRequest extends BizRequest {

    public interface RecommendCodeCallback {
        void onSuccess(String awardBalance);
        void onFailure(String error);
    }


    public RecommendCodeRequest(Context context) {
        this.context = context;
    }

    public void activateRecommendCode(final RecommendCodeCallback callback, final String code) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlPath = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.service.example/tts/",
                            "1008",
                            "2.1",
                            DateUtils.getCompactTimestamp(),
                            "texttomp3");

                    URL url = new URL(urlPath);

                    JSONObject root = new JSONObject();
                    root.put("cmd", "ActivateRecommendCode");
                    root.put("base", buildBaseParams());

                    JSONObject param = new JSONObject();
                    param.put("recommenduserid", code);
                    root.put("param", param);

                    // Create connection
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Charset", "UTF-8");
                    String strJson = root.toString();
                    strJson = StringCipher.encrypt(strJson,"1008");

                    // start to post
                    logRequestStart("ActivateRecommendCode");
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
                    s = StringCipher.decrypt(s,"1008");
                    logRequestEnd("ActivateRecommendCode");
                    JSONObject rootResp = new JSONObject(s);
                    String status = rootResp.getString("status");
                    if (status.equals("0")) {
                        String desc = rootResp.getString("descinfo");
                        callback.onSuccess(desc);
                    } else {
                        callback.onFailure(rootResp.getString("descinfo"));
                    }
                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "ActivateRecommendCode");
                }

            }
        });

        thread.start();

    }

}
