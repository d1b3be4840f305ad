/*
 * Lets the user type or paste text, preview it as speech with optional background music, and pass
 * the finished synthesis to a settings screen. Clicks, activity results and synthesizer callbacks
 * all go through the shared SynthesizerManage instance, which turns the editor text into PCM.
 * Buffer progress then starts StreamPlayer on a cached PCM file, three seconds after the music
 * when music is set. The flags isPlaying and synthesizeForNext decide what each callback does:
 * with synthesizeForNext set, progress feeds the synthesizing dialog and a successful end opens
 * the settings screen instead of playing. The editor text and cursor are saved on pause and
 * restored at creation unless clipboard pasting is enabled, and temporary PCM and lyric files are
 * deleted on destroy only when the user discarded the work.
 */
package com.my.texttomp3.ui.tts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stats.agent.Analytics;
import com.my.util.CacheStore;
import com.my.util.DateUtils;
import com.my.util.LocaleFlags;
import com.my.util.StorageUtils;
import com.my.util.log.Logger;
import com.my.util.text.StringUtils;
import com.my.util.file.FileCopyUtil;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.base.audio.StreamPlayer;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.bl.tts.BaseSynthesizer;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Listens for its own clicks, stream player and synthesizer callbacks, and voice picks in the
 * voice list; of the seek bar callbacks only the end of a drag does anything.
 */
public class TTSActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        StreamPlayer.StreamCallback,
        BaseSynthesizer.SynthesizerManageListener, TextAnchorAdapter.AnchorSelectListener
{

    private static final String TAG = "TTSActivity";

    private EditText contentInput;

    private VoicePersonManage voicePersonManage;

    /**
     * Voices shown through voiceAdapter; onItemSelected treats the last entry as a link to the
     * full language list rather than as a voice.
     */
    ArrayList<VoicePerson> voicePersons;
    TextAnchorAdapter voiceAdapter;
    /**
     * Used both as the request code for LanguageChooseActivity and as the result code
     * onActivityResult expects back from it.
     */
    static final int TO_SETTINGS_CODE = 1000;

    private AppSettings appSettings;

    /**
     * Handler message that starts streaming the cached synthesizer PCM and switches the button to
     * its pause state.
     */
    private static final int PLAY_NEW_PCM = 102;

    /**
     * Handler message that stops music and speech and resets the button; callbacks delay it by
     * three seconds while background music is playing.
     */
    private static final int STATE_REFRESH = 103;
    /**
     * Result code after which onActivityResult cancels synthesis and drops the synthesizing
     * dialog.
     */
    private static final int SETTINGS_BACK_CODE = 1008;


    private long startTime = 0;
    private long lastClickTime = 0;
    private ImageView playButton;

    private TextView speedText;
    private ConfirmDialog synthesizingDialog;
    private StreamPlayer pcmPlayer;
    private AudioPlayer musicPlayer;
    private LinearLayout panel;


    private LinearLayout delayPanel;

    /**
     * Background music resolved by loadMusic from the saved music name; null means speech plays at
     * once with no music lead-in.
     */
    private DownloadTask musicItem;


    private ConfirmDialog helpDialog;
    /**
     * Set only on the back paths that discard the text; openTtsSettings clears it so files handed
     * to the settings screen survive onDestroy.
     */
    private boolean deleteTempFiles;

    /**
     * True until the first buffer progress of a synthesis resets the dialog to zero; pause and end
     * set it back so the next synthesis starts its dialog from zero again.
     */
    private boolean progressPending = true;

    /**
     * Confirming and dismissing the synthesizing dialog both cancel the running synthesis.
     */
    ConfirmDialog.ConfirmListener dialogListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            SynthesizerManage.instance(TTSActivity.this).cancel();
        }

        @Override
        public void onCancel() {
            SynthesizerManage.instance(TTSActivity.this).cancel();
        }
    };

    /**
     * Records whether the keyboard was last seen open, so the panels are swapped back only once,
     * when it closes.
     */
    private boolean keyboardVisible = false;
    private Boolean isReady = false;

    private boolean synthesizeForNext = false;  //用来判断后是否显示合成提示框

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * The speed label is refreshed here because SpeedActivity changes the stored speed while this
     * screen is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.resume(this);
        speedText.setText(formatSpeed());
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.pause(this);

        //保存文本，光标位置
        CacheStore.getInstance(this).putString(
                "tts_text", contentInput.getText().toString().trim());
        // The text is saved trimmed but the cursor is taken from the untrimmed text; initViews
        // clamps the cursor to the restored length.
        CacheStore.getInstance(this).putString(
                "tts_position", String.valueOf(contentInput.getSelectionStart()));
    }

    private boolean isPlaying = false;
    private boolean isFinished = false;
    private boolean wasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tts);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // initViews must run first because initData writes the speed, flag and music labels into
        // views it sets up.
        initViews();

        initData();

        setupKeyboardListener();

        // A texttomp3_complite broadcast closes this screen through finishReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_complite");
        registerReceiver(finishReceiver, filter);
    }

    /**
     * Registered in onCreate and unregistered once in onDestroy, where it is set to null to mark
     * that.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("texttomp3_complite".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops the delayed speech start and refreshes, so nothing plays after the screen closes.
        uiHandler.removeCallbacksAndMessages(null);
        // Cancels synthesis and stops both players; passing false to stopSpeaking keeps the
        // check-next dialog from opening on a closing screen.
        SynthesizerManage.instance(this).cancel();
        pcmPlayer.stop();
        if (musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }
        stopSpeaking(false);

        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }

        // The work item's raw PCM, lyric and mixed PCM paths are each deleted only when set and
        // present on disk.
        if (deleteTempFiles) {
            //清除临时文件
            WorkItem workItem = SynthesizerManage.instance(this).mTtsData;
            if (workItem != null) {
                if (StringUtils.isNotEmpty(workItem.rawPcmFileName)) {
                    File pcm = new File(workItem.rawPcmFileName);
                    if (pcm.exists()) pcm.delete();
                }

                if (StringUtils.isNotEmpty(workItem.lrcFileName)) {
                    File lrc = new File(workItem.lrcFileName);
                    if (lrc.exists()) lrc.delete();
                }

                if (StringUtils.isNotEmpty(workItem.mixPcmFileName)) {
                    File mixPcm = new File(workItem.mixPcmFileName);
                    if (mixPcm.exists()) mixPcm.delete();
                }
            }
        }
        super.onDestroy();
    }


    /**
     * Builds the editing tip dialog and records in settings that the tip has been shown.
     */
    private void showEditTips() {
        helpDialog = new ConfirmDialog(this, null, R.style.edittip_dlgalpha_anim);


        helpDialog.setCancelable(true);
        helpDialog.setTitle(getString(R.string.edit_skill));
        helpDialog.setContent(getString(R.string.tts_edit_tps), getString(R.string.dialog_common_i_know));
        AppSettings.getInstance(this).markEditTipShown();
    }

    @SuppressLint("NewApi")
    private String getClipboardText() {
        String copyText = null;
        android.content.ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return copyText;
        }
        if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            CharSequence innerText = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (innerText != null) {
                copyText = innerText.toString();
            }
        }

        if (StringUtils.isEmpty(copyText)) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
                CharSequence innerText = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (innerText != null) {
                    copyText = innerText.toString();
                }
            }
        }

        if (StringUtils.isEmpty(copyText)) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                CharSequence innerText = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (innerText != null) {
                    copyText = innerText.toString();
                }
            }
        }

        if (StringUtils.isEmpty(copyText)) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                CharSequence innerText = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (innerText != null) {
                    copyText = innerText.toString();
                }
            }
        }
        return copyText;
    }

    @SuppressLint("NewApi")
    void initViews() {
        // register the top bar buttons

        TextView next = (TextView) findViewById(R.id.next);
        next.setText(R.string.next);
        next.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_tts);
        findViewById(R.id.help).setVisibility(View.GONE);

        findViewById(R.id.tts_delay).setOnClickListener(this);
        findViewById(R.id.delay_0_5).setOnClickListener(this);
        findViewById(R.id.delay_1).setOnClickListener(this);

        findViewById(R.id.play_btn).setOnClickListener(this);
        findViewById(R.id.input_delay).setOnClickListener(this);

        findViewById(R.id.tts_speed).setOnClickListener(this);

        findViewById(R.id.tts_play).setOnClickListener(this);
        findViewById(R.id.tts_music).setOnClickListener(this);
        anchorIcon = (ImageView) findViewById(R.id.tts_anchor_icon);
        anchorIcon.setOnClickListener(this);

        panel = (LinearLayout) findViewById(R.id.tts_panel);
        delayPanel = (LinearLayout) findViewById(R.id.delay_panel);

        playButton = (ImageView) findViewById(R.id.tts_play_btn);


        contentInput = (EditText) findViewById(R.id.content);
        contentInput.setOnClickListener(this);


        speedText = (TextView) findViewById(R.id.speed_tv);

        // With clipboard pasting on, clipboard text is appended to the editor and every later edit
        // is written back to the clipboard trimmed, so the next launch pastes the current text
        // again; the saved draft is not restored in this mode.
        if (AppSettings.getInstance(this).isClipboardEnable()) {
            //自动取剪贴板内容
            try {
                // SDK level 13 or lower skips the clipboard read; any exception while reading is
                // printed and the editor is left as it is.
                if (android.os.Build.VERSION.SDK_INT > 13) {
                    String copyText = getClipboardText();
                    if (StringUtils.isNotEmpty(copyText)) {
                        contentInput.append(copyText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            contentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    android.content.ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(contentInput.getText().toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            //恢复上次的文本、光标位置
            String ttsText = CacheStore.getInstance(this).getString("tts_text");
            if (StringUtils.isNotEmpty(ttsText)) {
                contentInput.setText(ttsText);
            }


            // The saved cursor is used only when smaller than the text length, otherwise the
            // cursor goes to the end; a saved 12 with 8 characters of text puts the cursor at 8.
            String ttsPosition = CacheStore.getInstance(this).getString("tts_position");
            int positionIndex = contentInput.getText().toString().length();
            if (StringUtils.isNotEmpty(ttsPosition) && !"".equals(ttsPosition.trim())) {
                if (Integer.parseInt(ttsPosition) < contentInput.getText().length()) {
                    positionIndex = Integer.parseInt(ttsPosition);
                }
            }
            contentInput.setSelection(positionIndex);
        }

    }

    private int getDefaultVoiceIndex() {
        String personName = AppSettings.getInstance(this).getVoicePersonName();
        return 0;
    }

    /**
     * Maps the stored speed to a multiplier as speed / 125 + 0.6 with two decimals: 100 gives
     * 1.40X and 0 gives 0.60X. The default 50 would give 1.00 by the formula but is shown as 1.0X.
     */
    private String formatSpeed() {
        int speed = Integer.parseInt(appSettings.getVoiceSpeed());
        if (50 == speed) {
            return "1.0X";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String speedStr = decimalFormat.format(speed / 125F + 0.6F);
            return speedStr + "X";
        }
    }

    /**
     * Builds the adapter from the voice list and marks the entry at getDefaultVoiceIndex as
     * selected.
     */
    private void initVoiceList() {
        voicePersons = new ArrayList<VoicePerson>();
        voicePersons.addAll(voicePersonManage.getAmzList());
        voiceAdapter = new TextAnchorAdapter(this, voicePersons, this);
        currentPosition = getDefaultVoiceIndex();
        voiceAdapter.setSelected(currentPosition);
    }

    /**
     * SynthesizerManage's PCM is cleared before anything is synthesized from this screen, and
     * background music is set to play at 0.3 volume under the speech.
     */
    void initData() {
        voicePersonManage = VoicePersonManage.instance(this);
        appSettings = AppSettings.getInstance(this);
        initVoiceList();

        SynthesizerManage.instance(this).clearPcmFile();

        pcmPlayer = new StreamPlayer(this, this);
        musicPlayer = new AudioPlayer();
        musicPlayer.setVolume(0.3f);

        //获取背景音乐
        loadMusic();
        if (musicItem != null) {
            TextView musicName = (TextView) findViewById(R.id.tts_music_name);
            musicName.setText(musicItem.label);
        }

        speedText.setText(formatSpeed());
        // The flag icon comes from the language code of the voice saved in settings, looked up by
        // its name.
        anchorIcon.setImageResource(LocaleFlags.getCircleFlagResource(
                voicePersonManage.getLanguageCodeByName(
                        appSettings.getVoicePersonName())));
        ((TextView) findViewById(R.id.anchor_name))
                .setText(appSettings.getVoicePersonName());
    }

    /**
     * Reuses one dialog for the screen's life unless SETTINGS_BACK_CODE drops it; its buttons
     * cancel synthesis through dialogListener.
     */
    private void showSynthesizingDialog() {
        if (synthesizingDialog == null) {
            synthesizingDialog = new ConfirmDialog(this, dialogListener);
        }
        synthesizingDialog.setContent(getString(R.string.tts_synthesizing), getString(R.string.cancel));
        synthesizingDialog.show();
    }


    /**
     * Treats the keyboard as open when the window is more than 220 pixels taller than the root
     * view; while open, the delay panel with the pause tag buttons replaces the main panel.
     */
    private void setupKeyboardListener() {
        final View rootView = findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 220) {
                    keyboardVisible = true;
                    panel.setVisibility(View.GONE);
                    delayPanel.setVisibility(View.VISIBLE);
                } else if (keyboardVisible) {
                    keyboardVisible = false;
                    panel.setVisibility(View.VISIBLE);
                    delayPanel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Makes the editor focusable, focuses it and asks the input method to show the keyboard, which
     * then triggers the panel swap in setupKeyboardListener.
     */
    public void showKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager mInputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(editText, 0);
    }

    @Override
    public void onClick(View v) {
        // The cursor and text are read once up front because the pause tag buttons insert at this
        // cursor position.
        int selection = contentInput.getSelectionStart();
        Editable content = contentInput.getText();

        switch (v.getId()) {
            case R.id.back:
                // An empty editor closes at once, saving nothing and leaving deleteTempFiles as it
                // was.
                if (StringUtils.isEmpty(contentInput.getText().toString())) {
                    finish();
                    break;
                }
                // With draft saving on, Yes stores the text, music and voice as a type 2 record
                // and closes; No cancels synthesis, stops the player and closes with temporary
                // files marked for deletion.
                if (appSettings.isAutoSaveDraftEnable()) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.save_draft)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //save the text as a draft record
                                    WorkItem ttsRecord = new WorkItem();
                                    ttsRecord.text = contentInput.getText().toString();
                                    ttsRecord.type = 2;
                                    ttsRecord.bgMusicName = AppSettings.getInstance(TTSActivity.this).getBackgroundMusicName();
                                    ttsRecord.voiceName = AppSettings.getInstance(TTSActivity.this).getVoicePersonName();
                                    ttsRecord.time = DateUtils.getDateTime();
                                    VoiceDataHelper.getInstance(getApplicationContext()).insertRecord(ttsRecord);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SynthesizerManage.instance(TTSActivity.this).cancel();
                                    pcmPlayer.stop();
                                    deleteTempFiles = true;
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    SynthesizerManage.instance(this).cancel();
                    pcmPlayer.stop();
                    deleteTempFiles = true;
                    finish();
                }
                break;
            case R.id.content:
                // The full-screen editor takes the text and cursor and answers 101 or 102.
                StringUtils.setPendingText(content.toString());
                startActivityForResult(new Intent(this, TextInputActivity.class).putExtra("position", selection), 1002);
                break;
            case R.id.delay_0_5:
                // Inserts a pause tag at the cursor; these buttons sit in the delay panel shown
                // while the keyboard is open.
                content.insert(selection, "[0.5S]");
                break;
            case R.id.delay_1:
                content.insert(selection, "[1S]");
                break;
            case R.id.next:
                // Next needs non-empty trimmed text, a mounted SD card and some free space, and
                // shows a toast and stops at the first check that fails.
                if (!StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                    Toast.makeText(this, getString(R.string.input_text_hint), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!StorageUtils.isSdCardMounted()) {
                        Toast.makeText(this, getString(R.string.sdcard_exception), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (StorageUtils.getAvailableSpace(StorageUtils.getExternalStoragePath()) <= 0) {
                        Toast.makeText(this, getString(R.string.storage_shortage_hint), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //后台合成语音中，若音频播放则关闭
                    synthesizeForNext = true;
                    // The preview is stopped before the synthesis is handed on; synthesizeForNext,
                    // set just above, keeps buffer progress from starting playback again.
                    if (isPlaying) {
                        isPlaying = false;
                        pcmPlayer.stop();
                        if (musicItem != null) {
                            musicPlayer.stop();
                        }
                    }

                    // A synthesis still running with its buffer at 100 is finished, saved and
                    // handed to the settings screen at once; one still running below 100 only gets
                    // the dialog, and onSynthesizeEnd opens the settings screen when it completes;
                    // with nothing running, an existing raw PCM file is saved and handed on,
                    // otherwise a new synthesis starts under the dialog.
                    if (SynthesizerManage.instance(this).mTotalBufferProgress == 100 && SynthesizerManage.instance(this).isWorking) {
                        SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
                        SynthesizerManage.instance(TTSActivity.this).finishWhenBufferSuccess();
                        SynthesizerManage.instance(TTSActivity.this).cancel();
                        SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                        openTtsSettings();
                    } else if (SynthesizerManage.instance(this).isWorking) {
                        showSynthesizingDialog();
                    } else if (!SynthesizerManage.instance(this).isWorking && !isPlaying) {
                        if (!FileCopyUtil.exists(SynthesizerManage.instance(this).getRawPcmFilePath())) {
                            showSynthesizingDialog();
                            SynthesizerManage.instance(this).setSynthesizerManageListener(this);
                            SynthesizerManage.instance(this).start(contentInput.getText().toString());
                            EventLogger.logEvent(this, "ttsStart", LocaleFlags.getCurrentLocale());
                            startTime = SystemClock.currentThreadTimeMillis();
                        } else {
                            SynthesizerManage.instance(this).savePcmFileAndDeleteSrcFile();
                            openTtsSettings();
                        }
                    }
                }
                break;
            case R.id.play_btn:
            case R.id.tts_play:
                // Toggles preview. Pausing sets synthesizeForNext so onInterrupted skips its
                // clearing and stopSpeaking shows no check-next dialog; starting shows the dialog,
                // which the first buffer progress dismisses before playback begins.
                synthesizeForNext = false;
                if (!StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                    Toast.makeText(this, R.string.toast_input_content, Toast.LENGTH_LONG).show();
                    return;
                }
                if (isPlaying) {
                    isPlaying = false;
                    synthesizeForNext = true;
                    SynthesizerManage.instance(this).pauseSpeaking();

                    pcmPlayer.stop();
                    if (musicItem != null) {
                        musicPlayer.stop();
                    }
                    updatePlayButton(false);
                } else {

                    showSynthesizingDialog();
                    SynthesizerManage.instance(this).setSynthesizerManageListener(this);
                    SynthesizerManage.instance(this).start(contentInput.getText().toString());
                    EventLogger.logEvent(this, "ttsStart", LocaleFlags.getCurrentLocale());
                    updatePlayButton(true);
                }
                break;

            case R.id.tts_anchor_icon:
                // STATE_REFRESH stops any playing preview before the language chooser opens.
                uiHandler.sendEmptyMessage(STATE_REFRESH);
                Intent intent = new Intent(this, LanguageChooseActivity.class);
                startActivityForResult(intent, TO_SETTINGS_CODE);
                break;
            case R.id.tts_delay:
                uiHandler.sendEmptyMessage(STATE_REFRESH);
                showKeyboard(contentInput);
                break;
            case R.id.tts_music:
                // synthesizeForNext is set so stopping playback here does not open the check-next
                // dialog.
                synthesizeForNext = true;
                uiHandler.sendEmptyMessage(STATE_REFRESH);
                Intent musicIntent = new Intent(this, SelectMusicActivity.class);
                startActivityForResult(musicIntent, SELCT_MUSIC);
                break;
            case R.id.tts_speed:
                // The new speed appears through onResume when this screen comes back.
                SpeedActivity.start(this);
                break;
            case R.id.help:
                if (helpDialog != null) {
                    helpDialog.dismiss();
                }
                showEditTips();
                break;
        }
    }

    /**
     * Clears deleteTempFiles so the work item passed to TTsSettingsActivity keeps its files when
     * this screen is destroyed.
     */
    private void openTtsSettings() {
        deleteTempFiles = false;
        TTsSettingsActivity.launch(this, SynthesizerManage.instance(TTSActivity.this).mTtsData);
    }

    @Override
    public void onStarted() {
        isPlaying = true;
    }

    static final int SELCT_MUSIC = 1001;

    /**
     * With synthesizeForNext clear, a stream stop pauses synthesis, clears its PCM and refreshes,
     * three seconds later while music plays; with it set, as after Next, the music button or a
     * pause click, only isPlaying is reset.
     */
    @Override
    public void onInterrupted() {
        isPlaying = false;
        if (!synthesizeForNext) {
            SynthesizerManage.instance(this).pauseSpeaking();
            SynthesizerManage.instance(this).clearPcmFile();
            if (musicItem != null && musicPlayer.isPlaying()) {
                uiHandler.sendEmptyMessageDelayed(STATE_REFRESH, 3000);
            } else {
                uiHandler.sendEmptyMessage(STATE_REFRESH);
            }
        }
    }

    /**
     * Like onFinished, defers the refresh by three seconds while music plays, matching the three
     * second music lead-in, and otherwise refreshes at once.
     */
    @Override
    public void onError(String message) {
        if (musicItem != null && musicPlayer.isPlaying()) {
            uiHandler.sendEmptyMessageDelayed(STATE_REFRESH, 3000);
        } else {
            uiHandler.sendEmptyMessage(STATE_REFRESH);
        }
    }

    @Override
    public void onFinished() {
        if (musicItem != null && musicPlayer.isPlaying()) {
            uiHandler.sendEmptyMessageDelayed(STATE_REFRESH, 3000);
        } else {
            uiHandler.sendEmptyMessage(STATE_REFRESH);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Ending a seek bar drag cancels synthesis.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SynthesizerManage.instance(this).cancel();
    }

    /**
     * Index of the selected entry in voicePersons; onItemSelected ignores a repeat tap on it.
     */
    private int currentPosition;

    /**
     * Result codes 101 and 102 come from TextInputActivity and TO_SETTINGS_CODE from the language
     * chooser. The chain tests those result codes before the music request code, so the music
     * branch runs only when the music picker returns some other code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 101) {
            // The edited text is read back from StringUtils and the returned cursor clamped to its
            // length; with 20 characters a returned 25 becomes 20.
            contentInput.setText(StringUtils.getSelectedText());
            int position = data.getIntExtra("position", 0);
            if (position > contentInput.getText().length()) {
                position = contentInput.getText().length();
            }
            contentInput.setSelection(position);
        } else if (resultCode == 102) {

            // Result 102 replaces the text and toggles preview: a playing preview is paused and
            // stopped, otherwise synthesis starts without the synthesizing dialog.
            contentInput.setText(StringUtils.getSelectedText());

            if (StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                synthesizeForNext = false;
                if (isPlaying) {
                    isPlaying = false;
                    SynthesizerManage.instance(this).pauseSpeaking();

                    pcmPlayer.stop();
                } else {
                    SynthesizerManage.instance(this).setSynthesizerManageListener(this);
                    SynthesizerManage.instance(this).start(contentInput.getText().toString());
                    EventLogger.logEvent(this, "ttsStart", LocaleFlags.getCurrentLocale());
                }
            } else {
                Toast.makeText(this, getString(R.string.input_text_hint), Toast.LENGTH_LONG).show();
                return;
            }

        } else if (TO_SETTINGS_CODE == resultCode) {
            // The chooser returns the voice by name; synthesis is cancelled even when the same
            // voice comes back, and the anchor view is refreshed in both cases.
            String name = data.getStringExtra("name");

            SynthesizerManage.instance(TTSActivity.this).cancel();
            VoicePerson selectedVp = VoicePersonManage.instance(this).getVoicePersonByName(name);

            if (!appSettings.getVoicePersonName().equals(selectedVp.mName)) {
                // As in onItemSelected, a different voice makes the cached PCM stale.
                SynthesizerManage.instance(this).clearPcmFile();
                appSettings.setVoicePersonName(selectedVp.mName);
                appSettings.setVoiceSpeed(50);
                //播报速度重置
                speedText.setText(formatSpeed());
            }
            updateAnchorView(selectedVp);
            return;
        } else if (SELCT_MUSIC == requestCode) {
            // The music picker leaves its choice in settings; the label and background music flag
            // are updated from it and musicItem is resolved again.
            updateMusicName(AppSettings.getInstance(this).getBackgroundMusicName());
            loadMusic();
            return;
        } else if (SETTINGS_BACK_CODE == resultCode) {
            // Dropping the dialog makes showSynthesizingDialog build a new one, and until then
            // onSynthesizeEnd with code 0 takes its no-dialog branch.
            SynthesizerManage.instance(this).cancel();
            synthesizingDialog = null;
        }
    }

    private ImageView anchorIcon;



    /**
     * Built during activity construction on the main thread, so its no-argument constructor binds
     * it to the main looper and both messages touch views and players there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case PLAY_NEW_PCM:
                    // Always streams the same file, synthesizer.pcm in the cache directory.
                    pcmPlayer.play(StoragePaths.getCacheDir() + "synthesizer.pcm");
                    updatePlayButton(true);
                    break;
                case STATE_REFRESH:
                    // Music stops first and the stream only when marked playing;
                    // stopSpeaking(true) then pauses synthesis and may offer the check-next
                    // dialog.
                    if (musicPlayer.isPlaying()) {
                        musicPlayer.stop();
                    }
                    if (isPlaying) {
                        pcmPlayer.stop();
                    }
                    stopSpeaking(true);
                    isPlaying = false;
                    updatePlayButton(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pauses synthesis and clears isPlaying; the check-next dialog appears only when showCheckNext
     * is true and synthesizeForNext is clear.
     */
    private void stopSpeaking(final boolean showCheckNext) {
        SynthesizerManage.instance(this).pauseSpeaking();
        isPlaying = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!synthesizeForNext && showCheckNext) {
                    DialogUtils.showCheckNextDialog(TTSActivity.this);
                }
            }
        });
    }


    /**
     * runOnUiThread runs at once on the main thread and posts from any other, so synthesizer
     * callbacks arriving on other threads can call this too.
     */
    private void updatePlayButton(final boolean playing) {
        final TextView playText = (TextView) findViewById(R.id.tts_play_tv);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!playing) {
                    playButton.setImageResource(R.drawable.tts_play);
                    playText.setText(getString(R.string.try_play));
                } else {
                    playButton.setImageResource(R.drawable.tts_pause);
                    playText.setText(getString(R.string.tts_pause));
                }
            }
        });


    }

    /**
     * Shows the voice name and the flag for its language code on the main thread.
     */
    private void updateAnchorView(final VoicePerson anchor) {
        final TextView view = (TextView) findViewById(R.id.anchor_name);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(anchor.mName);
                anchorIcon.setImageResource(LocaleFlags.getCircleFlagResource(anchor.mLanguageCode));
            }
        });

    }

    /**
     * An empty music name shows the empty label and turns background music off in settings; any
     * other name turns it on.
     */
    private void updateMusicName(final String musicName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView musicText = (TextView) findViewById(R.id.tts_music_name);
                if (StringUtils.isEmpty(musicName) || "".equals(musicName)) {
                    musicText.setText(getString(R.string.empty));
                    AppSettings.getInstance(TTSActivity.this).setBackgroundMusic(false);
                } else {
                    AppSettings.getInstance(TTSActivity.this).setBackgroundMusic(true);
                    musicText.setText(musicName);
                }
            }
        });

    }

    /**
     * Looks the saved music name up case-insensitively among paused download tasks, then active
     * ones, then the bundled Diamond track, and records in settings whether any matched; with no
     * saved name or no match, musicItem is null.
     */
    protected void loadMusic() {
        ArrayList<DownloadTask> pausedTasks = DownloadManager.getInstance(MyApplication.getContext()).getPausedTasks();
        ArrayList<DownloadTask> activeTasks = DownloadManager.getInstance(MyApplication.getContext()).getActiveTasks();


        String musicName;
        int size = pausedTasks.size();

        //restore background music
        musicName = AppSettings.getInstance(this).getBackgroundMusicName();
        if (StringUtils.isNotEmpty(musicName) && !"".equals(musicName)) {

            boolean found = false;

            for (int i = 0; i < size; i++) {
                DownloadTask task = pausedTasks.get(i);
                if (task.label.equalsIgnoreCase(musicName)) {
                    musicItem = task;
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (int i = 0; i < activeTasks.size(); i++) {

                    DownloadTask task = activeTasks.get(i);
                    if (task.label.equalsIgnoreCase(musicName)) {
                        found = true;
                        musicItem = task;
                        break;
                    }
                }
            }

            // The bundled track is built from the raw resource, with its resource id held in
            // threadCount and its path in the music directory.
            if (!found && "Diamond".equals(musicName)) {
                DownloadTask task = new DownloadTask();
                task.label = "Diamond";
                task.errorCount = 0;
                task.storageType = DownloadTask.StorageType.Raw;
                task.threadCount = R.raw.diamond;
                task.savePath = StoragePaths.getMusicDir() + "diamond.wav";

                musicItem = task;
                found = true;
            }

            if (!found) {
                musicItem = null;
                AppSettings.getInstance(this).setBackgroundMusic(false);
            } else {
                AppSettings.getInstance(this).setBackgroundMusic(true);
            }

        } else {
            musicItem = null;
            AppSettings.getInstance(this).setBackgroundMusic(false);
        }
    }

    /**
     * Builds a string resource name from the voice's language code and id, so language en-US and
     * id A1 give sample_en_us_a1, and replaces the editor text with it; getIdentifier returns 0
     * when no such string exists, which leaves the text unchanged.
     */
    void showSampleText(VoicePerson person) {
        if (person == null) {
            return;
        }
        String resValue = person.mLanguageCode.replace("-", "_").toLowerCase() + "_" + person.mId.toLowerCase();
        String key = "sample_" + resValue;
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            // no sample text for this voice
            return;
        }
        contentInput.setText(getString(id));
    }

    private int regiserSpeedCount = 0;

    @Override
    public void onItemSelected(final int position) {
        if (position == currentPosition) {
            return;
        }

        // A playing preview is stopped without the check-next dialog before the selection is
        // handled.
        if (this.isPlaying) {
            pcmPlayer.stop();
            stopSpeaking(false);
        }

        Logger.debug(TAG, "position: " + position + " data size: " + voicePersons.size());
        //the last item opens the full language list
        if (position >= voicePersons.size() - 1) {
            Logger.debug(TAG, "You click is more.");
            Intent intent = new Intent(this, LanguageChooseActivity.class);
            startActivityForResult(intent, TO_SETTINGS_CODE);
            return;
        }
        VoicePerson selectedVp = voicePersons.get(position);

        boolean wasPlay = this.isPlaying;

        // A new voice clears cached PCM, cancels synthesis and loads its sample text; name and
        // speed are saved only when the name differs from settings.
        SynthesizerManage.instance(this).clearPcmFile();

        currentPosition = position;

        SynthesizerManage.instance(this).cancel();
        showSampleText(selectedVp);


        if (!appSettings.getVoicePersonName().equals(selectedVp.mName)) {
            appSettings.setVoicePersonName(selectedVp.mName);
            appSettings.setVoiceSpeed(50);
            //播报速度重置
            speedText.setText(formatSpeed());
        }
    }

    @Override
    public void onSynthesizeBufferProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (synthesizeForNext) {
                    if (synthesizingDialog != null && progressPending) {
                        synthesizingDialog.setProgress(0);
                        progressPending = false;
                    }
                    if (synthesizingDialog != null)
                        synthesizingDialog.updateProgress(100, progress);
                } else {
                    if (synthesizingDialog != null)
                        synthesizingDialog.dismiss();
                }
            }
        });

        if (!isPlaying && !synthesizeForNext && !isFinishing()) {
            isPlaying = true;
            if (musicItem != null && musicItem.savePath != null) {
                musicPlayer.play(musicItem.savePath);//播放音乐

                uiHandler.sendEmptyMessageDelayed(PLAY_NEW_PCM, 3000);
            } else {
                uiHandler.sendEmptyMessage(PLAY_NEW_PCM);
            }
        }
    }

    @Override
    public void onSynthesizePlayProgress(int progress) {


    }

    @Override
    public void onSynthesizeRange(int start, int end) {

    }

    /**
     * Switches the button to pause only for a preview not yet marked playing.
     */
    @Override
    public void onSynthesizePlaying() {
        if (!synthesizeForNext && !isPlaying) {
            updatePlayButton(true);
        }
    }

    /**
     * Also called from the OK button of the error dialog in onSynthesizeEnd.
     */
    @Override
    public void onSynthesizePause() {

        updatePlayButton(false);
        progressPending = true;
    }

    @Override
    public void onSynthesizeEnd(final int code, final String msg) {
        progressPending = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (code != 0) {
                        String reason = msg;
                        // these error codes are reported as network errors
                        if (code == -400 || code == -14 || code == -15) {
                            reason = getString(R.string.network_error) + getString(R.string.error_code) + code;
                        }
                        new AlertDialog.Builder(TTSActivity.this).setTitle(null).setMessage(reason)
                                .setPositiveButton(getString(R.string.OK), new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        onSynthesizePause();
                                        SynthesizerManage.instance(TTSActivity.this).cancel();
                                    }
                                }).show();

                        EventLogger.logEvent(TTSActivity.this, "ttsFail", LocaleFlags.getCurrentLocale() + " error code: " + code);
                        return;
                    } else if (code == 0 && synthesizingDialog != null) {
                        SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                        EventLogger.logEvent(TTSActivity.this, "ttsEnd", LocaleFlags.getCurrentLocale());
                        if (synthesizeForNext) {
                            synthesizingDialog.dismiss();
                            openTtsSettings();
                        }
                        return;
                    } else if (synthesizingDialog == null && code == 0) {
                        AppSettings.getInstance(TTSActivity.this).isShowNextTip();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
