/*
 * Exports a work's lyrics file in one of three ways. The card type copies it into the works
 * directory, the file type hands it to a share chooser, and the link type shares its cloud URL,
 * uploading the file first when there is no URL yet. Each getInstance call swaps in the caller's
 * context, and bindWork must set the work before exportAs runs, because exportAs reads the work
 * straight away. When the lyrics file is missing, only an alert is shown.
 */
package com.my.texttomp3.bl.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.texttomp3.R;
import com.my.texttomp3.base.share.ShareManager;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.DateUtils;
import com.my.util.FileUtils;
import com.my.util.file.FileCopyUtil;

import java.io.File;

/**
 * Exports the lyrics of the bound work: saved beside the exported works (card), sent as a file,
 * or uploaded and shared as a link.
 */
public class LrcExportHandler extends ExportBase {
    private static LrcExportHandler instance;

    private LrcExportHandler(Context context) {
        this.context = context;
    }

    /**
     * The newest context replaces the stored one, so dialogs and activities start from the latest
     * caller.
     */
    public static synchronized LrcExportHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LrcExportHandler(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public void bindWork(WorkItem item) {
        work = item;
    }

    public void exportAs(ExportType type) {
        if (!FileUtils.isExistingFile(work.lrcFileName)) {
            DialogUtils.showAlert(context, null, context.getString(R.string.file_not_exist));
            return;
        }
        switch (type) {
            case ExportCardType:
                // The title names the copy, or the compact timestamp when the title is null or
                // empty. Example: the title "Song" gives works/Song.lrc.
                String name = String.format("%s.lrc", work.title != null && !work.title.isEmpty() ? work.title : DateUtils.getCompactTimestamp());
                if (FileCopyUtil.copyFile(work.lrcFileName, StoragePaths.getWorksDirectory() + name)) {
                    // The path shown to the user is built from fixed text rather than from the
                    // actual directory.
                    DialogUtils.showAlertWithTitle(context, null, context.getString(R.string.file_position), String.format("sdcard/%s/works/%s", "texttomp3", name));
                } else {
                    DialogUtils.showAlert(context, null, context.getString(R.string.storage_fial));
                }
                break;
            case ExportFileType:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(work.lrcFileName)));
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.other_title)));
                break;
            case ExportLinkType:
                // An existing URL is shared without uploading again.
                if (work.ossLrcUrl != null && !work.ossLrcUrl.isEmpty()) {
                    ShareManager.getInstance(context).shareText(work.ossLrcUrl);
                } else {
                    // The upload stores work.ossLrcUrl before it runs the action, so the action
                    // shares the fresh URL.
                    prepareCloud(work, new ExportAction() {
                        @Override
                        public void run() {
                            ShareManager.getInstance(context).shareText(work.ossLrcUrl);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
