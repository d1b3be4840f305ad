/*
 * Each play() takes a new session number and starts a thread. That thread skips to the start
 * position, streams the PCM into an AudioTrack and updates position as it writes. pause(), stop()
 * and a newer play() only raise session; the old thread then sees its number is no longer current,
 * leaves its loop and releases the track. Events from the thread go through post, which drops them
 * if the session moved on before they ran. state, position and duration are volatile because the
 * playback thread writes them while other threads read them.
 */
package com.my.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.my.player.source.AudioSource;
import com.my.player.source.AudioSourceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays raw PCM from a file or an http URL through an AudioTrack on its own thread. Positions are
 * in ms. A new play() replaces the current playback; pause() stops it where it is, and playback
 * goes on with play() of a source that starts there. Listener calls come on the main thread.
 */
public class AudioPlayer {
    /**
     * Bound to the main looper, so posted events run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private volatile PlaybackState state = PlaybackState.IDLE;
    /**
     * The absolute position in the source, not the time since this play started.
     */
    private volatile int position;
    /**
     * 0 when unknown, as for a URL without a content length.
     */
    private volatile int duration;
    /** Counts plays, pauses and stops; a playback thread runs only while its number is current. */
    private volatile int session;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPosition() {
        return position;
    }

    public int getCurrentPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public void play(AudioSourceBuilder builder) {
        play(builder.build());
    }

    public void play(final AudioSource source) {
        // Raising session here ends any earlier playback thread at its next read.
        final int id = ++session;
        position = source.getStartPosition();
        // Example: a 320000-byte file at 16000 Hz, mono, 16-bit (32 bytes/ms) lasts 10000 ms. URLs
        // get 0 here and may get a length later from the response.
        duration = source.path == null || isUrl(source.path) ? 0 : (int) (new File(source.path).length() / source.bytesPerMs());
        state = PlaybackState.PLAYING;
        if (listener != null) {
            // Called on the thread that called play, before the playback thread starts.
            listener.onPreparing();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                playSource(source, id);
            }
        }).start();
    }

    public void pause() {
        if (state == PlaybackState.PLAYING) {
            // Ends the playback thread; a later play whose start is getPosition() resumes from
            // here.
            session++;
            state = PlaybackState.PAUSED;
            // These events are called directly on the calling thread, not through post.
            if (listener != null) {
                listener.onStopped();
                listener.onPlaybackPaused();
                listener.onPlayPause();
            }
        }
    }

    public void stop() {
        // Raised before the state check, so it ends any running thread whatever the state says.
        session++;
        if (state != PlaybackState.STOPPED && state != PlaybackState.IDLE) {
            state = PlaybackState.STOPPED;
            if (listener != null) {
                listener.onStopped();
                listener.onPlaybackReset();
            }
        }
    }

    private static boolean isUrl(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    private void playSource(final AudioSource source, final int id) {
        InputStream in = null;
        AudioTrack track = null;
        try {
            // Bytes per frame: 2 for mono 16-bit, 4 for stereo 16-bit.
            int frame = source.channels * source.bits / 8;
            // The start offset is rounded down to a whole frame so that samples stay aligned: 15
            // ms at 44100 Hz, stereo, 16-bit is 2646 bytes, cut to 2644.
            long offset = (long) (source.getStartPosition() * source.bytesPerMs()) / frame * frame;
            // A null path throws here and ends in the catch, which reports a stop.
            if (isUrl(source.path)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source.path).openConnection();
                in = conn.getInputStream();
                if (conn.getContentLength() > 0) {
                    duration = (int) (conn.getContentLength() / source.bytesPerMs());
                }
            } else {
                in = new FileInputStream(source.path);
            }
            // skip may skip less than asked, so it loops; a result of 0 or less means the stream
            // ended, and skipping stops.
            for (long skipped = 0; skipped < offset; ) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            int channelMask = source.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int encoding = source.bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            // At least 4096 bytes; the same size is used for the read buffer below.
            int bufferSize = Math.max(AudioTrack.getMinBufferSize(source.sampleRate, channelMask, encoding), 4096);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, source.sampleRate, channelMask, encoding, bufferSize,
                    AudioTrack.MODE_STREAM);
            track.play();
            // The events for one start go out together, with onPlayResume only when starting past
            // 0.
            post(id, new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                    listener.onPlaybackStarted();
                    listener.onPlayStart();
                    if (source.getStartPosition() > 0) {
                        listener.onPlayResume();
                    }
                }
            });
            byte[] buffer = new byte[bufferSize];
            long played = offset;
            int n;
            // Checked before every read, so a pause, stop or new play ends the loop within one
            // buffer.
            while (id == session && (n = in.read(buffer)) > 0) {
                // In stream mode, write blocks until the data is queued, which paces this loop to
                // playback speed.
                track.write(buffer, 0, n);
                played += n;
                // played starts at the offset, so position counts from the start of the source.
                position = (int) (played / source.bytesPerMs());
            }
            // Reaching here while still current means the stream ran out, not that the session
            // moved on.
            if (id == session) {
                state = PlaybackState.COMPLETED;
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted();
                        listener.onPlaybackCompleted();
                        listener.onPlayComplete();
                    }
                });
            }
        } catch (Exception e) {
            // The failure of a playback that has already been replaced is dropped without any
            // event.
            if (id == session) {
                state = PlaybackState.STOPPED;
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        listener.onStopped();
                        listener.onPlaybackReset();
                    }
                });
            }
        } finally {
            // Always runs, so the stream and the track are released after an end, a pause or an
            // error; errors while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (track != null) {
                    track.stop();
                    track.release();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Runs the event on the main thread if this playback is still the current one. */
    private void post(final int id, final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again when the event runs, because a pause or play may have come in
                // after it was posted; the null check here lets the posted events call listener
                // directly.
                if (id == session && listener != null) {
                    event.run();
                }
            }
        });
    }
}
