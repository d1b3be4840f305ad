/*
 * Exports a rendered work to local storage and hands it to a chosen destination, charging coins
 * first when needed. Callers first call bindWork, which sets the shared work and its prices. They
 * then call exportWithCoins with a destination; it stores exportType, and once the work is paid
 * for or free, runExport dispatches on that type. Every destination goes through ensureExported,
 * which renders the work and moves the temp file into the works directory if no exported file
 * exists yet. The U-storage destination also needs a cloud copy, and queryUploadResult separately
 * asks a server whether an upload arrived.
 */
package com.my.texttomp3.bl.export;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.coin.CoinCallback;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.exportshare.ExportUStorageActivity;
import com.my.util.DateUtils;
import com.my.util.file.FileCopyUtil;
import com.my.util.log.Logger;
import com.my.util.text.StringUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ExportHandler extends ExportBase {
    private static final String TAG = "ExportHandler";
    private static ExportHandler instance;
    /**
     * Both are set by bindWork; anchorVipPrice is the amount exportWithCoins charges, and 0 makes
     * the export free.
     */
    public int anchorCoinPrice;
    public int anchorVipPrice;
    /**
     * Set by exportWithCoins immediately before runExport reads it.
     */
    private ExportType exportType;

    public ExportHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns the one shared handler and swaps in the latest caller's context; the bound work and
     * prices carry over between callers until bindWork runs again.
     */
    public static synchronized ExportHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ExportHandler(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * A switch on a null enum throws NullPointerException, so exportType must be set by
     * exportWithCoins before this runs.
     */
    private void runExport() {
        switch (exportType) {
            case ExportCardType:
                showFileLocation();
                break;
            case ExportToQQ:
                uploadThen(new ExportAction() {
                    @Override
                    public void run() {
                        shareToQq();
                    }
                });
                break;
            case ExportToWX:
                uploadThen(new ExportAction() {
                    @Override
                    public void run() {
                        shareToWeChat();
                    }
                });
                break;
            // Only this destination requires a cloud copy, which ensureUploaded adds on top of the
            // local export.
            case ExportToUStorage:
                ensureUploaded(new ExportAction() {
                    @Override
                    public void run() {
                        openUStorage();
                    }
                });
                break;
            case ExportOther:
                uploadThen(new ExportAction() {
                    @Override
                    public void run() {
                        shareOther();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Offers the exported mp3 to any app that accepts audio through ACTION_SEND, as a file Uri of
     * the works path.
     */
    private void shareOther() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(work.getWorksPath())));
        Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.other_title));
        context.startActivity(chooser);
    }

    private void openUStorage() {
        Intent intent = new Intent(context, ExportUStorageActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs on a new thread and calls callback on that same background thread, so any UI work in
     * the callback must be posted to the main thread. The URL is the export_us_result format
     * string filled with fileUrl, the session id and the bound work's ossMp3Url.
     */
    public void queryUploadResult(final String fileUrl, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format(context.getString(R.string.export_us_result), fileUrl, UserSession.getInstance(context).sessionId, work.ossMp3Url));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    // Only HTTP 200 with a JSON code of 1 counts as success; any other status or
                    // code, a parse error or a network exception reports false.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                        String response = "" + builder;
                        JSONObject jsonObject = new JSONObject(response);
                        if (1 == jsonObject.getInt("code")) {
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    } else {
                        callback.onResult(false);
                    }
                    connection.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false);
                }
            }
        }).start();

    }

    /**
     * Sends the exported file into a WeChat chat session; the transaction string is kept distinct
     * per call by appending the current time in milliseconds.
     */
    private void shareToWeChat() {
        String ID = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(context, ID, true);
        api.registerApp(ID);
        WXFileObject fileObject = new WXFileObject();
        fileObject.setFilePath(work.getWorksPath());
        WXMediaMessage message = new WXMediaMessage();
        message.description = work.mp3worksName;
        message.mediaObject = fileObject;
        message.mediaTagName = work.mp3worksName;
        message.title = work.mp3worksName;
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = "file" + System.currentTimeMillis();
        request.scene = SendMessageToWX.Req.WXSceneSession;
        request.message = message;
        api.sendReq(request);
    }


    /**
     * Targets one fixed share component with an mp3 stream; FLAG_ACTIVITY_NEW_TASK lets this start
     * from a non-Activity context, and any exception is only logged.
     */
    private void shareToQq() {
        try {
            File file = new File(work.getWorksPath());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("audio/mpeg");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
            context.startActivity(Intent.createChooser(intent, "Share"));

        } catch (Exception e) {
            Logger.error(TAG, "Send to qq exception: " + e.getMessage());
        }
    }

    /**
     * Runs action at once when the work already has an ossMp3Url; otherwise it exports locally
     * first, then hands the works file to prepareFile with action as its continuation.
     */
    private void ensureUploaded(final ExportAction action) {
        if (work.ossMp3Url != null && work.ossMp3Url.length() != 0) {
            action.run();
        } else {
            ensureExported(new ExportAction() {
                @Override
                public void run() {
                    prepareFile(work, work.getWorksPath(), action, context);
                }
            });
        }
    }


    /**
     * Only ensures the local export exists before running action; no cloud step happens here.
     */
    private void uploadThen(final ExportAction action) {
        ensureExported(action);
    }

    public void bindWork(WorkItem item) {
        work = item;
        // price[0] becomes the VIP price and price[1] the coin price, both looked up from the
        // voice and the text length.
        int[] price = VoicePersonManage.instance(context).getAnchorPriceByName(item.voiceName, item.textLength);
        if (price != null) {
            anchorVipPrice = price[0];
            anchorCoinPrice = price[1];
        } else {
            // Prices not loaded yet: the default price, not the previous work's.
            anchorVipPrice = RemoteConfig.getInstance(context).getRecordPrice();
            anchorCoinPrice = 1;
        }
    }

    /**
     * Reuses the export when mp3worksName is set and that file exists; otherwise it renders the
     * work, moves the temp file into the works directory, then records the new name and persists
     * it before running action.
     */
    private void ensureExported(final ExportAction action) {
        if (work.mp3worksName != null && !work.mp3worksName.isEmpty() && FileCopyUtil.fileExists(work.getWorksPath())) {
            action.run();
        } else {
            prepareWork(work, new ExportAction() {
                @Override
                public void run() {
                    File file = new File(getTempPath());

                    // A compact timestamp is the name for untitled works; a title overrides it, so
                    // a work titled Song becomes Song.mp3, and two works with the same title map
                    // to the same path.
                    String filename = String.format("%s.mp3", DateUtils.getCompactTimestamp());

                    if (work.title != null && !work.title.isEmpty()) {
                        filename = String.format("%s.mp3", work.title);
                    }
                    // Directory and file name are joined with no separator, so getWorksDirectory
                    // must already end with one.
                    String path = String.format("%s%s", StoragePaths.getWorksDirectory(), filename);
                    File dst = new File(path);
                    // renameTo returns false when the move fails, for example across file systems;
                    // the user then sees a storage alert and action is not run.
                    if (file.renameTo(dst)) {
                        work.mp3worksName = filename;
                        VoiceDataHelper.getInstance(context).updateRecord(work);
                        action.run();
                    } else {
                        DialogUtils.showAlert(context, null, context.getString(R.string.storage_fial));
                    }
                }
            });
        }
    }

    private void showFileLocation() {
        ensureExported(new ExportAction() {
            @Override
            public void run() {
                // The displayed path is built from fixed text plus the file name, not from
                // StoragePaths.
                DialogUtils.showAlertWithTitle(context, null, context.getString(R.string.file_position), String.format("sdcard/%s/works/%s", "texttomp3", work.mp3worksName));
            }
        });
    }

    /**
     * Charges anchorVipPrice unless the work is already purchased or the price is 0. The purchase
     * is persisted before exporting, so later calls for the same work run free. The callback is
     * called only on the paid path; the free path runs the export without it.
     */
    public void exportWithCoins(ExportType type, final CoinCallback callback) {
        exportType = type;
        if (!work.mp3Purchased && anchorVipPrice != 0) {
            if (anchorVipPrice > 0) {
                // The subject that describes the charge starts as the file name.
                String subject = work.mp3worksName;
                // type 3 is a recording
                if (3 == work.type) {
                    subject = context.getString(R.string.title_record);
                } else {
                    if (work.desc != null) {
                        subject = work.desc;
                    } else {
                        if (work.text != null && StringUtils.hasText(work.text) && !StringUtils.isBlank(work.text)) {
                            // Text longer than 50 characters is cut to its first 50, so a
                            // 120-character text yields characters 0 to 49.
                            if (work.text.length() > 50) {
                                subject = work.text.substring(0, 50);
                            } else {
                                subject = work.text;
                            }
                        }
                    }
                }
                final String finalSubject = subject;
                CoinBalance.getInstance(context).consume(anchorVipPrice, new CoinCallback() {
                    @Override
                    public void onSuccess() {
                        work.mp3Purchased = true;
                        VoiceDataHelper.getInstance(context).updateRecord(work);
                        runExport();
                        EventLogger.logEvent(context, "Export_MP3_File_Coin_Consume", String.format("%d", work.textLength));
                        callback.onSuccess();
                    }
                }, finalSubject, work.voiceName);
            }
        } else {
            runExport();
        }
    }

    /**
     * Receives the outcome of queryUploadResult on its background thread.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }
}
