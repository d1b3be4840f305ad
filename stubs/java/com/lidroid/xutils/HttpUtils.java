// Stand-in for xUtils 2's HttpUtils (a jar never served on Maven Central): download() is a real HTTP download to a
// file (see HttpHandler). params, autoResume and autoRename are taken but unused: the app passes none, and every
// download starts from the first byte into the named file.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return new HttpHandler<>(url, target, callback);
    }

    public HttpHandler<File> download(String url, String target, Object params, boolean autoResume,
                                      boolean autoRename, RequestCallBack<File> callback) {
        return new HttpHandler<>(url, target, callback);
    }
}
