/*
 * Shows a full-screen volume dialog as soon as it is constructed, with a seek bar for
 * background-music volume in mode 1 or text volume in any other mode, read from and written to
 * AppSettings. Stored volumes are multiplied by 100 for the bar. While the bar is dragged, the
 * label shows the value rounded down to a multiple of 100, never below 100, and the setting is
 * saved only when the touch ends. The confirm button just dismisses the dialog.
 */
package com.my.texttomp3.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.util.ScreenMetrics;

public class VolumeDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Context context;
    private int mode; //0 text; 1 music
    private AlertDialog dialog;
    private SeekBar seekBar;
    private TextView titleView;
    private String volumeText;
    private Button confirmButton;
    public VolumeDialog(Context context, int mode, boolean isText){
        this.context = context;
        this.mode = mode;
        dialog = new AlertDialog.Builder(context,R.style.DialogStyle).create();
        dialog.show();
        Window window = dialog.getWindow();
        int[] screenMetrics = ScreenMetrics.getScreenSize(context);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        //两个参数的单位是像素px，在不同设备上会转化成不同的尺寸，显示效果会有差异
        layoutParams.gravity = Gravity.CENTER;  //设置居中
        layoutParams.width = screenMetrics[0]; //设置宽度
        layoutParams.height = screenMetrics[1]; //设置高度
        window.setAttributes(layoutParams);
        window.setContentView(R.layout.dialog_volume_setup);
        seekBar = (SeekBar)dialog.findViewById(R.id.tts_vol_seekabr);
        titleView = (TextView) dialog.findViewById(R.id.dialog_progress_title);
        seekBar.setOnSeekBarChangeListener(this);

        // Stored 1.0 becomes 100, which is under 101, so the bar starts at 0 with the label 100;
        // stored 2.0 becomes 200 and is set as both progress and label.
        if ( 1 == mode ) {
            int current_value = (int)(AppSettings.getInstance(context).getBackgroundMusicVolume()*100);
            if (current_value < 101 ) {
                seekBar.setProgress(0);
                volumeText = String.format(context.getString(R.string.music_volume_size), 100);
            } else {
                seekBar.setProgress(current_value);
                volumeText = String.format(context.getString(R.string.music_volume_size), current_value);
            }
        } else {
            int current_value = (int)(AppSettings.getInstance(context).getTextVolume()*100);
            if (current_value < 101 ) {
                seekBar.setProgress(0);
                // isText picks the text or the recording label only here. It is not kept, so later
                // label updates use the text-volume string.
                if ( isText) {
                    volumeText = String.format(context.getString(R.string.text_volume_size), 100);
                } else {
                    volumeText = String.format(context.getString(R.string.record_volume_size), 100);
                }
            } else {
                seekBar.setProgress(current_value);
                if ( isText ) {
                    volumeText = String.format(context.getString(R.string.text_volume_size), current_value);
                } else {
                    volumeText = String.format(context.getString(R.string.record_volume_size), current_value);
                }
            }
        }
        titleView.setText(volumeText);
        confirmButton = (Button) dialog.findViewById(R.id.dialog_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division floors the value, so 250 becomes 200 and 99 becomes 0, which the next
        // check raises to 100.
        progress = progress / 100 * 100;
        if ( progress < 100) {
            progress = 100;
        }
        if (1 == mode) {
            volumeText = String.format(context.getString(R.string.music_volume_size), progress);
        } else {
            volumeText = String.format(context.getString(R.string.text_volume_size), progress);
        }
        titleView.setText(volumeText);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (1 == mode) {
            if (seekBar.getProgress() > 100 ) {
                // Stored as progress/100 with integer division, so 250 saves 2; progress of 100 or
                // less saves 1.
                AppSettings.getInstance(context).setBackgroundMusicVolume(seekBar.getProgress()/100);
            } else {
                AppSettings.getInstance(context).setBackgroundMusicVolume(1);
            }
        } else {
            if (seekBar.getProgress() > 100 ) {
                AppSettings.getInstance(context).setTextVolume(seekBar.getProgress()/100);
            } else {
                AppSettings.getInstance(context).setTextVolume(1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm: {
                // No saving happens here, because onStopTrackingTouch has already written the
                // value.
                dialog.dismiss();
            }break;
            default:break;
        }
    }
}
