/*
 * Collects the path and format, with defaults of 16000 Hz, mono and 16-bit. build() makes a new
 * AudioSource with the start position given to the constructor, so each build gives a separate
 * source.
 */
package com.my.player.source;

/**
 * Builds an AudioSource that starts at the given position (ms).
 */
public class AudioSourceBuilder {
    private final int startPosition;
    private String path;
    private int sampleRate = 16000;
    private int channels = 1;
    private int bits = 16;

    /**
     * The start position is fixed here; the path stays null unless setPath is called.
     */
    public AudioSourceBuilder(int startPosition) {
        this.startPosition = startPosition;
    }

    public AudioSourceBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public AudioSourceBuilder setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public AudioSourceBuilder setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    public AudioSourceBuilder setBits(int bits) {
        this.bits = bits;
        return this;
    }

    public AudioSource build() {
        AudioSource source = new AudioSource(path, sampleRate, channels, bits);
        source.seekTo(startPosition);
        return source;
    }
}
