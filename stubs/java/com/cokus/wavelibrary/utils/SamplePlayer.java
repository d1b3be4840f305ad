// Stand-in for the wave library's (com.cokus.wavelibrary) sample player: plays a sound file
// (SoundFile) through an AudioTrack from a thread, from a position in ms, and calls its
// completion listener on the main thread at the end.
package com.cokus.wavelibrary.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

public class SamplePlayer {
    public interface OnCompletionListener {
        void onCompletion();
    }

    private final SoundFile soundFile;
    private final int frameBytes;
    private final AudioTrack track;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnCompletionListener listener;
    private volatile boolean playing;
    private volatile int startFrame;
    private volatile int headBase;
    private int generation;

    public SamplePlayer(SoundFile soundFile) {
        this.soundFile = soundFile;
        frameBytes = 2 * soundFile.channels;
        int config = soundFile.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(soundFile.sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, soundFile.sampleRate, config,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    /** Moves to a position in ms. */
    public synchronized void seekTo(int ms) {
        boolean was = playing;
        pause();
        startFrame = Math.min((int) ((long) ms * soundFile.sampleRate / 1000), soundFile.pcm.length / frameBytes);
        if (was) {
            start();
        }
    }

    /** Starts playing from the current position. */
    public synchronized void start() {
        if (playing) {
            return;
        }
        playing = true;
        final int run = ++generation;
        final int from = startFrame;
        headBase = track.getPlaybackHeadPosition();
        track.play();
        new Thread() {
            @Override
            public void run() {
                byte[] pcm = soundFile.pcm;
                int off = from * frameBytes;
                while (playing && generation == run && off < pcm.length) {
                    int n = track.write(pcm, off, Math.min(8192, pcm.length - off));
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
                int end = pcm.length / frameBytes;
                while (playing && generation == run && from + track.getPlaybackHeadPosition() - headBase < end) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (SamplePlayer.this) {
                    if (!playing || generation != run) {
                        return;
                    }
                    playing = false;
                    startFrame = end;
                    track.stop();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCompletion();
                        }
                    }
                });
            }
        }.start();
    }

    /** Pauses, keeping the position. */
    public synchronized void pause() {
        if (!playing) {
            return;
        }
        startFrame = currentFrame();
        playing = false;
        track.pause();
        track.flush();
    }

    /** The position in ms. */
    public int getCurrentPosition() {
        return (int) ((long) currentFrame() * 1000 / soundFile.sampleRate);
    }

    private int currentFrame() {
        if (!playing) {
            return startFrame;
        }
        return Math.min(startFrame + track.getPlaybackHeadPosition() - headBase, soundFile.pcm.length / frameBytes);
    }
}
