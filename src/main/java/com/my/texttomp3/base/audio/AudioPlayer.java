/*
 * Plays one audio URL at a time through a lazily created MediaPlayer and reports preparing,
 * started, stopped and completed to a single listener. play() prepares asynchronously, and
 * onPrepared starts playback and ramps the volume up on a CountDownTimer. stop() and
 * onCompletion() both release the player and null it, so the next play() builds a fresh one. The
 * volume field is the shared target level used by the fade ticks, the fade's last step and
 * setVolume.
 */
package com.my.texttomp3.base.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import com.my.util.log.Logger;

import java.io.IOException;

/**
 * 播放器
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "AudioPlayer";

    private MediaPlayer player;

    private PlayerCallback listener;
    /**
     * Target level for both channels; the fade climbs to it, and a setVolume call during a fade is
     * picked up by the next tick.
     */
    private float volume = 1f;

    public interface PlayerCallback {
        void onPreparing();
        void onStarted();
        void onStopped();
        void onCompleted();
    }

    public AudioPlayer() {
        initPlayer();
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    public void setListener(PlayerCallback cb) {
        listener = cb;
    }

    /**
     * Reports false when no player exists, and also when the player is in a state where isPlaying
     * throws IllegalStateException.
     */
    public boolean isPlaying() {
        boolean flag = false;
        try {
            if (player != null) {
                flag = player.isPlaying();
            }
        } catch (IllegalStateException e) {
            flag = false;
            Logger.error(TAG, "Media player exception: " + e.getMessage());
        }

        return flag;
    }

    public void play(String url) {
        // The player is null after stop() or a completion has released it, so it is rebuilt here.
        if (player == null) {
            initPlayer();
        }
        if (listener != null) {
            listener.onPreparing();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // ends as a failed preparation does with no error listener: through onCompletion
            onCompletion(player);
            return;
        }
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (player != null) {
            player.start();

            // fade the volume in over two seconds
            new CountDownTimer(2000, 100) {
                @Override
                public void onTick(long millis) {
                    // millis is the time left, so the level rises in a straight line: with volume
                    // 1 it is about 0 at the first tick and 0.5 when 1000 ms remain, and onFinish
                    // then sets the full level.
                    float value = volume - millis * volume / 2000;
                    if (player != null) {
                        player.setVolume(value, value);
                    }
                }

                @Override
                public void onFinish() {
                    if (player != null) {
                        player.setVolume(volume, volume);
                    }
                }
            }.start();

            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    public void stop() {
        if (player != null) {
            player.setVolume(0, 0);
            // The listener gets onStopped while the player still exists; the player is then
            // released and nulled, so a later onCompletion finds null and does not also report
            // onCompleted.
            if (listener != null) {
                listener.onStopped();
            }
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the first of stop() and completion releases the player; the failed setDataSource
        // path in play() also ends here.
        if (player != null) {
            if (listener != null) {
                listener.onCompleted();
            }
            player.release();
            player = null;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
