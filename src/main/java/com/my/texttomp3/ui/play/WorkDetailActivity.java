/*
 * Plays a list of saved text-to-speech works, one at a time, with a seek bar, elapsed and total
 * time labels and a scrolling lyric view. An item is played either from its generated PCM (a mix
 * file when present, else the raw one) through AudioPlayer, or from its audioUrl through a
 * MediaPlayer that streams while a copy is downloaded to local storage. Both players report into
 * the same callbacks, which start three self-rescheduling ProgressHandler loops for lyrics,
 * progress and elapsed time. The play mode decides which index is chosen on next, previous and
 * completion, and is saved in AppSettings.
 */
package com.my.texttomp3.ui.play;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.my.player.AudioPlayer;
import com.my.player.PlaybackState;
import com.my.player.PlayerListener;
import com.my.player.source.AudioSource;
import com.my.lrcview.LrcView;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.share.ShareManager;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.controller.DownloadController;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.util.CacheStore;
import com.my.util.FileUtils;
import com.my.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkDetailActivity extends Activity implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerListener {
	
	private SeekBar progressBar;
	private TextView playedDurView, totalDurView;
	private ImageView playButton;
	private TextView headTitle;
	private ImageView orderButton;
	private View prevButton;
	/**
	 * The list passed in the intent; currentIndex must stay a valid position in it, because most
	 * methods call works.get(currentIndex) without a bounds check.
	 */
	private ArrayList<WorkItem> works;
	private int currentIndex;
	/**
	 * Play mode: 0 single, 1 once, 2 order, 3 random; the value read from AppSettings in onCreate
	 * replaces this default.
	 */
	private int playMode = 2;
	private ProgressHandler handler;
    private AudioPlayer player;
    private LrcView lrcView;
    private MediaPlayer mediaPlayer;
    private TextView anchorNameView, bgMusicView;
    private RoundImageView anchorIcon;
    private Button editButton;
    /**
     * Reused across items; downloadHandler holds the in-flight audio download so it can be
     * cancelled before the next one starts.
     */
    private HttpUtils downloader;
    private HttpHandler downloadHandler;
    /**
     * Packs the list under "data" and the start index under "pos", the same keys onCreate reads
     * back; pos falls back to 0 when absent.
     */
    public static final void start(ArrayList<WorkItem> works, int pos, Context ctx) {
    	Intent intent= new Intent(ctx, WorkDetailActivity.class);
    	intent.putExtra("data", works);
    	intent.putExtra("pos", pos);
    	ctx.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_detail);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		works = (ArrayList<WorkItem>) intent.getSerializableExtra("data");
		currentIndex = intent.getIntExtra("pos", 0);
		findViewById(R.id.back).setOnClickListener(this);
		headTitle = (TextView) findViewById(R.id.head_tv);
		orderButton = (ImageView) findViewById(R.id.play_order);
		prevButton = findViewById(R.id.play_pre);
		playButton = (ImageView) findViewById(R.id.play_btn);
		editButton=(Button)findViewById(R.id.work_edit);
		editButton.setOnClickListener(this);
		findViewById(R.id.work_share).setOnClickListener(this);
		
		findViewById(R.id.play_next).setOnClickListener(this);
        orderButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		playButton.setOnClickListener(this);
        playedDurView = (TextView) findViewById(R.id.played_dur);
        totalDurView = (TextView) findViewById(R.id.total_dur);
        progressBar = (SeekBar) findViewById(R.id.dur_bar);
        progressBar.setOnSeekBarChangeListener(this);
        lrcView = (LrcView) findViewById(R.id.lrcview);
        anchorNameView = (TextView) findViewById(R.id.anchor_name);
        bgMusicView = (TextView) findViewById(R.id.bg_music_tv);
        anchorIcon = (RoundImageView) findViewById(R.id.anchor_icon);
        handler = new ProgressHandler(this);
        
        // Needs a non-empty list and a valid index here.
        WorkItem currentItem = works.get(currentIndex);
        if (StringUtils.isEmpty(currentItem.text)) {
        	editButton.setClickable(false);
        	editButton.setBackgroundResource(R.drawable.gray_btn_bg);
        } else {
        	editButton.setBackgroundResource(R.drawable.blue_btn_bg);
        	editButton.setClickable(true);
        }
        // The title falls back from title to text.
        if (StringUtils.isEmpty(currentItem.title)) {
        	headTitle.setText(currentItem.text);
        }
        else {
        	headTitle.setText(currentItem.title);
        }
        anchorNameView.setText(currentItem.voiceName);
        if (currentItem.bgMusicName != null) {
        	bgMusicView.setText(currentItem.bgMusicName);
        }
        // The icon reflects the stored mode, so cyclePlayMode continues from it rather than from
        // the field default.
        playMode = AppSettings.getInstance(this).getPlayType();
        // 0 = single, 2 = order, 3 = random; other modes leave the icon unchanged
        switch (playMode) {
        case 3:
       	  orderButton.setImageResource(R.drawable.random);
        	break;
        case 0:
        	 orderButton.setImageResource(R.drawable.single);
        	 break;
        case 2:
        	orderButton.setImageResource(R.drawable.order);
			break;
		default:
			break;
		}
        // Starts playback at once for the item at the index from the intent.
        setupLrcView();
        refreshPlayer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Drops every pending update message so no loop touches views after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	//play the item of current index
	private void refreshPlayer() {
		// Called on open, on play, on next/previous and on completion; it refreshes the edit
		// button state for the new item before choosing a player.
		WorkItem item = works.get(currentIndex);
		if (item.text == null || StringUtils.isEmpty(item.text)) {
			editButton.setClickable(false);
			editButton.setBackgroundResource(R.drawable.gray_btn_bg);
		}
		else {
			editButton.setBackgroundResource(R.drawable.blue_btn_bg);
			editButton.setClickable(true);
		}
		// The saved PCM (rawPcmFileName) takes precedence over audioUrl. If both are empty nothing plays.
		if (StringUtils.isNotEmpty(item.rawPcmFileName)) {
			startAudioPlayer();
		}
		else if (StringUtils.isNotEmpty(item.audioUrl)) {
			startMediaPlayer();
		}
	}
	/**
	 * Works as a toggle: with no MediaPlayer it builds one and starts preparing; with an existing
	 * one it stops and releases it if playing, and in every case shows the play icon.
	 */
	private void startMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			WorkItem currentItem = works.get(currentIndex);
			String name = currentItem.title;
			headTitle.setText(name);
			// Local copy of the streamed audio; if it exists and is non-empty it is played
			// directly, otherwise the URL is streamed and this path receives a download for later
			// runs.
			File audioFile = new File(StoragePaths.getAudioPath(currentItem.audioUrl));
			try {
				// A first guess at the bar range from the item; onPrepared replaces it with the
				// real duration from the player.
				progressBar.setMax((int) currentItem.duration);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(WorkDetailActivity.this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnErrorListener(WorkDetailActivity.this);
				mediaPlayer.setOnPreparedListener(WorkDetailActivity.this);
				if (audioFile.exists() && audioFile.length() > 0) {
					mediaPlayer.setDataSource(audioFile.getAbsolutePath());
				}
				else {
					mediaPlayer.setDataSource(currentItem.audioUrl);
					if (downloader == null) {
						downloader = new HttpUtils();
					}
					else {
						// Only one audio download runs at a time: switching items cancels the
						// previous one.
						if (downloadHandler != null)
							downloadHandler.cancel();
					}
					downloadHandler = downloader.download(currentItem.audioUrl, audioFile.getAbsolutePath(), null, true, true, null);
				}
				// Preparation is asynchronous; playback and the update loops start in onPrepared.
				mediaPlayer.prepareAsync();
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IOException e) {
				e.printStackTrace();
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			// Lyrics come from the item's own text first, then from text cached under
			// "cache_lrc_key_" plus the item id, and only then from a download of lrcUrl.
			String lrcText = CacheStore.getInstance(this).getString("cache_lrc_key_" + currentItem.id);
			if (StringUtils.isNotEmpty(currentItem.text)) {
				applyLrcPath();
			}
			else {
				if (StringUtils.isNotEmpty(lrcText)) {
					currentItem.text = lrcText;
					currentItem.textLength = lrcText.length();
					applyLrcPath();
				}
				else {
					downloadLrc(currentItem);
				}
			}
		}
		else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playButton.setImageResource(R.drawable.btn_play_black);
		}
	}
	/**
	 * Does nothing when the item has no lrcUrl; download failures are ignored, so the lyric view
	 * stays as it was.
	 */
	private void downloadLrc(final WorkItem item) {
		String lrcUrl = item.lrcUrl;
		if (StringUtils.isEmpty(lrcUrl)) return;
		// Same cache path that applyLrcPath falls back to, so a finished download is found even
		// before lrcFileName is set.
		final String lrcPath = String.format("%s%slrc.lrc", StoragePaths.getCacheDir(), item.id);
		HttpUtils lrcDownloader = new HttpUtils();
		lrcDownloader.download(lrcUrl, lrcPath, new RequestCallBack<File>(){

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				try {
					FileInputStream fis = new FileInputStream(lrcPath);
					String lrcText = readLrc(fis);
					item.text = lrcText;
					item.textLength = lrcText.length();
					item.lrcFileName = lrcPath;
					// Message 3 makes the handler load the new file and refresh lyric time on the
					// main thread; the text is also cached so later opens skip the download.
					handler.sendEmptyMessageDelayed(3, 300);
					CacheStore.getInstance(WorkDetailActivity.this).putString("cache_lrc_key_" + item.id, lrcText);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
			
		});
	}
	/**
	 * Joins the lyric file into plain text with the timestamps removed, one appendLrcLine call per
	 * line.
	 */
	public String readLrc(InputStream inputStream) throws IOException {
	    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	    BufferedReader reader = new BufferedReader(inputStreamReader);
	    StringBuilder builder = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
	        appendLrcLine(line, builder);
	    }
	    return builder.toString();
	}

	/**
	 * Only lines with at least one [mm:ss.xx] tag contribute; replaceAll consumes the matcher, so
	 * each such line is appended once with every tag replaced by a space, and no line separator is
	 * added. Example: "[00:01.50]Hello" appends " Hello".
	 */
	public void appendLrcLine(String line, StringBuilder builder) {
	    Pattern lrcTimePattern = Pattern.compile("\\[(\\d{2}:\\d{2}\\.\\d{2})\\]");
	    Matcher lrcTimeMatcher = lrcTimePattern.matcher(line);
	    while (lrcTimeMatcher.find()) {
	        builder.append(lrcTimeMatcher.replaceAll(" "));
	    }
	}

	/**
	 * Creates the AudioPlayer once and reuses it; a play call always builds a fresh source from
	 * the item's files.
	 */
	private void startAudioPlayer() {
		if (player == null) {
			player = new AudioPlayer();
			player.setListener(this);
		}
		WorkItem item = works.get(currentIndex);
		if (StringUtils.isNotEmpty(item.title)) {
			headTitle.setText(item.title);
		}
		String url = null;
		// The mix is played if its file exists; otherwise the raw PCM.
		if (StringUtils.isNotEmpty(item.mixPcmFileName) && FileUtils.isExistingFile(item.mixPcmFileName)) {
			File file = new File(item.mixPcmFileName);
			if (file.exists())
				url = item.mixPcmFileName;
		}
		else {
		     url = item.rawPcmFileName;
		}
		AudioSource source;
		try {
			source = new AudioSource(url, 16000, 1, 16);
			// Starts from the bar position, so pressing play after a pause resumes where the bar
			// stands; after next, previous or completion the bar was reset to 0.
			int position = progressBar.getProgress();
			source.seekTo(position);
			player.play(source);
			// The lyric file is only loaded when starting from the beginning; a resume keeps the
			// lyrics already shown.
			if (position == 0) {
				applyLrcPath();
			}
		}catch (Exception e) {
		}
		
	}
	
	/**
	 * Handler message 0: pushes the current position to the lyric view and repeats every 100 ms;
	 * the MediaPlayer branch stops once it is no longer playing, while the AudioPlayer branch
	 * repeats until position passes duration or the messages are removed.
	 */
	private void updateLrc() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				lrcView.updateTime(mediaPlayer.getCurrentPosition());
				if (mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration()) {
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
		else if (player != null) {
			lrcView.updateTime(player.getPosition());
			if (player.getPosition() <= player.getDuration()) {
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
		
	}
	
	/**
	 * Handler message 1: moves the seek bar every 200 ms; the AudioPlayer branch keeps
	 * rescheduling until removeCallbacksAndMessages clears it on pause or completion.
	 */
	private void updateProgress() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				progressBar.setProgress(mediaPlayer.getCurrentPosition());
				Message message = handler.obtainMessage(1);
				handler.sendMessageDelayed(message, 200);
			}
		}
		else if (player != null) {
			progressBar.setProgress(player.getPosition());
			Message message = handler.obtainMessage(1);
			handler.sendMessageDelayed(message, 200);
		}
		
	}
	/**
	 * Handler message 2: refreshes the elapsed label every 500 ms; positions are in milliseconds
	 * and divided to whole seconds for formatTime.
	 */
	private void updatePlayedTime() {
		if (player != null) {
			playedDurView.setText(formatTime(player.getPosition()/1000));
			Message msg = handler.obtainMessage(2);
			handler.sendMessageDelayed(msg, 500);
		} else if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				playedDurView.setText(formatTime(mediaPlayer.getCurrentPosition()/1000));
				Message msg = handler.obtainMessage(2);
				handler.sendMessageDelayed(msg, 500);
			}
		}
	}
	private void setupLrcView() {
		lrcView.setOnClickListener(this);
	}
	/**
	 * Uses the item's lrcFileName when set, otherwise the cache path built from the cache dir and
	 * item id, the same path downloadLrc writes to.
	 */
	private void applyLrcPath() {
		if (lrcView != null) {
			WorkItem item = works.get(currentIndex);
			String url = null;
			try {
				if (StringUtils.isEmpty(item.lrcFileName)) {
					url = String.format("%s%slrc.lrc", StoragePaths.getCacheDir(), item.id);
					lrcView.setLrcPath(url);
				} else {
					lrcView.setLrcPath(item.lrcFileName);
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.download:
			// DownloadController receives the current item; nothing happens for an empty list.
			if (works.size() > 0) {
				new DownloadController(WorkDetailActivity.this, works.get(currentIndex)).start();
			}
			break;
		case R.id.play_btn:
			// Pausing the AudioPlayer also clears all update loops; any other state goes through
			// refreshPlayer, which for a MediaPlayer item acts as the stop toggle in
			// startMediaPlayer.
			if (player != null) {
				if (player.getState() == PlaybackState.PLAYING) {
					player.pause();
					handler.removeCallbacksAndMessages(null);
				}
				else {
					refreshPlayer();
				}
			}
			else {
				refreshPlayer();
			}
			break;
		case R.id.work_share:
			ShareManager.getInstance(this).shareItem(works.get(currentIndex), null, new ShareManager.ShareCallback() {
				
				@Override
				public void onSuccess(String message) {
					DialogUtils.showAlertWithTitle(WorkDetailActivity.this, new ConfirmDialog.ConfirmListener() {
						
						@Override
						public void onConfirm() {
							
						}
						
						@Override
						public void onCancel() {}
						}, getString(R.string.share), message);
					
				}
				
				@Override
				public void onFailure(String err) {
					DialogUtils.showAlertWithTitle(WorkDetailActivity.this, new ConfirmDialog.ConfirmListener() {
						
						@Override
						public void onConfirm() {
							
						}
						
						@Override
						public void onCancel() {}
						}, getString(R.string.share), err);
					
				}
				
				@Override
				public void onCancel() {
					
				}
			});
			break;
		case R.id.work_edit: {
			Intent intent = new Intent(this, TTSActivity.class);
			// Text is handed to the TTS screen either through the clipboard or, when that setting
			// is off, through CacheStore with the cursor position set to the end of the text; this
			// activity then finishes.
			String text = works.get(currentIndex).text.trim();
			if (AppSettings.getInstance(this).isClipboardEnable()) {
				ClipboardManager cm = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(text);
			}
			else {
				CacheStore.getInstance(this).putString("tts_text", text);
				CacheStore.getInstance(this).putString("tts_position", String.valueOf(text.length()));
			}
				startActivity(intent);
				finish();
			}
			break;
		case R.id.play_next: {
			//next item
			advanceIndex();
			if (player != null) {
				player.stop();
			}
			// Resetting the bar makes startAudioPlayer begin at 0 and reload the lyric file.
			progressBar.setProgress(0);
			// The MediaPlayer is released whether playing or still preparing, so the following
			// refreshPlayer creates a new one for the new item.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			refreshPlayer();
			}
			break;
		case R.id.play_order:
			cyclePlayMode();
			break;
		case R.id.play_pre: {
			// In modes 0 and 1 rewindIndex leaves the index unchanged, so previous replays the
			// current item.
			rewindIndex();
			int targetIndex = currentIndex;
			int savedPlayMode = playMode;
			// Mode 1 is held while both players are stopped and the item is restarted, and the
			// saved mode is put back right after.
			playMode = 1;
				if (player != null) {
					player.pause();
					player.stop();
				}
				progressBar.setProgress(0);
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				currentIndex = targetIndex;
				refreshPlayer();
				playMode = savedPlayMode;
			}
			break;
		}
	}
	
	// modes: 0 = single, 1 = once, 2 = order, 3 = random
	private void cyclePlayMode() {
		if (playMode < 3) {
			playMode++;
		}
		else {
			playMode = 0;
		}
		switch (playMode) {
		case 1:
			orderButton.setImageResource(R.drawable.once);
			Toast.makeText(this, R.string.once_play, Toast.LENGTH_LONG).show();
			break;
		case 3:
			orderButton.setImageResource(R.drawable.random);
			Toast.makeText(this, R.string.random_play, Toast.LENGTH_LONG).show();
			break;
		case 0:
			 orderButton.setImageResource(R.drawable.single);
			 Toast.makeText(this, R.string.single_play, Toast.LENGTH_LONG).show();
			 break;
		case 2:
			orderButton.setImageResource(R.drawable.order);
			Toast.makeText(this, R.string.order_play, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		AppSettings.getInstance(this).setPlayType(playMode);
	}
    /**
     * Splits whole seconds into zero-padded hours, minutes and seconds for the du_format string.
     * Example: 3725 gives h=1, m=2, s=5, passed as "01", "02", "05".
     */
    private String formatTime(int second) {
    	int h,m,s;
    	h=m=s=0;
    	h = second/3600;
		m = (second%3600)/60;
		s = second%60;
		String sec=null;
		if(s<10){
			sec="0"+s;
		}else{
			sec=String.valueOf(s);
		}
		String min=null;
		if(m<10){
			min="0"+m;
		}else{
			min=String.valueOf(m);
		}
		String hou=null;
		if(h<10){
			hou="0"+h;
		}else{
	    	hou=String.valueOf(h);
		}
		return String.format(MyApplication.getInstance().getString(R.string.du_format), hou,min,sec);
	}

	@Override
	public void onPlaybackCompleted() {
		playButton.setImageResource(R.drawable.btn_play_black);
		handler.removeCallbacksAndMessages(null);
		lrcView.updateTime(player.getDuration());
		if (playMode != 1) {
			advanceIndex();
			if (player != null) {
				player.stop();
			}
			progressBar.setProgress(0);
			refreshPlayer();
		}
	}

	@Override
	public void onPlaybackPaused() {
		playButton.setImageResource(R.drawable.btn_play_black);
	}

	@Override
	public void onPlaybackReset() {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * AudioPlayer has no seek on a running source here, so a new source is built at the bar
	 * position and played; MediaPlayer seeks in place. Bar values are milliseconds in both cases.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (player != null) {
			player.pause();
			WorkItem item = works.get(currentIndex);
			String url = null;
			int position = progressBar.getProgress();
			if (StringUtils.isNotEmpty(item.mixPcmFileName) && FileUtils.isExistingFile(item.mixPcmFileName)) {
				File file = new File(item.mixPcmFileName);
				if (file.exists()) url = item.mixPcmFileName;
			} else {
				url = item.rawPcmFileName;
			}
			try {
				AudioSource source = new AudioSource(url, 16000, 1, 16);
				source.seekTo(position);
				player.play(source);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure onSeekComplete is skipped.
				return;
			}
		} else if (mediaPlayer != null) {
			int position = progressBar.getProgress();
			mediaPlayer.seekTo(position);
		}
		lrcView.onSeekComplete();
		
	}

	@Override
	public void onPlaybackStarted() {
		if (lrcView != null) {
			lrcView.updateTime(player.getPosition());
			handler.sendEmptyMessageDelayed(0, 100);
		}
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 200);
		Message msg = handler.obtainMessage(2);
		handler.sendMessageDelayed(msg, 500);
		progressBar.setMax(player.getDuration());
		totalDurView.setText(formatDuration(player.getDuration()));
		playButton.setImageResource(R.drawable.btn_pause_black);
		
	}
	/**
	 * Order mode wraps from the last item to 0; random mode may pick the current index again;
	 * other modes keep the index.
	 */
	private void advanceIndex() {
		switch (playMode) {
		case 2:
			if (currentIndex < works.size() - 1) {
				currentIndex++;
			} else {
				currentIndex = 0;
			}
			break;
		case 3:
			Random random = new Random();
			currentIndex = random.nextInt(works.size());
			break;
		}		
	}
	/**
	 * Mirror of advanceIndex: order mode wraps from 0 to the last item.
	 */
	private void rewindIndex() {
		switch (playMode) {
		case 2:
			if (currentIndex > 0) {
				currentIndex--;
			} else {
				currentIndex = works.size() -1;
			}
			break;
		case 3:
			Random random = new Random();
			currentIndex = random.nextInt(works.size());
			break;
		}		
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playButton.setImageResource(R.drawable.btn_play_black);
			if (playMode != 1) {
				advanceIndex();
				if (player != null) {
					player.stop();
				}
				progressBar.setProgress(0);
				refreshPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (isNetworkConnected()) {
				Toast.makeText(WorkDetailActivity.this, R.string.play_error,Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(WorkDetailActivity.this, R.string.network_error,Toast.LENGTH_LONG).show();
			}
			playButton.setImageResource(R.drawable.btn_play_black);
			progressBar.setProgress(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True as soon as any network reported by ConnectivityManager is in the CONNECTED state; false
	 * when there is no manager or no such network.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback begins as soon as preparation completes, then the same three loops as
		// onPlaybackStarted are started.
		mp.start();
		if (lrcView != null) {
			lrcView.updateTime(mediaPlayer.getCurrentPosition());
			handler.sendEmptyMessageDelayed(0, 100);
		}
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 200);
		Message msg = handler.obtainMessage(2);
		handler.sendMessageDelayed(msg, 500);
		// Replaces the estimate set in startMediaPlayer with the real duration in milliseconds.
		progressBar.setMax(mediaPlayer.getDuration());
		totalDurView.setText(formatDuration(mediaPlayer.getDuration()));
		playButton.setImageResource(R.drawable.btn_pause_black);
	}
	/**
	 * Takes milliseconds; anything below one second returns "00:00:00". Example: 3725000 gives
	 * 3725 seconds, formatted like formatTime as "01", "02", "05".
	 */
	private String formatDuration(int millisecond) {
		int seconds = millisecond/1000;
		if (seconds <= 0) return "00:00:00";
    	int h,m,s;
    	h=m=s=0;
    	h = seconds/3600;
		m = (seconds%3600)/60;
		s = seconds%60;
		String sec=null;
		if(s<10){
			sec="0"+s;
		}else{
			sec=String.valueOf(s);
		}
		String min=null;
		if(m<10){
			min="0"+m;
		}else{
			min=String.valueOf(m);
		}
		String hou=null;
		if(h<10){
			hou="0"+h;
		}else{
	    	hou=String.valueOf(h);
		}
		return String.format(MyApplication.getInstance().getString(R.string.du_format), hou,min,sec);
	}
	 /**
	  * Holds the activity weakly so pending delayed messages don't keep it alive; once it is
	  * collected, messages are dropped.
	  */
	 private static class ProgressHandler extends Handler {
			private WeakReference<WorkDetailActivity> mHostReference;

			public ProgressHandler(WorkDetailActivity activity) {
				mHostReference = new WeakReference<WorkDetailActivity>(
						activity);
			}

			@Override
			public void handleMessage(android.os.Message msg) {
				WorkDetailActivity activity = mHostReference.get();
				if (activity == null)
					return;
				// 0 lyrics, 1 progress, 2 elapsed time; 3 is sent once after a lyric download to
				// load the file and refresh lyric time.
				switch (msg.what) {
				case 0:
					activity.updateLrc();
					break;
				case 1:// 更新进度
					activity.updateProgress();
					break;
				case 2:
					activity.updatePlayedTime();
					break;
				case 3:
					activity.applyLrcPath();
					activity.updateLrc();
					break;
				default:
					break;
				}
			}
		}

}
