/*
 * Plays a list of WorkItem entries handed over through the intent and shows lyrics, a seek bar and
 * the elapsed time while each one plays. An item with an audioUrl goes through AudioPlayer; an
 * item with only an mp3Url goes through MediaPlayer, which streams the file while the same URL is
 * downloaded into local storage. The mediaPlayer and audioPlayer fields are shared state: most
 * methods check which one is non-null to pick the engine. PlayHandler runs self-reposting refresh
 * loops on messages 0, 1 and 2, which the engines' start callbacks begin and pause, completion or
 * destroy clear. The play mode read from AppSettings picks the next item after prev, next or
 * completion.
 */
package com.my.texttomp3.ui.play;

import android.app.Activity;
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
import com.my.util.CacheStore;
import com.my.util.FileUtils;
import com.my.util.text.StringUtils;
import com.my.lrcview.LrcView;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.controller.DownloadController;
import com.my.texttomp3.voicedata.WorkItem;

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

public class PlayActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerListener {
	
	private LrcView lrcView;
	private ArrayList<WorkItem> songs;
	/**
	 * Index into songs of the item now playing; previousTrack and advanceTrack keep it within
	 * 0..size-1 for a non-empty list.
	 */
	private int position; 
	private MediaPlayer mediaPlayer;
	private AudioPlayer audioPlayer;	
	private TextView playedDurView;
	private TextView totalDurView;
	private TextView titleView;
	private ImageView playOrderView;
	private View prevView;
	private View nextView;
	private View downloadView;
	private ImageView playView;
	private SeekBar progressBar; 
	private PlayHandler handler;
	/**
	 * Replaced in onCreate by the stored setting; 0 repeats the current item, 1 stops after it, 2
	 * steps through the list with wrap-around, 3 picks a random index.
	 */
	private int playMode = 2;
	private HttpUtils httpUtils; 
	/**
	 * Handle of the running mp3 download, kept so a later playSong can cancel it before starting
	 * another.
	 */
	private HttpHandler downloadHandler;

	/**
	 * The list is passed as a Serializable extra under "data" with the start index under "pos",
	 * the two keys onCreate reads back.
	 */
	public static final void start(ArrayList<WorkItem> songs, int pos, Context context) { 
		Intent intent = new Intent(context, PlayActivity.class); 
		intent.putExtra("data", songs); 
		intent.putExtra("pos", pos); 
		context.startActivity(intent); 
	}

	/**
	 * Static and holding only a weak reference, so delayed refresh messages do not keep a closed
	 * activity alive; messages arriving after it is collected are dropped.
	 */
	private static class PlayHandler extends Handler {
		private WeakReference<PlayActivity> activityRef;
		
		public PlayHandler(PlayActivity activity) {
			activityRef = new WeakReference<PlayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Codes 0, 1 and 2 each call a method that posts the same code again while playback
			// continues, so one message keeps a loop alive; code 3 is posted once by
			// downloadLyrics.
			switch (msg.what) {
			case 0:
				activity.updateLyrics();
				break;
			case 1:
				activity.updateProgress();
				break;
			case 2:
				activity.updateTime();
				break;
			case 3:
				activity.loadLyrics();
				activity.updateLyrics();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		
		songs = (ArrayList<WorkItem>) intent.getSerializableExtra("data");
		position = intent.getIntExtra("pos", 0);
		
		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);
		
		playOrderView = (ImageView) findViewById(R.id.play_order);
		prevView = findViewById(R.id.play_pre);
		nextView = findViewById(R.id.play_next);
		downloadView = findViewById(R.id.download);
		playView = (ImageView) findViewById(R.id.play_btn);

		playOrderView.setOnClickListener(this);
		prevView.setOnClickListener(this);
		nextView.setOnClickListener(this);
		downloadView.setOnClickListener(this);
		playView.setOnClickListener(this);

		playedDurView = (TextView) findViewById(R.id.played_dur);
		totalDurView = (TextView) findViewById(R.id.total_dur);
		progressBar = (SeekBar) findViewById(R.id.dur_bar);
		progressBar.setOnSeekBarChangeListener(this);
		
		lrcView = (LrcView) findViewById(R.id.lrcview);
		handler = new PlayHandler(this);
		
		// The icon chosen here must match the one switchPlayOrder sets for the same mode.
		playMode = AppSettings.getInstance(PlayActivity.this).getPlayType();  
		switch (playMode) {
		case 0:
			playOrderView.setImageResource(R.drawable.single);
			break;
		case 1:
			playOrderView.setImageResource(R.drawable.once);
			break;
		case 2:
			playOrderView.setImageResource(R.drawable.order);
			break;
		case 3:
			playOrderView.setImageResource(R.drawable.random);
			break;
		default:
			break;
		}
		
		setupLrcClick();
		// Playback starts as soon as the screen is built, at the index passed in.
		playCurrent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Clearing every pending message ends the refresh loops, so none of them polls a released
		// player.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * audioUrl wins over mp3Url when both are set; with neither set, nothing plays and the screen
	 * stays idle.
	 */
	private void playCurrent() {
		WorkItem work = songs.get(position);
		if (StringUtils.isNotEmpty(work.audioUrl)) {
			playStream();
		} else if(StringUtils.isNotEmpty(work.mp3Url)){
			playSong();
		}
	}
	/***
	 * play the http path while downloading it to the local cache
	 * 
	 */
	private void playSong() {
		// Works as a toggle: with no MediaPlayer it builds one and starts loading; with one
		// already present it stops and releases it only if it is playing, otherwise it just resets
		// the button icon.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			WorkItem work = songs.get(position);
			String title = work.title; 
			titleView.setText(title); 
			File file = new File(StoragePaths.getLocalPath(work.mp3Url));
			try {
				// Provisional maximum; onPrepared replaces it with the real duration in
				// milliseconds so it matches getCurrentPosition.
				progressBar.setMax((int) work.duration);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        try {
	        	mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnPreparedListener(this);
				// A missing or zero-length local file means the item is not cached, so playback
				// streams from the URL while the download fills that same path for the next time.
				if (file.exists() && file.length() > 0) {
					mediaPlayer.setDataSource(file.getAbsolutePath());
				} else {
					mediaPlayer.setDataSource(work.mp3Url);
					if (httpUtils == null) {
						httpUtils = new HttpUtils();
					} else if (downloadHandler != null){
						downloadHandler.cancel();
					}
					downloadHandler = httpUtils.download(work.mp3Url, file.getAbsolutePath(), null, true, true, null);
				}
				// Preparation runs in the background; playback begins in onPrepared.
				mediaPlayer.prepareAsync();        		
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Each setup failure goes through onError so the player is released, the toast is
				// shown and the controls reset as for a runtime error.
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
			
			// Lyrics are taken from the item itself first, then from the cache under
			// "cache_lrc_key_" plus the id, and only then downloaded.
			String cachedLrc = CacheStore.getInstance(this).getString("cache_lrc_key_" + work.id);
			if (StringUtils.isNotEmpty(work.lrc)) {
				loadLyrics();
			} else if (StringUtils.isNotEmpty(cachedLrc)){
				work.lrc = cachedLrc;
				work.lrcLength = cachedLrc.length();
				loadLyrics();
			} else {
				downloadLyrics(work);
			}
			
		} else {
			if (mediaPlayer.isPlaying()) {
		        mediaPlayer.stop();
		        mediaPlayer.release();
		        mediaPlayer = null;
			}
	        playView.setImageResource(R.drawable.btn_play_black);
		} 
	}
	
	private void downloadLyrics(final WorkItem work) {
		if (StringUtils.isEmpty(work.lrcUrl)) {
			return;
		}
		// Same path pattern loadLyrics falls back to; for id 42 it is the base directory followed
		// by "42lrc.lrc".
		final String lrcPath = String.format("%s%slrc.lrc", StoragePaths.getBaseDir(), work.id);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.download(work.lrcUrl, lrcPath, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> info) {
	            try {
	            	FileInputStream is = new FileInputStream(lrcPath);
	            	String lrc = readLyrics(is);
	            	work.lrc = lrc;
	            	work.lrcLength =  lrc.length();
	            	work.lrcFileName =  lrcPath;
					// Message 3 loads the file into the lyric view and starts the lyric loop after
					// 300 ms.
					handler.sendEmptyMessageDelayed(3, 300);
					// The cache keeps the text with timestamps already replaced, which is what
					// playSong later copies into work.lrc.
					CacheStore.getInstance(PlayActivity.this).putString("cache_lrc_key_" + work.id, lrc);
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
	 * Lines are joined with no separator between them, and only lines carrying a timestamp tag
	 * contribute anything.
	 */
	public String readLyrics(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			appendLrcLine(line, sb);
		}
		return sb.toString();
	}

	/**
	 * A tag has the form [mm:ss.xx]; for example "[00:12.34]Hello" is appended as " Hello", and a
	 * line with no tag appends nothing.
	 */
	public void appendLrcLine(String line, StringBuilder sb) {
		String regex = "\\[(\\d{2}:\\d{2}\\.\\d{2})\\]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(line);
		while (matcher.find()) {
			line = matcher.replaceAll(" ");
			sb.append(line);
		}
	}

	/***
	 * play the work through the audio player, from the local file if it exists
	 */
	private void playStream() {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
			audioPlayer.setListener(this);
		}
		
		WorkItem work = songs.get(position);
		if (StringUtils.isNotEmpty(work.title)) {
			titleView.setText(work.title);
		}
		
		String url = null;
		// A local copy is preferred; when audioPath is empty or not an existing file, the remote
		// audioUrl is used.
		if (StringUtils.isNotEmpty(work.audioPath) && FileUtils.isExistingFile(work.audioPath)) {
			File file = new File(work.audioPath);
			if (file.exists()) {
				url = work.audioPath;
			}
		} else {
			url = work.audioUrl;
		}
		try {
			AudioSource source = new AudioSource(url, 16 * 1000, 1, 16);
			// The seek bar position doubles as the start offset, so after a pause, a seek or a
			// reset to 0 the new source begins where the bar stands.
			int pos = progressBar.getProgress();
			source.setStartPosition(pos);
			audioPlayer.play(source);
			// Lyrics are only reloaded when starting from the beginning, not when resuming
			// mid-item.
			if(pos == 0)
			{
		      loadLyrics();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Refreshes the lyric highlight every 100 ms; for MediaPlayer the loop ends once it stops
	 * playing, for AudioPlayer only when the position passes the duration or messages are cleared.
	 */
	private void updateLyrics() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				lrcView.updateTime(mediaPlayer.getCurrentPosition());
				if (mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration()) {
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		} else if (audioPlayer != null) {
			lrcView.updateTime(audioPlayer.getCurrentPosition());
			if (audioPlayer.getCurrentPosition() <= audioPlayer.getDuration()) {
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
	}
	
	/**
	 * Moves the seek bar every 200 ms; the bar's maximum was set in milliseconds by the start
	 * callbacks.
	 */
	private void updateProgress() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				progressBar.setProgress(mediaPlayer.getCurrentPosition());
				Message msgProgress = handler.obtainMessage(1);
				handler.sendMessageDelayed(msgProgress, 200);
			}
		} else if (audioPlayer != null) {
			progressBar.setProgress(audioPlayer.getCurrentPosition());
			Message msgProgress = handler.obtainMessage(1);
			handler.sendMessageDelayed(msgProgress, 200);
		}
	}
	
	/**
	 * Unlike the other two loops, AudioPlayer is checked first here; the text updates every 500 ms
	 * from whole seconds.
	 */
	private void updateTime() {
		if (audioPlayer != null) {
			playedDurView.setText(formatSeconds(audioPlayer.getCurrentPosition() / 1000));
			Message msgTime = handler.obtainMessage(2);
			handler.sendMessageDelayed(msgTime, 500);
		} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playedDurView.setText(formatSeconds(mediaPlayer.getCurrentPosition() / 1000));
			Message msgTime = handler.obtainMessage(2);
			handler.sendMessageDelayed(msgTime, 500);
		}
	}
	
	private void setupLrcClick() {
		lrcView.setOnClickListener(this);
	}

	/**
	 * lrcFileName is set only after a download; otherwise the path is built from the base
	 * directory and id, the same place downloadLyrics writes.
	 */
	private void loadLyrics() {
		if (lrcView != null) {
			WorkItem work = songs.get(position);
			try {				
				if (StringUtils.isEmpty(work.lrcFileName)) {
					String path = String.format("%s%slrc.lrc", StoragePaths.getBaseDir() , work.id);
					lrcView.setLrcPath(path);
				} else {
					lrcView.setLrcPath(work.lrcFileName);
				}
			} catch (Exception e) {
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
		case R.id.play_pre:
			// The index changes first, then both engines stop and the bar returns to 0 so
			// playStream starts the new item from the beginning.
			previousTrack();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			progressBar.setProgress(0);
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playCurrent();
			break;
		case R.id.play_next:
			advanceTrack();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			progressBar.setProgress(0);
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playCurrent();
			break;
		case R.id.play_btn:
			if (audioPlayer != null) {
				// Pausing clears all messages to stop the refresh loops; onPlayStart restarts them
				// on the next play.
				if (audioPlayer.getState() == PlaybackState.PLAYING) {
					audioPlayer.pause();
					handler.removeCallbacksAndMessages(null);
				} else { 
					playCurrent();
				}
			} else {
				// For the MediaPlayer path this lands in playSong, whose toggle stops a playing
				// item or starts a new one.
				playCurrent();
			}
			break;
		case R.id.download:
			if (songs.size() > 0) {
				new DownloadController(this, songs.get(position)).start();
			}
			break;
		case R.id.play_order:
			switchPlayOrder();
			break;
		default:
			break;
		}
	}

	/**
	 * In order mode index 0 wraps to the last item, so with 5 items 0 becomes 4; random mode may
	 * pick the same index again; other modes leave the index unchanged, so the current item
	 * replays.
	 */
	private void previousTrack() {
		switch (playMode) {
		case 2:
			if (position > 0) {
				position--;
			} else {
				position = songs.size() - 1;
			}
			break;
		case 3:
			position = new Random().nextInt(songs.size());
			break;
		default:
			break;
		}
	}

	/**
	 * In order mode the last index wraps to 0, so with 5 items 4 becomes 0; modes 0 and 1 keep the
	 * index.
	 */
	private void advanceTrack() {
		switch (playMode) {
		case 2:
			if (position < songs.size() - 1) {
				position++;
			} else {
				position = 0;
			}
			break;
		case 3:
			position = new Random().nextInt(songs.size());
			break;
		default:
			break;
		}
	}

	/**
	 * Mode 1 stops after the item; mode 0 keeps the index and so replays it; modes 2 and 3 move on
	 * through advanceTrack.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playView.setImageResource(R.drawable.btn_play_black);
			if (playMode != 1) {
				advanceTrack();
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				progressBar.setProgress(0);
				playCurrent();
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

			// The message depends on connectivity, so a failure with no network is reported as a
			// network error.
			if (isNetworkConnected()) {
				Toast.makeText(this, R.string.play_error, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
			}

			playView.setImageResource(R.drawable.btn_play_black);
			progressBar.setProgress(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/***
	 * whether network is connected
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo[] networkInfos = conn.getAllNetworkInfo();
			if (networkInfos != null) {
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Cycles 0, 1, 2, 3 and back to 0, updating the icon and toast, then stores the new mode so
	 * the next screen opens with it.
	 */
	private void switchPlayOrder() {
		if (playMode < 3) {
			playMode++;
		} else
			playMode = 0;
		switch (playMode) {
		case 0:
			playOrderView.setImageResource(R.drawable.single);
			Toast.makeText(this, R.string.single_play, Toast.LENGTH_LONG).show();
			break;
		case 1:
			playOrderView.setImageResource(R.drawable.once);
			Toast.makeText(this, R.string.once_play, Toast.LENGTH_LONG).show();
			break;
		case 2:
			playOrderView.setImageResource(R.drawable.order);
			Toast.makeText(this, R.string.order_play, Toast.LENGTH_LONG).show();
			break;
		case 3:
			playOrderView.setImageResource(R.drawable.random);
			Toast.makeText(this, R.string.random_play, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		AppSettings.getInstance(PlayActivity.this).setPlayType(playMode);
	}

	/**
	 * Splits whole seconds into parts and pads each to two digits: 3725 gives 5 seconds, 62
	 * minutes leaving 2, and 1 hour, so "01", "02", "05" go into the du_format string; hours over
	 * 99 keep all their digits.
	 */
	private String formatSeconds(int duration) {
		int seconds = duration % 60;
		int minutes = (duration /= 60) % 60;
		int hours = duration / 60;
		String strSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
		String strMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
		String strHours = hours < 10 ? "0" + hours : String.valueOf(hours);
		return String.format(MyApplication.getInstance().getString(R.string.du_format), strHours, strMinutes, strSeconds);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called once preparation finishes; the three loops are started here at 100, 200 and 500
		// ms, and the button switches to the pause icon.
		mp.start();
		if (lrcView != null) {
			lrcView.updateTime(mediaPlayer.getCurrentPosition());
			handler.sendEmptyMessageDelayed(0, 100);
		}		
		Message msgProgress = handler.obtainMessage(1);
		handler.sendMessageDelayed(msgProgress, 200);
		Message msgTime = handler.obtainMessage(2);
		handler.sendMessageDelayed(msgTime, 500);
		progressBar.setMax(mediaPlayer.getDuration());
		totalDurView.setText(formatMillis(mediaPlayer.getDuration()));
		playView.setImageResource(R.drawable.btn_pause_black);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// AudioPlayer is not seeked in place: it is paused and handed a new source whose start
		// offset is the bar position, while MediaPlayer seeks directly.
		if (audioPlayer != null) {
			audioPlayer.pause();			
			WorkItem work = songs.get(position);
			int pos = progressBar.getProgress();
			String url = null;
			if (StringUtils.isNotEmpty(work.audioPath) && FileUtils.isExistingFile(work.audioPath)) {
				File file = new File(work.audioPath);
				if (file.exists()) {
					url = work.audioPath;
				}
			} else {
				url = work.audioUrl;
			}
			try {
				AudioSource source = new AudioSource(url, 16 * 1000, 1, 16);
				source.setStartPosition(pos);
				audioPlayer.play(source);				
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}			
		} else if(mediaPlayer != null) {
			int pos = progressBar.getProgress();
			mediaPlayer.seekTo(pos);
		}
		lrcView.endSeek();
	}
	
	/**
	 * Any value under one second, including zero or a negative unknown duration, shows as
	 * "00:00:00"; 1500 ms becomes 1 second before formatting.
	 */
	private String formatMillis(int duration) {
		int value = duration / 1000;
		if (value <= 0) {
			return "00:00:00";
		}
		return formatSeconds(value);
	}

	@Override
	public void onPlayStart() {
		if (lrcView != null) {
			lrcView.updateTime(audioPlayer.getCurrentPosition());
			handler.sendEmptyMessageDelayed(0, 100);
		}
		Message msgProgress = handler.obtainMessage(1);
		handler.sendMessageDelayed(msgProgress, 200);
		Message msgTime = handler.obtainMessage(2);
		handler.sendMessageDelayed(msgTime, 500);		
		progressBar.setMax(audioPlayer.getDuration());
		totalDurView.setText(formatMillis(audioPlayer.getDuration()));
		playView.setImageResource(R.drawable.btn_pause_black);
	}

	@Override
	public void onPlayResume() {
		
	}

	@Override
	public void onPlayComplete() {
		playView.setImageResource(R.drawable.btn_play_black);
		// The loops are cleared and the lyric view is moved to the end, then the mode decides as
		// in onCompletion whether another item starts.
		handler.removeCallbacksAndMessages(null);
		int max = audioPlayer.getDuration();
		lrcView.updateTime(max);
		
		if (playMode != 1) {
			advanceTrack();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			progressBar.setProgress(0);
			playCurrent();
		}
	}

	@Override
	public void onPlayPause() {
		playView.setImageResource(R.drawable.btn_play_black);
	}
}
