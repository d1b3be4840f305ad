/*
 * Turns a work item into a shareable cloud link and opens the share flow for it. startExport picks
 * the shortest path from what the work already stores. A saved share link goes straight to
 * ShareManager. Saved mp3 and lrc cloud URLs need one share-data upload first. Otherwise the work
 * is rendered, its file prepared, uploaded and then shared. Each stage starts the next through a
 * nested ExportAction, and the shared cancelled flag is checked between stages.
 */
package com.my.texttomp3.bl.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.my.texttomp3.R;
import com.my.texttomp3.base.share.ShareManager;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.business.bizinterface.ShareDataApi;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.util.FileUtils;
import com.my.util.file.FileCopyUtil;
import com.my.util.log.Logger;

public class CloudExportHandler extends ExportBase implements ConfirmDialog.ConfirmListener
{
    private static final String TAG = "CloudExportHandler";
    private static CloudExportHandler instance;
    private ConfirmDialog confirmDialog;
    private ShareDataApi uploader;
    /**
     * Reset to false at the start of each export and read between stages; once true, the rest of
     * the chain stops before its next stage and the share callback is never reached.
     */
    private boolean cancelled;

    public CloudExportHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the one shared handler and replaces its context on every later call, so dialogs and
     * the Activity casts below use the most recent caller's context, which must be an Activity.
     */
    public static synchronized CloudExportHandler getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CloudExportHandler(context);
        } else
        {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Example: a work with a non-empty shareUrl skips all uploading and shares at once, while a
     * work with ossMp3Url set but ossLrcUrl empty falls to the full prepare branch. The context
     * parameter goes only to prepareFile; dialogs use the instance's context.
     */
    public void startExport(final WorkItem work, Context context, final ShareManager.ShareCallback callback)
    {
        cancelled = false;
        if (work.shareUrl != null && work.shareUrl.length() > 0)
        {
            showShareDialog(work, callback);
        } else if (work.ossMp3Url != null && work.ossMp3Url.length() > 0 && (work.ossLrcUrl != null && work.ossLrcUrl.length() > 0))
        {
            uploadToCloud(work, new ExportAction()
            {
                public void run()
                {
                    showShareDialog(work, callback);
                }
            });
        } else
        {
            prepareWork(work, new ExportAction()
            {
                public void run()
                {
                    if (!cancelled)
                    {
                        prepareFile(work, getTempPath(), new ExportAction()
                        {
                            @Override
                            public void run()
                            {
                                // The temp file is deleted as soon as prepareFile finishes and
                                // before the cancel check, so it never outlives this stage.
                                FileCopyUtil.deleteFile(getTempPath());
                                if (!cancelled)
                                {
                                    // With no lrc file on disk, prepareCloud is skipped and the
                                    // upload runs straight away; when the file exists,
                                    // prepareCloud runs first and the upload waits for it.
                                    if (!FileUtils.isExistingFile(work.lrcFileName))
                                    {
                                        if (!cancelled)
                                        {
                                            uploadToCloud(work, new ExportAction()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    showShareDialog(work, callback);
                                                }
                                            });
                                        }
                                    } else
                                    {
                                        prepareCloud(work, new ExportAction()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (!cancelled)
                                                {
                                                    uploadToCloud(work, new ExportAction()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            showShareDialog(work, callback);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }, context);
                    }
                }
            });
        }
    }

    private void showShareDialog(WorkItem work, ShareManager.ShareCallback callback)
    {
        String appName = context.getString(R.string.app_name);
        String shareDesc = context.getString(R.string.share_desc);
        if (appName != null && !appName.isEmpty() && shareDesc != null && !shareDesc.isEmpty())
        {
            String title = work.title;
            String subtitle = work.desc;
        }
        ShareManager.getInstance(context).shareItem(work, null, callback);
    }

    /**
     * Uploads the work's share metadata and runs action once a share link has been stored. The
     * Handler binds to the calling thread's Looper, so this must be called from a thread that has
     * one, normally the main thread; both result branches then run there.
     */
    private void uploadToCloud(final WorkItem work, final ExportAction action)
    {
        try
        {
            final AlertDialog dialog = DialogUtils.showProgressDialog(context, context.getString(R.string.UploadDataToCloud));
            final Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 0:
                            dialog.dismiss();
                            action.run();
                            break;

                        // On failure the server's message is shown with cancel and OK buttons, and
                        // action is not run, so the export chain ends here.
                        case 1:
                            dialog.dismiss();
                            confirmDialog = new ConfirmDialog((Activity) context, CloudExportHandler.this);
                            confirmDialog.show((String) msg.obj, context.getString(R.string.cancel), context.getString(R.string.OK));
                            break;

                        default:
                            break;
                    }
                }
            };

            if (uploader == null)
                uploader = new ShareDataApi(context);

            // The voice key is mapped to its display name before sending, the style is always
            // "default", and the int cast drops any fractional part of the duration.
            uploader.uploadShareData(work.ossMp3Url, work.ossLrcUrl, work.title, work.desc, work.textLength, VoicePersonManage.instance(context).getVoiceNameByKey(work.voiceName), work.bgMusicName, "default", (int) work.duration, new ShareDataApi.ShareDataCallback()
            {

                @Override
                public void onSuccess(String url)
                {
                    // The link is stored on the work and persisted before signalling, so the next
                    // startExport for this work takes the direct share branch.
                    work.shareUrl = url;
                    VoiceDataHelper.getInstance(context).updateRecord(work);
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onError(String msg)
                {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = msg;
                    handler.sendMessage(message);
                }

            });


        } catch (Exception e)
        {
            // If showing the progress dialog or starting the upload throws, the error is only
            // logged and action never runs.
            Logger.error(TAG, "Dialog show exception: " + e.getMessage());
        }
    }

    @Override
    public void onConfirm()
    {
        // Opens PreLoginActivity when PreLoginActivity.isFacebookInstalled returns true and
        // LoginActivity otherwise; both need context to be an Activity, and the dialog is
        // dismissed afterward.
        if(PreLoginActivity.isFacebookInstalled(context)){
            PreLoginActivity.start((Activity) context);
        }else{
            LoginActivity.start((Activity)context);
        }

        if (confirmDialog != null && confirmDialog.isShowing())
        {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onCancel()
    {
        if (confirmDialog != null && confirmDialog.isShowing())
        {
            confirmDialog.dismiss();
        }
    }
}
