/*
 * Downloads a work's audio, and its lyrics when there are any, with xUtils HttpUtils into the
 * works directory. Both files share one base name, the title or else the numeric id, so they sit
 * side by side. Only the audio download reports back to the user, through a toast; the lyrics
 * download has no callback.
 */
package com.my.texttomp3.controller;

import android.app.Activity;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.text.StringUtils;

import java.io.File;

/**
 * The player's download button: saves the work's audio (mp3Url, else audioUrl) and its lyrics
 * (lrcUrl, when there are any) into the works directory, named after the title, else the id.
 * A toast tells where the audio went, or why it did not.
 */
public class DownloadController {

    private final Activity activity;
    private final WorkItem work;

    public DownloadController(Activity activity, WorkItem work) {
        this.activity = activity;
        this.work = work;
    }

    public void start() {
        // mp3Url wins when it is set; audioUrl is the fallback, and with neither set only a toast
        // is shown.
        String url = StringUtils.isNotEmpty(work.mp3Url) ? work.mp3Url : work.audioUrl;
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(activity, R.string.download_nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: the title "My Song" gives works/My Song.mp3 and works/My Song.lrc, while an
        // empty title with id 42 gives works/42.mp3.
        String name = StoragePaths.getWorksDirectory() + (StringUtils.isEmpty(work.title) ? String.valueOf(work.id) : work.title);
        HttpUtils http = new HttpUtils();
        http.download(url, name + ".mp3", new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> info) {
                // The toast shows the path of the file that was actually saved.
                Toast.makeText(activity, activity.getString(R.string.download_saved, info.result.getPath()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(activity, activity.getString(R.string.download_failed, msg), Toast.LENGTH_LONG).show();
            }
        });
        if (StringUtils.isNotEmpty(work.lrcUrl)) {
            // The lyrics download starts alongside the audio one and passes no callback, so its
            // success or failure isn't reported.
            http.download(work.lrcUrl, name + ".lrc", null);
        }
    }
}
