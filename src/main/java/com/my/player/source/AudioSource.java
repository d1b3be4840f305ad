/*
 * A value object that AudioPlayer reads: the path and format are fixed, while the start position
 * can still change until the source is played.
 */
package com.my.player.source;

/**
 * Raw PCM to play: a file path or an http URL, its format, and the position to start at (ms).
 */
public class AudioSource {
    public final String path;
    public final int sampleRate;
    public final int channels;
    public final int bits;
    private int startPosition;

    public AudioSource(String path, int sampleRate, int channels, int bits) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
    }

    public void seekTo(int ms) {
        startPosition = ms;
    }

    public void setStartPosition(int ms) {
        seekTo(ms);
    }

    public int getStartPosition() {
        return startPosition;
    }

    /** Bytes of PCM per millisecond. */
    public double bytesPerMs() {
        return sampleRate * channels * bits / 8 / 1000.0;
    }
}
