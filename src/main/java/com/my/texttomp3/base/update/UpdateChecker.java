/*
 * Offers an in-app update when the remote config announces a higher version code than the
 * installed one. checkUpdate shows a confirm dialog; accepting it opens a progress dialog and
 * starts a download thread. That thread writes the APK to external storage and posts progress and
 * completion messages to a handler. On completion, the APK is installed only if its package name
 * and signing certificates match the installed app; otherwise it is deleted. The UI side and the
 * download thread share the progress, savePath and cancelled fields.
 */
package com.my.texttomp3.base.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings2.RemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateChecker {
    private Context context;

    /**
     * Percentage written by the download thread and read by the handler when message 1 arrives.
     */
    private int progress;

    private String savePath;

    private Dialog dialog;

    private ProgressBar progressBar;

    /**
     * Set by the Cancel button and checked by the download loop after each written block; a
     * cancelled download never posts message 2, so nothing is installed.
     */
    private boolean cancelled = false;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void checkUpdate() {
        if (hasNewVersion())
            showUpdateDialog();
    }

    private boolean hasNewVersion() {
        //获取当前版本
        int versionCode = getVersionCode(context);
        RemoteConfig config = RemoteConfig.getInstance(context);
        // The remote version code arrives as a string; Integer.valueOf throws
        // NumberFormatException if it is not a plain integer.
        int newVersionCode = Integer.valueOf(config.getNewVersionCode());

        return newVersionCode > versionCode;
    }


//获取版本号

    private int getVersionCode(Context context) {

        // Stays 0 if the package is not found, so any positive remote version code then counts as
        // newer.
        int versionCode = 0;

        try {

            String pn = "com.my.texttomp3";

            PackageInfo pi = context.getPackageManager().getPackageInfo(pn, 0);

            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        return versionCode;

    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.find_new_version));
        builder.setMessage(RemoteConfig.getInstance(context).getNewVersionDesc());
        builder.setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressDialog();
            }
        });
        builder.setNegativeButton(context.getString(R.string.update_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog updateDialog = builder.create();
        updateDialog.show();
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.updating));

        View v = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);

        builder.setView(v);

        builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelled = true;
            }
        });
        dialog = builder.create();
        dialog.show();

        // The download starts as soon as the progress dialog is shown.
        startDownload();
    }

    private void startDownload() {
        Thread downloadThread = new DownloadThread();
        downloadThread.start();
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            try {
                //判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    savePath = sdpath + "download";
                    URL url = new URL(RemoteConfig.getInstance(context).getNewVersionUrl());
                    //创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    //获取文件大小
                    int length = conn.getContentLength();

                    //创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(savePath);
                    //判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    // Every download writes to the same tmp.apk, which installApk later reads back
                    // from the same path.
                    File apkFile = new File(savePath, "tmp.apk");
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    //缓存
                    byte buf[] = new byte[1024];
                    //写入到文件中
                    do{
                        int numread = is.read(buf);
                        count += numread;
                        //计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        //更新进度
                        handler.sendEmptyMessage(1);
                        // read returns -1 at the end of the stream, and only then is message 2
                        // sent, so an install is requested only for a download that reached its
                        // end.
                        if (numread <= 0){
                            //下载完成通知安装
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        //写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelled);//点击取消就停止下载.

                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The progress dialog is closed on every exit path of the thread, including errors.
            dialog.dismiss();
        }
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the
     * UpdateChecker; message 1 updates the bar and message 2 starts the install.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 正在下载
                case 1:
                    // 设置进度条位置
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    // 安装文件
                    installApk();
                    break;
            }
        }
    };

    private void installApk() {
        File apkFile = new File(savePath, "tmp.apk");
        // There is nothing to install if the file is missing, for example when storage was
        // unavailable.
        if (!apkFile.exists()) {
            return;
        }
        // A downloaded APK that fails the signature check is deleted instead of being offered for
        // install.
        if (!hasMatchingSignature(apkFile)) {
            apkFile.delete();
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    private boolean hasMatchingSignature(File apkFile) {
        String pn = "com.my.texttomp3";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(pn, PackageManager.GET_SIGNATURES);
            // Passes only if the archive parses, names this same package, carries at least one
            // signature, and has a signature array equal, element by element, to the installed
            // one.
            return archive != null && pn.equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package is not found, the check fails and installApk deletes the
            // file.
            e.printStackTrace();
            return false;
        }
    }
}
