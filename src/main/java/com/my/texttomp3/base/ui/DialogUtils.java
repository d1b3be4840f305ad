/*
 * Builds and shows the app's dialogs as static helpers, each returning once the dialog is on
 * screen while user choices come back later through the nested callback interfaces. Most of them
 * share one pattern: an AlertDialog in the DialogStyle theme with an empty title and message is
 * shown, its window is resized, and window.setContentView swaps in a custom layout whose views are
 * then looked up on the window. The note dialogs write the edited fields back into the given
 * WorkItem and persist it through VoiceDataHelper before calling back. The next-step tip reads and
 * writes a show-again flag in AppSettings.
 */
package com.my.texttomp3.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.localmusic.AudioFileInfo;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.ScreenMetrics;
import com.my.util.ScreenUtils;
import com.my.util.text.StringUtils;

public class DialogUtils {

    public static void showAlert(Context context,ConfirmDialog.ConfirmListener confirmListener, String alertText) {
        ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, confirmListener);
        confirmDialog.setSingleButton(true);
        confirmDialog.show(alertText,context.getString(R.string.dialog_common_i_know));
    }

    /**
     * Same single-button alert as showAlert, with the title set before show so it is in place when
     * the dialog appears.
     */
    public static void showAlertWithTitle(Context context,ConfirmDialog.ConfirmListener confirmListener, String title, String alertText) {
        ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, confirmListener);
        confirmDialog.setSingleButton(true);
        confirmDialog.setTitle(title);
        confirmDialog.show(alertText,context.getString(R.string.dialog_common_i_know));
    }

    /**
     * Returns a dialog that is already showing; the caller must dismiss it, because the key
     * listener below also swallows Back.
     */
    public static AlertDialog showProgressDialog(Context context, String text){
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.DialogStyle)
                .setTitle("")
                .setMessage("").show();
        Window window = alertDialog.getWindow();
        int[] screenMetrics = ScreenMetrics.getScreenSize(context);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        //两个参数的单位是像素px，在不同设备上会转化成不同的尺寸，显示效果会有差异
        layoutParams.gravity = Gravity.CENTER;  //设置居中
        // Index 0 of the ScreenMetrics array is used as width and index 1 as height, so the window
        // covers the whole screen.
        layoutParams.width = screenMetrics[0]; //设置宽度
        layoutParams.height = screenMetrics[1]; //设置高度
        window.setAttributes(layoutParams);
        // setContentView runs after show() so it replaces the layout that AlertDialog installs
        // when first shown; the lookups below search this new layout.
        window.setContentView(R.layout.dialog_progressbar);
        ProgressBar progressBar = (ProgressBar) alertDialog.findViewById(R.id.dialog_progress_round);
        TextView textView = (TextView) alertDialog.findViewById(R.id.dialog_progress_tips);
        // Null or empty text keeps the tip text defined in the layout.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume every key so the progress dialog cannot be dismissed
                return true;
            }
        });

        return alertDialog;
    }

    public static void showCheckNextDialog(Context context) {
        // Nothing is shown if the activity is already closing or the user has turned the tip off.
        if (((Activity) context).isFinishing() || !AppSettings.getInstance(context).isShowNextTip())
            return;
        final AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").show();
        //关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
        alertDialog.getWindow().setLayout((int) (ScreenUtils.getScreenWidth(context) * 0.9), WindowManager.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setContentView(R.layout.dialog_check_next);
        CheckBox checkBox = (CheckBox)alertDialog.getWindow().findViewById(R.id.checkBoxId);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved on every toggle, before OK is pressed; checked means the tip
                // will not be shown again.
                if (isChecked)
                    AppSettings.getInstance(context).setShowNextTip(false);
                else
                    AppSettings.getInstance(context).setShowNextTip(true);
            }
        });
        LinearLayout okBtn = (LinearLayout)alertDialog.getWindow().findViewById(R.id.checknextbtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Edits the item's title and description. OK saves them; Cancel leaves the item untouched and
     * only calls onCancel.
     */
    public static void showNoteEditDialog(Context context, final WorkItem workItem, final ConfirmCallback callback) {
        //关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
        AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        LayoutInflater inflater = LayoutInflater.from(context);
        // This inflated view is passed to setView, but setContentView later inflates a fresh copy
        // of the same layout, and every lookup below finds widgets in that copy.
        View view = inflater.inflate(R.layout.dialog_note, null);
        dialog.setView(view);
        dialog.show();
        dialog.getWindow().setLayout((int) (ScreenUtils.getScreenWidth(context) * 0.9), WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_note);
        final EditText titleEdit = (EditText) dialog.getWindow().findViewById(R.id.titleId);
        final EditText descEdit = (EditText) dialog.getWindow().findViewById(R.id.descId);
        titleEdit.setText(workItem.title);
        descEdit.setText(workItem.desc);
        LinearLayout cancelBtn = (LinearLayout)dialog.getWindow().findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        LinearLayout okBtn = (LinearLayout)dialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are copied into the caller's WorkItem object itself, then persisted,
                // and the dialog is dismissed before onConfirm runs; callback must be non-null.
                workItem.title = titleEdit.getText().toString();
                workItem.desc = descEdit.getText().toString();
                VoiceDataHelper.getInstance(context).updateRecord(workItem);
                dialog.dismiss();
                callback.onConfirm();
            }
        });
    }
    /**
     * Uses the default theme. Either button closes the dialog through AlertDialog's own handling,
     * while Back or an outside tap calls neither callback.
     */
    public static void showConfirmDialog(Context context, String title, String info, final ConfirmCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(info);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                callback.onConfirm();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                callback.onCancel();
            }
        });
        builder.show();
    }

    /**
     * Proposes a title taken from the item's text. Cancel is hidden, so OK is the only button
     * that closes it.
     */
    public static void showNoteSaveDialog(Context context, final WorkItem workItem, final ConfirmCallback callback) {
        //关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
        AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_note, null);
        dialog.setView(view);
        dialog.show();
        dialog.getWindow().setLayout((int) (ScreenUtils.getScreenWidth(context) * 0.9), WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_note);
        TextView title = (TextView)dialog.getWindow().findViewById(R.id.title);
        title.setText(R.string.text_input_title);
        final ClearEditText titleEdit = (ClearEditText) dialog.getWindow().findViewById(R.id.titleId);
        // long text is shortened before it is offered as the title
        if(workItem.textLength < 30){
            titleEdit.setText(workItem.text);
        }else{
            titleEdit.setText(workItem.text.substring(0,26) + "...");
        }
        final ClearEditText descEdit = (ClearEditText) dialog.getWindow().findViewById(R.id.descId);
        descEdit.setText(workItem.desc);
        final LinearLayout cancelBtn = (LinearLayout)dialog.getWindow().findViewById(R.id.cancelBtn);
        //隐藏掉取消按钮
        cancelBtn.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        LinearLayout okBtn = (LinearLayout)dialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving matches the edit dialog: both fields go into the WorkItem, which is
                // persisted before dismiss and onConfirm.
                workItem.title = titleEdit.getText().toString();
                workItem.desc = descEdit.getText().toString();
                VoiceDataHelper.getInstance(context).updateRecord(workItem);
                dialog.dismiss();
                callback.onConfirm();
            }
        });
    }

    /**
     * The callback gets the button's index in argument order: the first text maps to 0, the second
     * to 1 and the third to 2. Each button dismisses the dialog before reporting.
     */
    public static void showThreeButtonDialog(Context context, String title, String firstBtnText, String secondBtnText, String thirdBtnText, final ThreeButtonCallback callback) {
        //关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_three_btn_dialog, null);
        dialog.setView(view);
        dialog.show();
        dialog.getWindow().setLayout((int) (ScreenUtils.getScreenWidth(context) * 0.9), WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_three_btn_dialog);
        /**
         * 设置标题
         */
        TextView titleTextView = (TextView)dialog.getWindow().findViewById(R.id.dialog_three_title);
        titleTextView.setText(title);
        /**
         * 设置第一个按钮
         */
        Button firstButton = (Button)dialog.getWindow().findViewById(R.id.dialog_three_firstBtn);
        firstButton.setText(firstBtnText);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onButtonClick(0);
            }
        });
        /**
         * set two click button
         */
        Button secondButton = (Button)dialog.getWindow().findViewById(R.id.dialog_three_secondBtn);
        secondButton.setText(secondBtnText);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onButtonClick(1);
            }
        });
        /**
         * set three click btn
         */
        Button thirdButton = (Button)dialog.getWindow().findViewById(R.id.dialog_three_thirdBtn);
        thirdButton.setText(thirdBtnText);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onButtonClick(2);
            }
        });
    }

    /**
     * Asks for a name for an audio file being imported, prefilled from audioFileInfo.name, and
     * passes the entered name to callback.onInput.
     */
    public static void showImportAudioDialog(final Context context, final AudioFileInfo audioFileInfo, final InputCallback callback) {
        //关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
        AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).setTitle("").setMessage("").create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_import_load_auido, null);
        dialog.setView(view);
        dialog.show();
        final Window window = dialog.getWindow();
        window.setLayout((int) (ScreenUtils.getScreenWidth(context) * 0.9), WindowManager.LayoutParams.MATCH_PARENT);
        window.setContentView(R.layout.dialog_import_load_auido);
        final EditText titleEdit = (EditText) window.findViewById(R.id.titleId);
        // append adds the name after any text the layout's field already holds instead of
        // replacing it.
        titleEdit.append(audioFileInfo.name);
        final LinearLayout cancelBtn = (LinearLayout)window.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling the callback.
                dialog.dismiss();
            }
        });
        LinearLayout okBtn = (LinearLayout)window.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString();
                // When StringUtils.isNotEmpty rejects the title, a long toast asks for a music
                // name and the dialog stays open.
                if ( !StringUtils.isNotEmpty(title)) {
                    Toast.makeText(context,"请输入音乐名称",Toast.LENGTH_LONG).show();
                } else {
                    // The dialog is dismissed only after onInput runs, so with a null callback,
                    // pressing OK leaves it open.
                    if(callback!=null){
                        callback.onInput(title); dialog.dismiss();
                    }
                }
            }
        });
    }
    /**
     * Receives the result of the note dialogs and the yes/no dialog.
     */
    public interface ConfirmCallback{
        public void onConfirm();
        public void onCancel();
    }

    /**
     * Receives the name entered in the import dialog.
     */
    public interface InputCallback{
        public void  onInput(String value);
    }

    /**
     * Receives the 0-based position of the button pressed in the three-button dialog.
     */
    public interface ThreeButtonCallback{
        public void onButtonClick(int buttonPosition);
    }

}
