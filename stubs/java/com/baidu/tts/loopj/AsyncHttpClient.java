// Stand-in for the loopj async HTTP client repackaged inside the Baidu TTS jar (that package is not served):
// get() does a real HTTP GET with HttpURLConnection on a worker thread and answers on the caller's looper
// (the main one if the caller has none): onSuccess for a 2xx status, onFailure otherwise.
package com.baidu.tts.loopj;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {
    public void get(final String url, final TextHttpResponseHandler handler) {
        final Handler answer = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Thread(() -> {
            int status = 0;
            String body = null;
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } catch (IOException e) {
                error = e;
            }
            final int code = status;
            final String text = body;
            final Throwable failure = error;
            answer.post(() -> {
                // Headers are always empty, and a non-2xx status without an IOException gives a
                // null throwable; loopj passes the response headers and an HttpResponseException.
                if (failure == null && code / 100 == 2) {
                    handler.onSuccess(code, new Header[0], text);
                } else {
                    handler.onFailure(code, new Header[0], text, failure);
                }
            });
        }).start();
    }
}
