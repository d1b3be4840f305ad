/*
 * Records microphone audio at 16 kHz mono through WaveCanvas and draws a live waveform on a
 * WaveSurfaceView. When recording stops, it loads the recorded wav into a SoundFile and shows it
 * in a WaveformView, with SamplePlayer playback. A four-state machine on the record button drives
 * the flow: init, then record, then play and pause in turn. The yes, no and next controls are
 * unlocked once recording stops. "no" resets to init. "next" saves a WorkItem of type 3 and opens
 * the work list. "yes" encodes the raw PCM to mp3 and hands the item to TTsSettingsActivity. A
 * Handler loop moves the playback cursor while audio plays.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.SamplePlayer;
import com.cokus.wavelibrary.utils.SoundFile;
import com.cokus.wavelibrary.view.WaveSurfaceView;
import com.cokus.wavelibrary.view.WaveformView;
import com.my.util.FileUtils;
import com.my.util.DateUtils;
import com.my.util.audio.AudioEncoder;
import com.my.util.file.FileCopyUtil;
import com.my.util.text.StringUtils;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.main.WorkListActivity;

import java.io.File;
import java.io.IOException;

public class RecordActivity extends Activity implements View.OnClickListener, Chronometer.OnChronometerTickListener {
    private ImageView recordButton;
    /**
     * init: nothing recorded yet. record: capture is running. play: a recording is loaded and the
     * next tap starts playback. pause: playback is running and the next tap stops it.
     */
    private enum RecordState{
        init,
        record,
        play,
        pause;
    }

    AnimationDrawable animation;

    File audioFile;
    /**
     * The loader thread posts the waveform swap to the UI only while this is true; it is set true
     * just before each load.
     */
    boolean keepLoading;
    Thread loadThread;


    /**
     * Minimum AudioRecord buffer for 16000 Hz mono 16-bit, computed in initAudioRecord and passed
     * to WaveCanvas.Start.
     */
    private int bufferSize;// 缓存区大小
    WaveSurfaceView waveSurfaceView;
    private WaveCanvas recorder;// 录制对象
    /**
     * Base name handed to WaveCanvas with the work directory; loadSoundFile looks for this name
     * plus ".wav" in the same directory.
     */
    private String fileName = "synthesizer";

    private ImageView yesButton;
    private ImageView noButton;
    private RecordState state;
    private AudioRecord audioRecord;
    private Chronometer chronometer;
    WaveformView waveformView;
    SoundFile soundFile;
    SamplePlayer soundPlayer;
    /**
     * Start position in ms, derived from a waveform pixel offset by startPlayback or stopPlayback.
     */
    private int playbackOffset;

    float screenDensity;

    /**
     * Total length of the loaded waveform in ms. refreshPlaybackPosition treats it as the stop
     * point.
     */
    private int playEndMs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initViews();
        if (waveSurfaceView != null) {
            // The live surface view and the loaded waveform view receive the same line offset
            // value.
            waveSurfaceView.setLine_off(42);
            // Puts the surface above the window and gives it a transparent pixel format, so the
            // layout behind it stays visible around the drawn waveform.
            waveSurfaceView.setZOrderOnTop(true);
            waveSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        waveformView.setLine_offset(42);
    }

    private void initViews(){
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.title_record);
        chronometer.setOnChronometerTickListener(this);
        chronometer.setBase(SystemClock.elapsedRealtime());
        ((TextView)findViewById(R.id.next)).setText(R.string.save);
        findViewById(R.id.next).setOnClickListener(this);
        // Saving is disabled until the record case of the state machine stops capture and
        // re-enables it.
        findViewById(R.id.next).setClickable(false);
        findViewById(R.id.back).setOnClickListener(this);
        waveSurfaceView = (WaveSurfaceView) findViewById(R.id.wavesfv);
        waveformView = (WaveformView) findViewById(R.id.waveview);

        recordButton = (ImageView)findViewById(R.id.record_btn);
        recordButton.setOnClickListener(this);
        state = RecordState.init;

        yesButton = (ImageView)findViewById(R.id.yes);
        yesButton.setOnClickListener(this);
        yesButton.setClickable(false);
        noButton = (ImageView)findViewById(R.id.no);
        noButton.setOnClickListener(this);
        noButton.setClickable(false);
        animation = (AnimationDrawable) getResources().getDrawable(R.drawable.record_anim);

        // Empties the work directory when the screen opens, so files left from an earlier session
        // are not loaded or saved.
        FileUtils.clearDirectory(StoragePaths.getWorkDir());
    }
    private void prepareSoundFile(){
        loadSoundFile();
    }
    @Override
    public void onChronometerTick(Chronometer chronometer) {
        String nowTime=chronometer.getText().toString();//获取当前计时的文本

    }
    private void loadSoundFile() {

        try {
            // Blocks the calling thread, which is the UI thread from the click handler, for 300 ms
            // before the loader thread starts.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioFile = new File(StoragePaths.getWorkDir() + fileName + ".wav");
        keepLoading = true;
        loadThread = new Thread() {
            @Override
            public void run() {
                try{
                    // A null result or an exception ends the thread early. The waveform view is
                    // then not swapped in, and soundPlayer keeps whatever value it had before.
                    soundFile = SoundFile.create(audioFile.getAbsolutePath(), null);
                    if (soundFile == null) {
                        return;
                    }
                    soundPlayer = new SamplePlayer(soundFile);
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
                if (keepLoading) {
                    // View changes must run on the UI thread, so applySoundFile and the visibility
                    // swap are posted through runOnUiThread.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            applySoundFile();
                            waveSurfaceView.setVisibility(View.INVISIBLE);
                            waveformView.setVisibility(View.VISIBLE);
                        }
                    };
                    runOnUiThread(runnable);
                }
            }
        };
        loadThread.start();
    }
    private void applySoundFile(){
        waveformView.setSoundFile(soundFile);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The display density is passed to recomputeHeights so the waveform heights scale with the
        // screen.
        screenDensity = dm.density;
        waveformView.recomputeHeights(screenDensity);
    }
    private void startRecording(){
        // initAudioRecord releases any existing AudioRecord, so each recording gets a freshly
        // built one.
        initAudioRecord();
        recorder = new WaveCanvas();
        // The baseline is half the surface height; for example, a 400 px tall view gives 200.
        recorder.baseLine = waveSurfaceView.getHeight()/2;
        recorder.Start(audioRecord, bufferSize, waveSurfaceView,fileName,StoragePaths.getWorkDir(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages from the recorder are consumed here without any action.
                return true;
            }
        });
    }
    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.next:
                if (animation != null) {
                    animation.stop();
                }
                workItem = new WorkItem();
                workItem.time = DateUtils.getDotDateTime();
                workItem.compactTime = DateUtils.getCompactTimestamp();
                workItem.title = workItem.time+"";
                workItem.text = "";

                // voiceName comes from lastVoicePerson unless that is empty or the literal string
                // "null". Otherwise it comes from defaultVoicePerson if that is non-empty; if
                // neither applies, voiceName stays unset.
                if (StringUtils.isNotEmpty(UserSession.getInstance(this).lastVoicePerson)
                        && !UserSession.getInstance(this).lastVoicePerson.equals("null")) {
                    workItem.voiceName = UserSession.getInstance(this).lastVoicePerson;
                } else if (StringUtils.isNotEmpty(UserSession.getInstance(this).defaultVoicePerson)) {
                    workItem.voiceName = UserSession.getInstance(this).defaultVoicePerson;
                }

                // copyPcmFiles must run first, because attachAudioPaths reads the temp raw.pcm
                // that it writes.
                copyPcmFiles();
                attachAudioPaths();
                workItem.type = 3;
                VoiceDataHelper.getInstance(getApplicationContext()).insertRecord(workItem);
                Intent intent = new Intent(this,WorkListActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.no:
                if (animation != null) {
                    animation.stop();
                }
                // Moving the base to now makes the chronometer read zero again for the next
                // recording.
                chronometer.setBase(SystemClock.elapsedRealtime());
                state = RecordState.init;
                yesButton.setImageResource(R.drawable.icon_yes);
                yesButton.setClickable(false);
                noButton.setImageResource(R.drawable.icon_no);
                noButton.setClickable(false);
                findViewById(R.id.next).setClickable(false);
                waveSurfaceView.setVisibility(View.VISIBLE);
                waveformView.setVisibility(View.INVISIBLE);

                waveformView.invalidate();
                waveSurfaceView.invalidate();
                recordButton.setImageResource(R.drawable.record);
                // Pauses any running playback and requests one cursor refresh.
                stopPlayback();
                break;
            case R.id.yes:
                if (animation != null) {
                    animation.stop();
                }

                workItem = new WorkItem();
                workItem.text = "";
                workItem.type = 3;
                workItem.time = DateUtils.getDotDateTime();
                workItem.compactTime = DateUtils.getCompactTimestamp();
                workItem.title = workItem.time;
                if (StringUtils.isNotEmpty(UserSession.getInstance(this).lastVoicePerson)
                        && !UserSession.getInstance(this).lastVoicePerson.equals("null")) {
                    workItem.voiceName = UserSession.getInstance(this).lastVoicePerson;
                } else if (StringUtils.isNotEmpty(UserSession.getInstance(this).defaultVoicePerson)) {
                    workItem.voiceName = UserSession.getInstance(this).defaultVoicePerson;
                }
                copyPcmFiles();

                attachAudioPaths();
                // 16000 matches the sample rate used by initAudioRecord. The input is the
                // timestamped raw file that attachAudioPaths set on the item.
                workItem.mp3Path = AudioEncoder.encode(FileCopyUtil.readFileBytes(workItem.rawPcmFileName),16,16000);
                TTsSettingsActivity.launch(this, workItem);
                finish();
                break;
            case R.id.record_btn:
                switch (state){
                    case init:
                        waveSurfaceView.setVisibility(View.VISIBLE);
                        waveformView.setVisibility(View.INVISIBLE);
                        initAudioRecord();
                        startRecording();
                        // Minutes elapsed since the chronometer base. For example, 125000 ms after
                        // the base: 125000 / 1000 / 60 = 2, so the format becomes "02:%s".
                        // Starting right after a reset gives "00:%s".
                        int hour=(int)((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60);
                        chronometer.setFormat("0"+String.valueOf(hour)+":%s");
                        chronometer.start();
                        state = RecordState.record;
                        recordButton.setImageDrawable(animation);
                        animation.start();
                        break;
                    case record:
                        yesButton.setImageResource(R.drawable.icon_yes_select);
                        yesButton.setClickable(true);
                        noButton.setImageResource(R.drawable.icon_no_select);
                        findViewById(R.id.next).setClickable(true);
                        noButton.setClickable(true);
                        // The recorder is stopped and cleared, then dropped to null so onDestroy
                        // does not stop it again. prepareSoundFile then loads the wav it produced.
                        recorder.Stop();
                        chronometer.stop();
                        recorder.clear();
                        recorder = null;
                        prepareSoundFile();
                        if (animation != null) {
                            animation.stop();
                        }
                        state = RecordState.play;
                        recordButton.setImageResource(R.drawable.record_play);
                        break;
                    case play:
                        // Playback always starts at pixel 0, the beginning of the recording; a
                        // stop in the pause state does not keep the position.
                        startPlayback(0);
                        if (animation != null) {
                            animation.stop();
                        }
                        state = RecordState.pause;
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        // The base was just set to now, so this evaluates to 0 and the format is
                        // "00:%s".
                        hour=(int)((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60);
                        chronometer.setFormat("0"+String.valueOf(hour)+":%s");                        chronometer.start();
                        recordButton.setImageResource(R.drawable.record_pause);
                        break;
                    case pause:
                        stopPlayback();
                        if (animation != null) {
                            animation.stop();
                        }
                        chronometer.stop();
                        state = RecordState.play;
                        recordButton.setImageResource(R.drawable.record_play);
                        break;
                }

                break;
            default:
                break;
        }
    }
    /**
     * Built by the next and yes branches, and read by attachAudioPaths. It is null until one of
     * those branches runs.
     */
    private WorkItem workItem;
    /**
     * Copies work-dir synthesizer.pcm to temp raw.pcm. An IOException is only logged, so raw.pcm
     * may be missing and attachAudioPaths then leaves rawPcmFileName unset.
     */
    public void copyPcmFiles(){
        //copy Pcm File
        String synthesizerPcmPath = synthesizerPcmPath();
        // The source is in the work directory and the destination in the temp directory; the copy
        // overwrites the shared temp raw.pcm.
        String rawPcmPath = rawPcmPath();

        File synthFile = new File(synthesizerPcmPath);
        File rawFile = new File(rawPcmPath);

        try {
            FileUtils.copyFile(synthFile,rawFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Moves the temp raw.pcm to a per-item name built from compactTime, so with compactTime T the
     * file becomes tempDir + "T" + "raw.pcm". If background music is enabled, it also copies temp
     * mix.pcm to tempDir + "T" + "mix.pcm". Returns early if no WorkItem exists.
     */
    public void attachAudioPaths() {
        if(workItem == null){
            return;
        }
        String destRawPcmPath = String.format("%s%sraw.pcm",
                StoragePaths.getTempDir(), workItem.compactTime);
        String rawPcmPath = rawPcmPath();
        // If raw.pcm is absent, for example because copyPcmFiles failed, rawPcmFileName stays
        // unset.
        if (FileCopyUtil.fileExists(rawPcmPath)) {
            File srcFile = new File(rawPcmPath);
            File destFile = new File(destRawPcmPath);
            try {
                FileUtils.copyFile(srcFile, destFile);
                // rawPcmFileName is set and the source deleted only after a successful copy; a failed
                // copy leaves raw.pcm in place.
                workItem.rawPcmFileName = destRawPcmPath;
                srcFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (AppSettings.getInstance(this).isBackgroundMusic()) {
            String destMixPcmPath = String.format("%s%smix.pcm",
                    StoragePaths.getTempDir(), workItem.compactTime);
            String mixPcmPath = mixPcmPath();
            // mix.pcm is only copied if it already exists. Unlike raw.pcm, the source mix file is
            // not deleted afterwards.
            if (FileCopyUtil.fileExists(mixPcmPath)) {
                File srcFile = new File(mixPcmPath);
                File destFile = new File(destMixPcmPath);
                try {
                    FileUtils.copyFile(srcFile, destFile);
                    workItem.mixPcmFileName = destMixPcmPath;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String mixPcmPath(){
        return StoragePaths.getTempDir()+"mix.pcm";
    }

    public String synthesizerPcmPath(){
        return StoragePaths.getWorkDir()+"synthesizer.pcm";
    }
    public String rawPcmPath(){
        return StoragePaths.getTempDir()+"raw.pcm";
    }
    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // A recorder still set here means capture was running when the screen closed, so it is
        // cleared and stopped before the work directory is emptied.
        if (recorder != null) {
            recorder.clear();
            recorder.Stop();
        }
        FileUtils.clearDirectory(StoragePaths.getWorkDir());
        stopPlayback();
    }
    // 麦克风
    public void initAudioRecord(){
        // AudioRecord maps ENCODING_DEFAULT to 16-bit PCM, which matches the 16-bit format used
        // for the buffer size.
        bufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (audioRecord != null) {
            // The previous instance is released before a new one is built, so the microphone
            // handle is freed first.
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                bufferSize);
    }


    private final int UPDATE_MESSAGE = 100;
    /**
     * Each message refreshes the playback position and, while the player plays, schedules another
     * after 1000 / 100 = 10 ms.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            refreshPlaybackPosition();
            // The loop ends on the first message after the player stops, so no updates are queued
            // while paused.
            if (soundPlayer.isPlaying()) {
                Message message = new Message();
                message.what = UPDATE_MESSAGE;
                handler.sendMessageDelayed(message, 1000 / 100);
            }
        }
    };

    /**
     * Returns until a player has been built from the loaded wav. Any running playback is stopped
     * first. The end position in ms is captured so refreshPlaybackPosition can stop there. The
     * completion listener returns the button to play state and stops the timer.
     */
    private synchronized void startPlayback(int offset) {
        if (soundPlayer == null)
            return;
        // Pausing and clearing pending messages first stops a second update loop from running
        // alongside the new one.
        if (soundPlayer != null && soundPlayer.isPlaying()) {
            soundPlayer.pause();
            handler.removeMessages(UPDATE_MESSAGE);
        }
        // Converts the pixel offset to ms; startPlayback is only called with 0 here, which is the
        // start of the clip.
        playbackOffset = waveformView.pixelsToMillisecs(offset);


        playEndMs = waveformView.pixelsToMillisecsTotal();
        // The listener is replaced on every start; on completion the cursor is hidden (-1) and the
        // button goes back to play.
        soundPlayer.setOnCompletionListener(new SamplePlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                waveformView.setPlayback(-1);
                refreshPlaybackPosition();
                state = RecordState.play;
                recordButton.setImageResource(R.drawable.record_play);
                handler.removeMessages(UPDATE_MESSAGE);
                chronometer.stop();
            }
        });

        // The player seeks before it starts; the first message then starts the 10 ms refresh loop.
        soundPlayer.seekTo(playbackOffset);
        soundPlayer.start();
        Message m = new Message();
        m.what = UPDATE_MESSAGE;
        handler.sendMessage(m);
    }

    private synchronized void stopPlayback() {
        if (soundPlayer == null)
            return;
        if (soundPlayer != null && soundPlayer.isPlaying()) {
            soundPlayer.pause();
            handler.removeMessages(UPDATE_MESSAGE);
        }
        // Resets the start offset to pixel 0. The single message redraws the cursor once, and
        // since the player is no longer playing the loop does not continue.
        playbackOffset = waveformView.pixelsToMillisecs(0);
        Message msg = new Message();
        msg.what = UPDATE_MESSAGE;
        handler.sendMessage(msg);
    }
    /**
     * Once the position reaches playEndMs, the waveform is marked finished (1), and the player
     * and pending updates are stopped; otherwise it is marked unfinished (0).
     */
    private void refreshPlaybackPosition() {
        int now = soundPlayer.getCurrentPosition();
        // Converts the player's ms position to waveform pixels so the cursor lands on the matching
        // column.
        int frames = waveformView.millisecsToPixels(now);
        waveformView.setPlayback(frames);
        if (now >= playEndMs) {
            waveformView.setPlayFinish(1);
            if (soundPlayer != null && soundPlayer.isPlaying()) {
                soundPlayer.pause();
                handler.removeMessages(UPDATE_MESSAGE);
            }
        } else {
            waveformView.setPlayFinish(0);
        }
        waveformView.invalidate();
    }
}
