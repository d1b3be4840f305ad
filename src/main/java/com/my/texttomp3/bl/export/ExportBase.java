/*
 * Base for the export handlers. prepareWork converts the work's PCM into a temporary MP3 and then
 * runs the action. prepareFile uploads a given MP3, and prepareCloud uploads the lyrics file. Each
 * upload saves the returned URL into the work and into the database before the action runs, so the
 * action can read that URL straight from the work. Errors reach the user through alerts posted to
 * the main thread, and subclasses must set context and work before calling any of these methods.
 */
package com.my.texttomp3.bl.export;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.mp3.Mp3Converter;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.DateUtils;
import com.my.util.FileUtils;

/**
 * Turns a work into files for the export handlers: its MP3 (from the mix, else the raw PCM) and
 * uploads of the MP3 and the lyrics. Every ExportAction runs on the main thread, and only on
 * success; a failure is shown to the user.
 */
public abstract class ExportBase {
    protected Context context;
    protected WorkItem work;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static enum ExportType {
        ExportCardType, ExportToQQ, ExportToWX, ExportToUStorage, ExportOther, ExportLinkType, ExportFileType
    }

    public interface ExportAction {
        void run();
    }

    /**
     * In the temp directory, on the same file system as the works directory.
     */
    protected String getTempPath() {
        // The path is fixed, so every export converts into the same file.
        return StoragePaths.getTempDir() + "export.mp3";
    }

    /**
     * The mixed PCM is preferred whenever its file exists; otherwise the raw synthesis PCM is
     * used. On success the action is posted to the main looper, and on failure the export_fail
     * message is shown.
     */
    protected void prepareWork(WorkItem work, final ExportAction action) {
        String pcmPath = FileUtils.isExistingFile(work.mixPcmFileName) ? work.mixPcmFileName : work.rawPcmFileName;
        new Mp3Converter().convert(pcmPath, getTempPath(), new Mp3Converter.ConvertListener() {
            @Override
            public void onSuccess() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                    }
                });
            }

            @Override
            public void onError() {
                showError(context.getString(R.string.export_fail));
            }
        });
    }

    /**
     * Uploads the file at path as an mp3, so on success its URL lands in work.ossMp3Url.
     */
    protected void prepareFile(final WorkItem work, String path, final ExportAction action, Context context) {
        upload(work, path, "mp3", "audio/mpeg", action, context);
    }

    /**
     * Uploads the work's lyrics file with the stored context; on success its URL lands in
     * work.ossLrcUrl.
     */
    protected void prepareCloud(WorkItem work, ExportAction action) {
        upload(work, work.lrcFileName, "lrc", "text/plain", action, context);
    }

    /**
     * A progress dialog stays up until the uploader answers. The object name is the current
     * compact timestamp, and extension picks the field that gets the URL: "mp3" sets ossMp3Url and
     * anything else sets ossLrcUrl.
     */
    private void upload(final WorkItem work, String path, final String extension, String mimeType, final ExportAction action, final Context context) {
        final AlertDialog dialog = DialogUtils.showProgressDialog(context, context.getString(R.string.UploadDataToCloud));
        OssUploader.getInstance(context).upload(path, extension, DateUtils.getCompactTimestamp(), extension, mimeType, new UploadCallback() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onResult(boolean success, String errorMessage, String url) {
                dialog.dismiss();
                if (!success) {
                    showError(errorMessage);
                    return;
                }
                if ("mp3".equals(extension)) {
                    work.ossMp3Url = url;
                } else {
                    work.ossLrcUrl = url;
                }
                // The record is updated before the action runs, so the stored work already holds
                // the new URL when the action shares it.
                VoiceDataHelper.getInstance(context).updateRecord(work);
                action.run();
            }
        });
    }

    /**
     * Posted to the main looper, so the converter's and uploader's callbacks can call it from any
     * thread.
     */
    private void showError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(context, null, message);
            }
        });
    }
}
