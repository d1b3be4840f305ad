/*
 * Lets the user tune how a recorded or synthesized item is rendered: loop count, pause between
 * loops, lead-in delay, a background-music track with its tail length and volume, and the voice
 * volume. onCreate reads the WorkItem from the intent and picks the music task with fetchMusic.
 * Every setting change clears mixCompleted and resets the player through setPlayerState(2), so the
 * next preview or save mixes again. startProcessing may first convert an mp3 track to PCM on a
 * worker thread, then startEncodingTask writes the mix and mixListener either plays it or, when
 * isOutSave is set, hands it to doSave. isDestroy decides whether onDestroy deletes the item's
 * lyric, raw and mix files.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.player.AudioPlayer;
import com.my.player.PlayerListener;
import com.my.player.source.AudioSource;
import com.my.player.source.AudioSourceBuilder;
import com.my.util.FileUtils;
import com.my.util.LocaleFlags;
import com.my.util.ScreenMetrics;
import com.my.util.audio.AudioEncoder;
import com.my.util.audio.EncoderCallbacks;
import com.my.util.text.StringUtils;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.base.ui.VolumeDialog;
import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.coin.CoinCallback;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.texttomp3.bl.lyrics.LyricFileWriter;
import com.my.texttomp3.bl.music.LocalMusicDao;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.main.WorkListActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback events arrive through PlayerListener and music-conversion events through
 * AudioConvertTask.ProgressCallback; both kinds of callback feed back into the same preview and
 * save flow.
 */
public class TTsSettingsActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
PlayerListener, AudioConvertTask.ProgressCallback {

	/**
	 * Starts the screen for a result with request code 1000. The item travels as a Serializable
	 * extra under "key_tts_data", which onCreate reads back. Any exception is printed and the
	 * screen is simply not opened.
	 */
	public static void launch(Activity activity, WorkItem data) {
		try {
			Intent intent = new Intent(activity, TTsSettingsActivity.class);
			intent.putExtra("key_tts_data", data);
			activity.startActivityForResult(intent, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kept between 1 and 10 by the plus and minus handlers in onClick.
	 */
	private int loopTimes = 1;
	/**
	 * Seconds between loops; never below 0, and no upper bound is applied.
	 */
	private int interval = 10;
	/**
	 * Seconds before the text starts. initModuel overwrites it with 5 when music is on and 0 when
	 * it is off.
	 */
	private int delay = 5;

	/**
	 * Passed unchanged to BgmMixThread as its music-volume flag.
	 */
	private boolean backgroundMusicToggle = true;
	/**
	 * Mirrors the persisted music switch. When false, getBgmVolume returns 0, which keeps music
	 * out of the mix.
	 */
	private boolean backgroundMusicOn = true;
	/**
	 * Seconds the music keeps playing after the text; startEncodingTask passes 0 instead while
	 * playBGMToTextEnd is set.
	 */
	private int bgmCont = 5;

	private TextView loopText, intvlDur, offsetDur, playDur, bgmDurDur, playBtn;
	private TextView backgroundMusicTitle, offsetTip, continueTip, volHint, bgmSwitchTitle;
	private ImageView loopPlus, loopMinus;
	private ImageView intvlPlus, interlMinus;
	private ImageView offsetPlus, offsetMinus;
	private ImageView bgmDurPlus, bgmDurMinus;
	private ImageView playAnim, playPbBtn;
	private CheckBox bgmPlayEndCheck, bgMusicVolumeToggle, bgmSwitch;
	private View bgmDurLayout, bgmDurDivider;
	private SeekBar bgmVolumeSeek, ttsVolumeSeek, durBar;
	private View playProgressLayout;
	private View bottomLayout;

	private WorkItem ttsData;
	private Thread bgmWorkThread;
	/**
	 * Chosen background track; may stay null when no music name is stored, and startProcessing and
	 * startEncodingTask both branch on that.
	 */
	private DownloadTask musicTask;
	private AudioPlayer player;
	private AudioConvertTask convertTask;
	private EncoderCallbacks.EncodeListener mixListener;
	/**
	 * True while mixPcmFileName holds output that matches the current settings; a preview then
	 * replays it instead of mixing again.
	 */
	private boolean mixCompleted = false;
	/**
	 * Set only by the back button and cleared by a confirmed save; onDestroy deletes the item's
	 * files only while it is true.
	 */
	private boolean isDestroy;
	private ActivityHandler handler;
	private AlertDialog loadingDialog;
	/**
	 * Set by a preview and cleared by the save button; doSave returns at once while it is true.
	 */
	private boolean pauseRefreshPlayUI;
	private boolean playBGMToTextEnd = false;
	private ProgressWheel progressWheel;
	/**
	 * Routes the end of a mix: true sends it to doSave, false plays it.
	 */
	private boolean isOutSave = false;
	AnimationDrawable anim;

	public TTsSettingsActivity() {
		// Created in the constructor so that playback callbacks and onDestroy can always use it.
		handler = new ActivityHandler(this);
		pauseRefreshPlayUI = false;

		// The encoder may report from another thread, so both callbacks post their work to the UI
		// thread. loadingDialog was shown by startProcessing before the mix began.
		mixListener = new EncoderCallbacks.EncodeListener() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						if (isOutSave) {
							if (musicTask != null) {
								ttsData.bgMusicName = musicTask.label;
							}
							doSave();
							return;
						}
						mixCompleted = true;
						// Length is read from the mix file, taking 16-bit samples at 16000 Hz;
						// mono output of that format is 32000 bytes a second, so a 64000-byte file
						// is two seconds. getDurStr later treats the value as milliseconds.
						ttsData.duration = AudioEncoder.computeDuration(new File(ttsData.mixPcmFileName).length(),
								16, 16000);
						doPlay(ttsData.mixPcmFileName);
					}
				});
			}

			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						Toast.makeText(MyApplication.getContext(),
								getString(R.string.bg_music_load_fail), Toast.LENGTH_SHORT).show();
					}
				});
			}
		};

	}

	/**
	 * Chooses musicTask from the stored music name. The paused-task list is searched first, then
	 * the active-task list, matching labels without regard to case. If nothing matches, a built-in
	 * raw-resource task labelled "Diamond" is used and that name is saved back. When the stored
	 * name is empty, none of this runs and musicTask is left as it was.
	 */
	protected void fetchMusic() {
		ArrayList<DownloadTask> localTasks = DownloadManager.getInstance(MyApplication.getContext()).getPausedTasks();
		ArrayList<DownloadTask> udownloadedTasks = DownloadManager.getInstance(MyApplication.getContext())
				.getActiveTasks();
		DownloadTask defaultTask = new DownloadTask();
		defaultTask.label = "Diamond";
		defaultTask.errorCount = 0;
		defaultTask.storageType = DownloadTask.StorageType.Raw;
		// The raw resource id is kept in threadCount; startEncodingTask passes threadCount on to
		// BgmMixThread.
		defaultTask.threadCount = R.raw.diamond;

		List<DownloadTask> finishedList = new ArrayList();
		finishedList.addAll(localTasks);
		int vCount = finishedList.size();
		String bgmName = AppSettings.getInstance(this).getBackgroundMusicName();
		boolean found = false;
		if (StringUtils.isNotEmpty(bgmName)) {
			// 已下载的里面有对应选中背音乐
			for (int ct = 0; ct < vCount; ct++) {
				DownloadTask task = finishedList.get(ct);
				if (task.label.equalsIgnoreCase(bgmName)) {
					musicTask = task;
					found = true;
					break;
				}
			}
			if (!found) {
				// 如果没下到 去 未下载里找
				for (int ct = 0; ct < udownloadedTasks.size(); ct++) {
					DownloadTask task = udownloadedTasks.get(ct);
					if (task.label.equalsIgnoreCase(bgmName)) {
						musicTask = task;
						found = true;
						break;
					}
				}
			}
			if (!found) {
				musicTask = defaultTask;
				AppSettings.getInstance(this).setBackgroundMusicName("Diamond");
			}
			if (StringUtils.isEmpty(bgmName) || "".equals(bgmName)) {
				playBGMToTextEnd = false;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts_settings);
		// Without an item there is nothing to configure, so the screen closes before any view is
		// wired.
		ttsData = (WorkItem) getIntent().getSerializableExtra("key_tts_data");
		if (ttsData == null) {
			finish();
			return;
		}
		// Runs before the music title is shown, so the title reflects a fallback name saved by
		// fetchMusic.
		fetchMusic();

		backgroundMusicOn = AppSettings.getInstance(this).isBackgroundMusic();

		findViewById(R.id.ttssettings_musicchoose_layout).setOnClickListener(this);

		bgmSwitchTitle = (TextView) findViewById(R.id.bgmusic_sw_title);
		bgmSwitch = (CheckBox) findViewById(R.id.bgmusic_sw_btn);
		bgmSwitch.setChecked(backgroundMusicOn);
		bgmSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Persists the switch, drops any finished mix, then reapplies the enabled state
				// and the default delay.
				AppSettings.getInstance(TTsSettingsActivity.this).setBackgroundMusic(isChecked);
				backgroundMusicOn = isChecked;

				mixCompleted = false;
				setPlayerState(2);
				initModuel();
			}
		});

		backgroundMusicTitle = (TextView) findViewById(R.id.ttssettings_bgmusic_title);
		backgroundMusicTitle.setText(AppSettings.getInstance(this).getBackgroundMusicName());

		loopText = (TextView) findViewById(R.id.textLoop_times);
		loopPlus = (ImageView) findViewById(R.id.text_loop_time_plus);
		loopMinus = (ImageView) findViewById(R.id.text_loop_time_minus);
		loopPlus.setOnClickListener(this);
		loopMinus.setOnClickListener(this);

		intvlDur = (TextView) findViewById(R.id.text_intvl_dur);
		intvlPlus = (ImageView) findViewById(R.id.text_intvl_time_plus);
		interlMinus = (ImageView) findViewById(R.id.text_intvl_time_minus);
		intvlPlus.setOnClickListener(this);
		interlMinus.setOnClickListener(this);

		offsetDur = (TextView) findViewById(R.id.text_offset_dur);
		offsetPlus = (ImageView) findViewById(R.id.text_offset_time_plus);
		offsetMinus = (ImageView) findViewById(R.id.text_offset_time_minus);
		offsetPlus.setOnClickListener(this);
		offsetMinus.setOnClickListener(this);

		bgmDurLayout = findViewById(R.id.bgm_dur);
		bgmDurDivider = findViewById(R.id.bgm_dur_divider);
		bgmDurDur = (TextView) findViewById(R.id.bgm_dur_dur);
		bgmDurPlus = (ImageView) findViewById(R.id.bgm_dur_time_plus);
		bgmDurMinus = (ImageView) findViewById(R.id.bgm_dur_time_minus);
		bgmDurPlus.setOnClickListener(this);
		bgmDurMinus.setOnClickListener(this);


		// Type 1 selects the text wording for the labels; any other type gets the recording
		// wording.
		if (1 == ttsData.type) {
			((TextView) findViewById(R.id.textLoop_set_title)).setText(R.string.tts_loop_times);
			((TextView) findViewById(R.id.textLoop_intvl_title)).setText(R.string.tts_loop_intvl);
			((TextView) findViewById(R.id.text_offset_title)).setText(R.string.tts_play_delay);
			((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.tts_end_play_bgm);
			((TextView) findViewById(R.id.btts_volume_title)).setText(R.string.tts_volume);
		} else {
			((TextView) findViewById(R.id.textLoop_set_title)).setText(R.string.record_loop_times);
			((TextView) findViewById(R.id.textLoop_intvl_title)).setText(R.string.record_loop_intvl);
			((TextView) findViewById(R.id.text_offset_title)).setText(R.string.record_play_delay);
			((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.record_end_play_bgm);
			((TextView) findViewById(R.id.btts_volume_title)).setText(R.string.record_volume);
		}

		bgmPlayEndCheck = (CheckBox) findViewById(R.id.bgm_play_end_btn);
		// With play-to-end on, the tail length has no effect, so its row, divider and tip are
		// hidden and the title changes.
		bgmPlayEndCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				playBGMToTextEnd = isChecked;
				mixCompleted = false;
				setPlayerState(2);
				if (!isChecked) {
					bgmDurLayout.setVisibility(View.VISIBLE);
					continueTip.setVisibility(View.VISIBLE);
					bgmDurDivider.setVisibility(View.VISIBLE);
					if (1 == ttsData.type) {
						((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.tts_end_play_bgm);
					} else {
						((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.record_end_play_bgm);
					}
				} else {
					bgmDurLayout.setVisibility(View.GONE);
					continueTip.setVisibility(View.GONE);
					bgmDurDivider.setVisibility(View.GONE);
					((TextView) findViewById(R.id.bgm_set_title)).setText(R.string.play_bg_end);
				}
			}
		});

		bgMusicVolumeToggle = (CheckBox) findViewById(R.id.bgm_vol_check);
		bgMusicVolumeToggle.setChecked(backgroundMusicToggle);
		bgMusicVolumeToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				backgroundMusicToggle = isChecked;
				mixCompleted = false;
				setPlayerState(2);
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.next_step).setOnClickListener(this);
		offsetTip = (TextView) findViewById(R.id.text_offset_set_tip);
		continueTip = (TextView) findViewById(R.id.bgm_continue_tip_tv);
		// Has to run after offsetTip and continueTip are found, because it writes both tips.
		refreshUI();

		bgmVolumeSeek = (SeekBar) findViewById(R.id.bgmusicSeekId);
		bgmVolumeSeek.setMax(100);
		// Stored volumes are fractions from 0 to 1, shown on a 0 to 100 bar: 0.35 becomes 35.
		int index = (int) ((AppSettings.getInstance(this).getBackgroundMusicVolume()) * 100);
		bgmVolumeSeek.setProgress(index);
		// Listeners are attached after setProgress, so the starting values neither show the hint
		// nor open the volume dialog.
		bgmVolumeSeek.setOnSeekBarChangeListener(this);

		ttsVolumeSeek = (SeekBar) findViewById(R.id.tts_vol_seekabr);
		ttsVolumeSeek.setMax(100);
		index = (int) (AppSettings.getInstance(this).getTextVolume() * 100);
		ttsVolumeSeek.setProgress(index);
		ttsVolumeSeek.setOnSeekBarChangeListener(this);

		volHint = (TextView) findViewById(R.id.tts_volume_hint);

		bottomLayout = findViewById(R.id.bot_layout);
		bottomLayout.setOnClickListener(this);
		playBtn = (TextView) findViewById(R.id.play_btn);// 播放按钮
		playBtn.setText(R.string.click_listen);

		anim = (AnimationDrawable) getResources().getDrawable(R.drawable.record_anim);
		playAnim = (ImageView) findViewById(R.id.play_anim);

		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		progressWheel.setBarWidth(ScreenMetrics.dpToPx(1.5f));

		// 播放进度条
		playProgressLayout = findViewById(R.id.play_pb_layout);
		playPbBtn = (ImageView) findViewById(R.id.play_pb_btn);
		playPbBtn.setOnClickListener(this);
		durBar = (SeekBar) findViewById(R.id.dur_bar);
		durBar.setOnSeekBarChangeListener(this);
		playDur = (TextView) findViewById(R.id.play_dur);


		// Runs last because it touches views assigned above, including bgmVolumeSeek,
		// bgmPlayEndCheck and bgMusicVolumeToggle.
		initModuel();
		findViewById(R.id.tts_vol_music_img).setOnClickListener(this);
		findViewById(R.id.tts_vol_text_img).setOnClickListener(this);
	}

	/**
	 * Enables or greys out every music-related control to match backgroundMusicOn. Each call also
	 * resets delay, 5 with music and 0 without, so a delay chosen earlier is lost when the switch
	 * is toggled.
	 */
	private void initModuel() {

		if (backgroundMusicOn) {
			bgmSwitchTitle.setText(getString(R.string.bg_music_turn_on));
			delay = 5;
			offsetDur.setText(delay + "S");

			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(true);
			((TextView) findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#333333"));
			((TextView) findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#333333"));

			((TextView) findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#333333"));
			((TextView) findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#333333"));
			findViewById(R.id.text_offset_time_minus).setEnabled(true);
			findViewById(R.id.text_offset_time_plus).setEnabled(true);

			((TextView) findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#333333"));
			bgmPlayEndCheck.setEnabled(true);

			((TextView) findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#333333"));
			findViewById(R.id.bgm_dur_time_minus).setEnabled(true);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(true);
			((TextView) findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#333333"));

			((TextView) findViewById(R.id.bgm_vol_set_title)).setTextColor(Color.parseColor("#333333"));
			bgMusicVolumeToggle.setEnabled(true);

			((TextView) findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#333333"));
			bgmVolumeSeek.setEnabled(true);
		} else {
			bgmSwitchTitle.setText(getString(R.string.bg_music_turn_off));
			delay = 0;
			offsetDur.setText(delay + "S");

			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(false);
			((TextView) findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#999999"));

			((TextView) findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.text_offset_time_minus).setEnabled(false);
			findViewById(R.id.text_offset_time_plus).setEnabled(false);

			((TextView) findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#999999"));
			bgmPlayEndCheck.setEnabled(false);

			((TextView) findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.bgm_dur_time_minus).setEnabled(false);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(false);
			((TextView) findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#999999"));

			((TextView) findViewById(R.id.bgm_vol_set_title)).setTextColor(Color.parseColor("#999999"));
			bgMusicVolumeToggle.setEnabled(false);

			((TextView) findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#999999"));
			bgmVolumeSeek.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the player and clearing the queue ends pendPlayPrgs polling, which would
		// otherwise keep rescheduling.
		if (player != null) {
			player.stop();
		}
		handler.removeCallbacksAndMessages(null);

		// Only a back-button exit removes the lyric, raw and mixed files; a confirmed save clears
		// isDestroy so they are kept.
		if (isDestroy) {
			// 清理数据
			if (ttsData != null) {
				if (StringUtils.isNotEmpty(ttsData.lrcFileName)) {
					File f = new File(ttsData.lrcFileName);
					if (f.exists()) {
						f.delete();
					}
				}

				if (StringUtils.isNotEmpty(ttsData.rawPcmFileName)) {
					File f = new File(ttsData.rawPcmFileName);
					if (f.exists()) {
						f.delete();
					}
				}
				if (StringUtils.isNotEmpty(ttsData.mixPcmFileName)) {
					File f = new File(ttsData.mixPcmFileName);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Copies the four counters into their labels and formats both tips with the current delay and
	 * tail and the word for text or recording.
	 */
	private void refreshUI() {
		loopText.setText("" + loopTimes);
		intvlDur.setText(interval + "S");

		offsetDur.setText(delay + "S");
		bgmDurDur.setText(bgmCont + "S");
		if (1 == ttsData.type) {
			offsetTip.setText(String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.text)));
			continueTip.setText(
					String.format(getString(R.string.bgm_continue_tip), bgmCont, getString(R.string.text)));
		} else {
			offsetTip.setText(
					String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.record)));
			continueTip.setText(
					String.format(getString(R.string.bgm_continue_tip), bgmCont, getString(R.string.record)));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code. A result of 1001 reruns fetchMusic
		// and shows the newly stored music name.
		switch (resultCode) {
		case Activity.RESULT_OK:

			break;
		case 1001:
			fetchMusic();
			backgroundMusicTitle.setText(AppSettings.getInstance(this).getBackgroundMusicName());
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:// 下一步
			if (1 == ttsData.type) {
				EventLogger.logEvent(this, "ttsSave", LocaleFlags.getCurrentLocale());
			}
			// doSave does nothing while pauseRefreshPlayUI is true, so a save clears it before
			// checkToSave can reach doSave.
			pauseRefreshPlayUI = false;
			// A locked track shows a purchase dialog and returns false; the save then continues
			// from that dialog's payment callback.
			if (checkMusicUnlocked(musicTask)) {
				checkToSave();
			}
			break;
		case R.id.bot_layout:// 预览试听
			// A preview reuses the finished mix. Any settings change clears mixCompleted, so the
			// next preview mixes again. A preview's mix plays rather than going to doSave.
			pauseRefreshPlayUI = true;
			isOutSave = false;
			if (!mixCompleted) {
				startProcessing();
			} else {
				doPlay(ttsData.mixPcmFileName);
			}
			break;
		case R.id.back:
			// Marks the files for deletion in onDestroy, empties the TTS cache directory and
			// returns result code 1008.
			isDestroy = true;
			FileUtils.clearDirectory(StoragePaths.getTtsCacheDir());
			setResult(1008);
			finish();
			break;
		case R.id.text_loop_time_plus:
			// At 1 the minus icon becomes active. At 10 a toast is shown and the handler returns
			// before anything changes, so 10 is the ceiling.
			if (loopTimes == 1) {
				loopMinus.setImageResource(R.drawable.minus_sel);
			}
			if (loopTimes == 10) {
				Toast.makeText(this, getString(R.string.loop_times_to_max), Toast.LENGTH_LONG).show();
				return;
			}
			loopTimes++;
			loopText.setText("" + loopTimes);
			mixCompleted = false;
			setPlayerState(2);
			break;
		case R.id.text_loop_time_minus:
			// The floor is 1. At the floor the mix is still invalidated, even though the value is
			// unchanged.
			if (loopTimes > 1) {
				loopTimes--;
				if (loopTimes == 1) {
					loopMinus.setImageResource(R.drawable.minus_nor);
				}
			}
			loopText.setText("" + loopTimes);
			mixCompleted = false;
			setPlayerState(2);
			break;

		case R.id.text_intvl_time_plus:
			if (interval == 0) {
				interlMinus.setImageResource(R.drawable.minus_sel);
			}
			interval++;
			intvlDur.setText(interval + "S");
			mixCompleted = false;
			setPlayerState(2);
			break;
		case R.id.text_intvl_time_minus:
			if (interval > 0) {
				interval--;
				if (interval == 0) {
					interlMinus.setImageResource(R.drawable.minus_nor);
				}
			}
			intvlDur.setText(interval + "S");
			mixCompleted = false;
			setPlayerState(2);
			break;

		case R.id.text_offset_time_plus:
			if (delay == 0) {
				offsetMinus.setImageResource(R.drawable.minus_sel);
			}
			delay++;
			offsetDur.setText(delay + "S");
			mixCompleted = false;
			setPlayerState(2);
			if (1 == ttsData.type) {
				offsetTip.setText(String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.text)));
			} else {
				offsetTip.setText(String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.record)));
			}
			break;

		case R.id.text_offset_time_minus:
			if (delay > 0) {
				delay--;
				if (delay == 0) {
					offsetMinus.setImageResource(R.drawable.minus_nor);
				}
			}
			offsetDur.setText(delay + "S");
			mixCompleted = false;
			setPlayerState(2);
			if (1 == ttsData.type) {
				offsetTip.setText(String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.text)));
			} else {
				offsetTip.setText(String.format(getString(R.string.bgm_delay_tip), delay, getString(R.string.record)));
			}
			break;

		case R.id.bgm_dur_time_plus:
			// The tail length is locked while play-to-end is on.
			if (playBGMToTextEnd) {
				return;
			}
			if (bgmCont == 0) {
				bgmDurMinus.setImageResource(R.drawable.minus_sel);
			}
			bgmCont++;
			bgmDurDur.setText(bgmCont + "S");
			mixCompleted = false;
			setPlayerState(2);
			if (1 == ttsData.type) {
				continueTip.setText(
						String.format(getString(R.string.bgm_continue_tip), bgmCont, getString(R.string.text)));
			} else {
				continueTip.setText(String.format(getString(R.string.bgm_continue_tip), bgmCont,
						getString(R.string.record)));
			}
			break;

		case R.id.bgm_dur_time_minus:
			if (playBGMToTextEnd) {
				return;
			}
			if (bgmCont > 0) {
				bgmCont--;
				if (bgmCont == 0) {
					bgmDurMinus.setImageResource(R.drawable.minus_nor);
				}
			}
			bgmDurDur.setText(bgmCont + "S");
			mixCompleted = false;
			setPlayerState(2);
			if (1 == ttsData.type) {
				continueTip.setText(
						String.format(getString(R.string.bgm_continue_tip), bgmCont, getString(R.string.text)));
			} else {
				continueTip.setText(String.format(getString(R.string.bgm_continue_tip), bgmCont,
						getString(R.string.record)));
			}
			break;

		case R.id.ttssettings_musicchoose_layout:
			mixCompleted = false;
			setPlayerState(2);
			Intent intent = new Intent(this, SelectMusicActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.tts_vol_music_img:
			// Only opens the volume dialog when that slider is at 100.
			if (bgmVolumeSeek.getProgress() > 99) {
				new VolumeDialog(this, 1, ttsData.type == 1 ? true : false);
				mixCompleted = false;
				setPlayerState(2);
			}
			break;
		case R.id.tts_vol_text_img:
			if (ttsVolumeSeek.getProgress() > 99) {
				new VolumeDialog(this, 2, ttsData.type == 1 ? true : false);
				mixCompleted = false;
				setPlayerState(2);
			}
			break;
		case R.id.play_pb_btn:// 播放按钮
			// Acts as a play and pause toggle, because doPlay pauses when the player is already
			// playing.
			doPlay(ttsData.mixPcmFileName);
			break;
		}
	}

	/**
	 * Saves, charging first when the remote config asks for it. The price is index 0 of the anchor
	 * price array, or 0 when there is none. After a successful charge the record is marked saved.
	 * An existing mix file is saved at once. Otherwise a mix starts with isOutSave set, and
	 * mixListener saves when the mix ends.
	 */
	private void checkToSave() {
		if (RemoteConfig.getInstance(this).isChargeWhenSave()) {
			int[] st =
				VoicePersonManage.instance(this).getAnchorPriceByName(ttsData.voiceName, ttsData.textLength);

			final int price = st != null ? st[0] : 0;
			final int quality = (st != null ? st[1] : 0);

			// A recording (type 3) shows only the price; other types show the text length and the
			// price.
			String hint = 3 == ttsData.type ? String.format(getString(R.string.charge_hint_record), price)
					: String.format(getString(R.string.charge_hint_text), ttsData.text.length(), price);
			DialogUtils.showConfirmDialog(this, getString(R.string.save_charge), hint, new DialogUtils.ConfirmCallback() {
				@Override
				public void onConfirm() {
					// Title order: recording title for type 3, then an explicit title, then the
					// first 50 characters of the text, so a 120-character text gives characters 0
					// to 49. If none applies, defaultTitle is kept.
					String title = ttsData.defaultTitle;
					if (3 == ttsData.type) {
						title = getString(R.string.title_record);
					} else if (ttsData.title != null) {
						title = ttsData.title;
					} else if (ttsData.text != null && StringUtils.isNotEmpty(ttsData.text)
							&& !StringUtils.isBlank(ttsData.text)) {
						title = ttsData.text.length() > 50 ? ttsData.text.substring(0, 50) : ttsData.text;
					}
					// Only success is handled; without it nothing is saved and nothing is marked.
					CoinBalance.getInstance(TTsSettingsActivity.this).deduct(price, new CoinCallback() {
						@Override
						public void onSuccess() {
							ttsData.saved = true;
							VoiceDataHelper.getInstance(TTsSettingsActivity.this).updateRecord(ttsData);
							if (mixCompleted && StringUtils.isNotEmpty(ttsData.mixPcmFileName)
									&& new File(ttsData.mixPcmFileName).exists()) {
								doSave();
							} else {
								isOutSave = true;
								startProcessing();
							}
							EventLogger.logEvent(TTsSettingsActivity.this, "Export_MP3_File_Coin_Consume",
									String.format("%d", ttsData.textLength));
						}
					}, title, ttsData.voiceName);

				}

				@Override
				public void onCancel() {

				}
			});
		} else {
			// Without charging, the same choice applies: save an existing finished mix, or mix
			// first with isOutSave set.
			if (mixCompleted && StringUtils.isNotEmpty(ttsData.mixPcmFileName) && new File(ttsData.mixPcmFileName).exists()) {
				doSave();
			} else {
				isOutSave = true;
				startProcessing();
			}
		}
	}

	/**
	 * A task counts as locked while errorCount is non-zero, and that number is also the coin price
	 * to unlock it. The method returns true only for no task or an unlocked one; otherwise it
	 * shows a three-button dialog and returns false.
	 */
	boolean checkMusicUnlocked(final DownloadTask task) {
		if (task == null || task.errorCount == 0) {
			return true;
		}

		DialogUtils.showThreeButtonDialog(this, getString(R.string.music_lock_hint),
				String.format(getString(R.string.unlock_music), task.errorCount), getString(R.string.select_other_music),
				getString(R.string.cancel), new DialogUtils.ThreeButtonCallback() {

					@Override
					public void onButtonClick(int buttonIndex) {
						if (buttonIndex == 0) {
							// 确认
							CoinBalance.getInstance(TTsSettingsActivity.this).deduct(task.errorCount,
									new CoinCallback() {

										@Override
										public void onSuccess() {
											// After payment the task is unlocked. Store tracks
											// have their session removed and payment info synced,
											// local tracks go through LocalMusicDao.deleteMusic,
											// downloads restart, the name is saved, and
											// checkToSave resumes the interrupted save.
											task.errorCount = 0;

											if (task.storageType == DownloadTask.StorageType.Store) {
												UserSession.getInstance(TTsSettingsActivity.this).removeSession(task.key);
												PayInfoManager.getInstance(TTsSettingsActivity.this).syncPayInfo();
											} else if (task.storageType == DownloadTask.StorageType.Local) {
												LocalMusicDao.getInstance(TTsSettingsActivity.this).deleteMusic(task);
											}

											DownloadManager.getInstance(TTsSettingsActivity.this).start();
											EventLogger.logEvent(TTsSettingsActivity.this, "Music_Coin_Consume",
													task.label);
											AppSettings.getInstance(TTsSettingsActivity.this)
													.setBackgroundMusicName(task.label);
											checkToSave();

										}
									}, String.format(getString(R.string.buy_music), task.label), null);
						} else if (buttonIndex == 1) {
							// 选择其他音乐
							mixCompleted = false;
							setPlayerState(2);
							Intent intent = new Intent(TTsSettingsActivity.this, SelectMusicActivity.class);
							startActivityForResult(intent, 1000);
						}
					}
				});
		return false;
	}

	/**
	 * Holds the activity weakly so queued progress messages do not keep a finished screen in
	 * memory. Only message 2, which drives pendPlayPrgs, is handled.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<TTsSettingsActivity> activityRef;

		public ActivityHandler(TTsSettingsActivity act) {
			activityRef = new WeakReference(act);
		}

		public void handleMessage(Message msg) {
			TTsSettingsActivity act = activityRef.get();
			switch (msg.what) {
			case 2:
				act.pendPlayPrgs();
				break;
			}
		}
	}

	/**
	 * Splits seconds into two-digit parts: 3725 gives hour 01, minute 02, second 05. Under an hour
	 * the first three characters are cut, so du_format has to begin with the two-digit hour and
	 * one separator.
	 */
	private String getTimeString(int seconds) {
		int secInt = seconds % 60;
		int min = seconds / 60;
		int hour = min / 60;
		min = min - hour * 60;
		String secStr = secInt < 10 ? "0" + secInt : String.valueOf(secInt);
		String minStr = min < 10 ? "0" + min : String.valueOf(min);
		String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
		String timeStr = String.format(MyApplication.getContext().getString(R.string.du_format), hourStr, minStr, secStr);

		if (seconds < 3600) {
			timeStr = timeStr.substring(3);
		}
		return timeStr;
	}

	private String getDurStr(int curr, int total) {
		// Both values are milliseconds truncated to whole seconds, so 65432 becomes 65.
		return getTimeString(curr / 1000) + "/" + getTimeString(total / 1000);
	}

	/**
	 * Reschedules itself every 200 ms. It stops once player is null, or when onStopped,
	 * onCompleted or onDestroy clears the queue. The text uses ttsData.duration as the total,
	 * while the bar maximum comes from the player.
	 */
	private void pendPlayPrgs() {
		if (player != null) {
			playDur.setText(getDurStr(player.getPosition(), (int) ttsData.duration));
			int position = player.getPosition();
			int duration = player.getDuration();
			durBar.setProgress(player.getPosition());
			Message msg = handler.obtainMessage(2);
			handler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * State 0 shows the progress row and reads player.getDuration(), so it needs a live player and
	 * follows a play call. State 1 only swaps the icon. State 2 stops and drops the player, so the
	 * next doPlay builds a new one and reads the new mix.
	 */
	private void setPlayerState(int action) {

		//0开始播放  1 停止播放 2 重置播放器显示状态 
		switch (action) {
		case 0:
			bottomLayout.setVisibility(View.GONE);
			playProgressLayout.setVisibility(View.VISIBLE);
			playDur.setText(getDurStr(0, (int) ttsData.duration));
			durBar.setProgress(0);
			durBar.setMax(player.getDuration());
			playPbBtn.setImageResource(R.drawable.btn_pause_black);
			break;
		case 1:
			playPbBtn.setImageResource(R.drawable.btn_play_black);
			break;
		case 2:// 重置
			if (player != null) {
				player.stop();
				player = null;
			}
			bottomLayout.setVisibility(View.VISIBLE);
			playProgressLayout.setVisibility(View.GONE);
			playDur.setText("00:00/00:00");
			durBar.setProgress(0);
			playPbBtn.setImageResource(R.drawable.btn_play_black);
			break;
		}
	}

	/**
	 * Asks the user to confirm before storing. On confirm, both durations come from file sizes in
	 * the same 16-bit 16000 Hz format. textLength counts every loop: 200 characters looped 3 times
	 * gives 600. Timed lyrics are written from the raw duration. isDestroy is cleared so onDestroy
	 * keeps the files.
	 */
	private void doSave() {
		// A preview sets this flag, so a mix started for a preview never reaches the save dialog.
		if (pauseRefreshPlayUI) {
			return;
		}
		DialogUtils.showNoteSaveDialog(this, ttsData, new DialogUtils.ConfirmCallback() {
			@Override
			public void onConfirm() {
				if (ttsData.lrcFileName != null) {
					File file = new File(ttsData.lrcFileName);
					file.deleteOnExit();
				}

				// The music name is recorded only when the music switch is on.
				if (musicTask != null && backgroundMusicOn) {
					ttsData.bgMusicName = musicTask.label;
				}

				int textDur = AudioEncoder.computeDuration((int) new File(ttsData.rawPcmFileName).length(), 16, 16000);

				ttsData.duration = AudioEncoder.computeDuration((int) new File(ttsData.mixPcmFileName).length(), 16,
						16000);

				if (ttsData.text != null) {
					ttsData.textLength = ttsData.text.length() * loopTimes;
					LyricFileWriter.writeTimedLyrics(ttsData.lrcFileName, loopTimes, delay, interval, ttsData.text,
							textDur);
				}
				// After storing, the "texttomp3_complite" broadcast is sent, the work list opens
				// and the screen closes with RESULT_OK.
				VoiceDataHelper.getInstance(TTsSettingsActivity.this).insertRecord(ttsData);
				Intent intentBroadCast = new Intent("texttomp3_complite");
				sendBroadcast(intentBroadCast);
				Intent intent = new Intent(TTsSettingsActivity.this, WorkListActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				isDestroy = false;
				finish();

			}

			@Override
			public void onCancel() {

			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A value above 99, which is 100 on these bars, opens VolumeDialog: mode 1 for music and 2
		// for voice, plus whether the item is text. Lower values only show a percentage hint.
		if (progress > 99) {// 弹出对话框
			if (R.id.bgmusicSeekId == seekBar.getId()) {
				new VolumeDialog(this, 1, ttsData.type == 1 ? true : false);
			} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
				new VolumeDialog(this, 2, ttsData.type == 1 ? true : false);
			}
		} else {
			if (R.id.bgmusicSeekId == seekBar.getId()) {
				volHint.setText(String.format(getString(R.string.music_volume_size), seekBar.getProgress()));
				volHint.setVisibility(View.VISIBLE);
			} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
				if (1 == ttsData.type) {
					volHint.setText(
							String.format(getString(R.string.text_volume_size), seekBar.getProgress()));
				} else {
					volHint.setText(
							String.format(getString(R.string.record_volume_size), seekBar.getProgress()));
				}
				volHint.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == bgmVolumeSeek) {
			// Saved as a fraction, so 42 becomes 0.42. The mix is then invalidated and the hint
			// hidden.
			AppSettings.getInstance(this).setBackgroundMusicVolume((float) bgmVolumeSeek.getProgress() / (float) 100);
			mixCompleted = false;
			setPlayerState(2);
			volHint.setVisibility(View.GONE);
		} else if (seekBar == ttsVolumeSeek) {
			AppSettings.getInstance(this).setTextVolume((float) ttsVolumeSeek.getProgress() / 100f);
			mixCompleted = false;
			setPlayerState(2);
			volHint.setVisibility(View.GONE);
		} else if (seekBar == durBar) {
			// Seeking pauses, rebuilds the source for the mix file, or the raw file when no mix
			// name is set, and plays from the bar position. The bar's maximum came from
			// player.getDuration(), so the position is in the player's own units.
			if (player != null) {
				player.pause();
				int progress = durBar.getProgress();
				String currentPlayPath;
				if (StringUtils.isNotEmpty(ttsData.mixPcmFileName)) {
					currentPlayPath = new File(ttsData.mixPcmFileName).exists() ? ttsData.mixPcmFileName : null;
				} else {
					currentPlayPath = ttsData.rawPcmFileName;
				}

				AudioSource source = new AudioSource(currentPlayPath, 16000, 1, 16);
				source.seekTo(progress);
				player.play(source);
			}
		}

	}

	// 获取背音乐量
	public float getBgmVolume() {
		// Returning 0 when music is off makes startEncodingTask skip mixing, and lets
		// startProcessing take its shortcut when the other conditions also hold.
		if (backgroundMusicOn) {
			return AppSettings.getInstance(this).getBackgroundMusicVolume();
		} else {
			return 0.0f;
		}
	}

	// 获取文本朗读音量
	public float getTtsVolume() {
		return AppSettings.getInstance(this).getTextVolume();
	}

	/**
	 * Either uses the raw audio untouched or starts a mix. The shortcut applies only with no music
	 * task, one loop, no delay, no tail, not playing to the end, and a music volume of 0. In that
	 * case mixPcmFileName is cleared so later code falls back to rawPcmFileName.
	 */
	private void startProcessing() {
		try {
			if (musicTask == null && loopTimes == 1 && delay <= 0 && bgmCont <= 0 && !playBGMToTextEnd
					&& getBgmVolume() == 0f) {
				ttsData.mixPcmFileName = null;
				ttsData.duration = AudioEncoder.computeDuration(new File(ttsData.rawPcmFileName).length(), 16, 16000);
				if (isOutSave) {
					VoiceDataHelper.getInstance(this).insertRecord(ttsData);
					setResult(RESULT_OK);
					finish();
				} else {
					mixCompleted = true;
					doPlay(ttsData.rawPcmFileName);
				}
			} else {
				loadingDialog = DialogUtils.showProgressDialog(this, getString(R.string.encoding));
				// An mp3 is detected by fileType or by a savePath ending in "mp3". Its PCM copy
				// lives beside it with ".pcm" appended, so "a.mp3" becomes "a.mp3.pcm". An
				// existing copy is reused; otherwise it is converted on a worker thread and
				// onComplete continues the work.
				if (backgroundMusicOn && musicTask != null && ("mp3".equalsIgnoreCase(musicTask.fileType) || (StringUtils.isNotEmpty(musicTask.savePath)
						&& musicTask.savePath.endsWith("mp3")))) {
					String pcmPath = musicTask.savePath + ".pcm";
					if (new File(pcmPath).exists()) {
						startEncodingTask();
					} else {
						convertTask = new AudioConvertTask(musicTask.savePath, pcmPath, this, musicTask.mediaUrl);
						bgmWorkThread = new Thread(convertTask);
						bgmWorkThread.start();
					}
				} else {
					startEncodingTask();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doPlay(String path) {
		if (player == null) {
			player = new AudioPlayer();
			player.setListener(this);
		} else {
			// A second call while playing pauses instead of restarting, which makes this a play
			// and pause toggle.
			if (player.isPlaying()) {
				player.pause();
				return;
			}
		}
		// 16000 Hz, one channel, 16 bits: the same format used for every duration calculation
		// here.
		AudioSourceBuilder builder = new AudioSourceBuilder(0);
		builder.setPath(path);
		builder.setSampleRate(16000);
		builder.setChannels(1);
		builder.setBits(16);
		player.play(builder);
		// Comes after play because state 0 reads the player's duration.
		setPlayerState(0);
	}

	@Override
	public void onStarted() {
		// Starts the 200 ms progress polling and sizes the bar to the track.
		Message msg = handler.obtainMessage(2);
		handler.sendMessageDelayed(msg, 200);
		durBar.setMax(player.getDuration());
		playPbBtn.setImageResource(R.drawable.btn_pause_black);
	}

	@Override
	public void onStopped() {
		playPbBtn.setImageResource(R.drawable.btn_play_black);
		// Clearing every pending message ends the pendPlayPrgs loop.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCompleted() {
		playPbBtn.setImageResource(R.drawable.btn_play_black);
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onComplete(String targetPath, int lastProgress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startEncodingTask();
			}
		});
	}

	@Override
	public void onProgress(int progress, int total, int lastProgress) {

	}

	@Override
	public void onError(final int errorCode, int lastProgress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String hint = getString(R.string.music_damage);
				// -2 表示存储空间不足
				if (errorCode == -2) {
					hint = getString(R.string.storage_shortage_hint);
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				Toast.makeText(TTsSettingsActivity.this, hint, Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void onPreparing() {
	}

	/**
	 * Builds the output path and picks the mixer. The mix path joins mixDir, compactTime and
	 * "mix.pcm" with no separator, so getMixDir must already end in one: compactTime "a1" gives
	 * "<mixDir>a1mix.pcm". Music is mixed in only when the switch is on, a track is set and its
	 * volume is above 0. Otherwise RepeatedAudioWriter just repeats the raw audio using the loop,
	 * interval and delay settings.
	 */
	private void startEncodingTask() {
		float bgmVolume = getBgmVolume();
		float textVolume = getTtsVolume();
		ttsData.mixPcmFileName = String.format("%s%smix.pcm", StoragePaths.getMixDir(), ttsData.compactTime);
		int durationMs = AudioEncoder.computeDuration((int) new File(ttsData.rawPcmFileName).length(), 16, 16000);
		// A track that is not an mp3 is read from savePath directly, while an mp3 uses its
		// converted copy: savePath "b.wav" stays "b.wav", and "c.mp3" becomes "c.mp3.pcm". With no
		// task the path is null.
		String pcmPath = musicTask != null
				? (!"mp3".equalsIgnoreCase(musicTask.fileType)
						&& (!StringUtils.isNotEmpty(musicTask.savePath) || !musicTask.savePath.endsWith("mp3"))
								? musicTask.savePath : musicTask.savePath + ".pcm")
				: null;
		if (backgroundMusicOn && bgmVolume > 0.0f && musicTask != null) {
			// The tail passed is 0 while play-to-end is on. durationMs is the length of one pass
			// of the raw audio.
			new BgmMixThread(ttsData.rawPcmFileName,
					pcmPath, musicTask != null ? musicTask.threadCount : null, loopTimes,
					interval, delay, playBGMToTextEnd ? 0 : bgmCont, ttsData.mixPcmFileName, bgmVolume, textVolume,
					mixListener, durationMs, backgroundMusicToggle, playBGMToTextEnd).setListener(mixListener);
		} else {
			new RepeatedAudioWriter(ttsData.rawPcmFileName, loopTimes, interval, delay, ttsData.mixPcmFileName,
					mixListener, durationMs).startWriting(mixListener);
		}
	}

}
