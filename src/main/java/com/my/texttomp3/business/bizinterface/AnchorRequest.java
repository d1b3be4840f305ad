package com.my.texttomp3.business.bizinterface;

import android.content.Context;

import com.google.gson.Gson;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetails;
import com.my.util.DateUtils;
import com.my.util.StringCipher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AnchorRequest extends BizRequest {

    public interface AnchorDetailCallback {
        void onSuccess(AnchorDetail detail);
        void onFailure(String error);
    }

    public interface AnchorDetailsCallback {
        void onSuccess(AnchorDetails details);
        void onFailure(String error);
    }

    public AnchorRequest(Context context) {
        this.context = context;
    }

    public void getAnchorDetail(final AnchorDetailCallback callback, final String anchorId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlPath = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.service.example/tts/",
                            "1025",
                            "2.1",
                            DateUtils.getCompactTimestamp(),
                            "texttomp3");

                    URL url = new URL(urlPath);

                    JSONObject root = new JSONObject();
                    root.put("cmd", "GetAnchorDetail");
                    root.put("base", buildBaseParams());

                    JSONObject param = new JSONObject();
                    param.put("anchorid", anchorId);

                    root.put("param", param);

                    // Create connection
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Charset", "UTF-8");

                    String strJson = root.toString();
                    strJson = StringCipher.encrypt(strJson,"1025");

                    // start to post
                    logRequestStart("GetAnchorDetail");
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
                    s = StringCipher.decrypt(s,"1025");
                    logRequestEnd("GetAnchorDetail");

                    AnchorDetail detail = new Gson().fromJson(s, AnchorDetail.class);

                    if (detail.getStatus().equals("0")) {

                        callback.onSuccess(detail);

                    } else {
                        JSONObject rootResp = new JSONObject(s);
                        callback.onFailure(rootResp.getString("descinfo"));
                    }
                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "GetAnchorDetail");
                }

            }
        });

        thread.start();

    }

    public void getAnchorDetails(final AnchorDetailsCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlPath = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.service.example/tts/",
                            "1025",
                            "2.1",
                            DateUtils.getCompactTimestamp(),
                            "texttomp3");

                    URL url = new URL(urlPath);

                    JSONObject root = new JSONObject();
                    root.put("cmd", "GetAnchorDetail");
                    root.put("base", buildBaseParams());


                    // Create connection
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setRequestProperty("Charset", "UTF-8");

                    String strJson = root.toString();
                    strJson = StringCipher.encrypt(strJson,"1025");

                    // start to post
                    logRequestStart("GetAnchorDetail");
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
                    s = StringCipher.decrypt(s,"1025");
                    logRequestEnd("GetAnchorDetail");


                    AnchorDetails details = new Gson().fromJson(s, AnchorDetails.class);


                    if (details.getStatus().equals("0")) {

                        callback.onSuccess(details);

                    } else {
                        JSONObject rootResp = new JSONObject(s);
                        callback.onFailure(rootResp.getString("descinfo"));
                    }
                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logRequestError(e.getMessage(), "GetAnchorDetail");
                }

            }
        });

        thread.start();

    }

}
