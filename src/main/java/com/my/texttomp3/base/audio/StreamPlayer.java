/*
 * Plays a raw PCM file (16 kHz, mono, 16-bit) through a streaming AudioTrack on a background
 * thread, and reports start, error, interruption and finish to a StreamCallback. Callers and the
 * worker thread share the playing and stopRequested flags. A play() during playback asks the
 * worker to stop, then re-posts itself on the main-looper handler every 500 ms until the worker
 * clears playing. Each call overwrites filePath before the retry reads it, so the most recently
 * requested path is the one played.
 */
package com.my.texttomp3.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 流播放器
 */
public class StreamPlayer {
    private static final String TAG = "StreamPlayer";

    private String filePath;
    private int sampleRate = 16000;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mode = AudioTrack.MODE_STREAM;

    private boolean stopRequested = false;
    private boolean playing = false;

    private AudioTrack track;
    private StreamCallback callback;
    private Context context;

    /**
     * Message 1 is the delayed retry posted by play(); it replays whatever filePath holds when it
     * fires.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                play(filePath);
            }
        }
    };

    public StreamPlayer(StreamCallback cb, Context context) {
        callback = cb;
        this.context = context;
    }

    public void play(String path) {
        filePath = path;

        // a playback is still running: ask it to stop and retry shortly
        if (playing) {
            stopRequested = true;
            handler.sendEmptyMessageDelayed(1, 500);
            return;
        }
        // Playback starts now, so any retry still queued from earlier calls is dropped.
        handler.removeMessages(1);

        // Set here, not in the thread, so a second play() right after this one waits its turn.
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream dis;
                try {
                    dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
                } catch (FileNotFoundException e) {
                    callback.onError(e.getMessage());
                    playing = false;
                    return;
                }

                // The chunk size is the AudioTrack minimum buffer for this format; each loop pass
                // fills and writes at most one such chunk.
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
                byte[] buffer = new byte[bufferSize];
                track.play();
                if (callback != null) {
                    callback.onStarted();
                }

                // Clears the stop request left by the play() call that queued this run; otherwise
                // this playback would end after its first chunk.
                stopRequested = false;

                int length;
                do {
                    length = 0;
                    try {
                        // Bytes are read one at a time until the chunk is full or available()
                        // reports nothing more.
                        for (; dis.available() > 0 && length < buffer.length; length++) {
                            buffer[length] = dis.readByte();
                        }
                    } catch (IOException e) {
                        callback.onError(e.getMessage());
                    }
                    track.write(buffer, 0, length);
                } while (length == buffer.length && !stopRequested);

                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A stop during the loop gives onInterrupted; otherwise the callback is
                // onFinished.
                if (stopRequested) {
                    callback.onInterrupted();
                } else {
                    callback.onFinished();
                }
                track.stop();
                track.release();
                // Cleared last, after the track is released, so a queued retry cannot open a
                // second track while this one is still held.
                playing = false;
            }
        }).start();
    }

    public void stop() {
        // Only sets the flag; the worker sees it after its current chunk and then reports
        // onInterrupted.
        stopRequested = true;
    }

    public interface StreamCallback {
        void onStarted();
        void onError(String msg);
        void onInterrupted();
        void onFinished();
    }
}
