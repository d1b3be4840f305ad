// Stand-in for xUtils' HttpHandler: one running download (a real HTTP GET with HttpURLConnection on a worker
// thread). The body goes to "<target>.tmp", renamed to the target only when complete, so a cancelled or failed
// download never leaves a partial target; the outcome is posted to the main thread, and none after cancel().
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {
    private volatile boolean cancelled;

    public HttpHandler(final String url, final String target, final RequestCallBack<File> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(target);
            File part = new File(target + ".tmp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new HttpException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                if (cancelled || !part.renameTo(file)) {
                    throw new HttpException("download not completed");
                }
                if (callback != null) {
                    main.post(() -> callback.onSuccess(new ResponseInfo<>(file)));
                }
            } catch (Exception e) {
                part.delete();
                if (callback != null && !cancelled) {
                    final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(String.valueOf(e));
                    main.post(() -> callback.onFailure(error, error.getMessage()));
                }
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }
}
