// Stand-in for the iflytts codec's audio info: sample rate and channel count of a file.
package com.iflytts.codec;

public class AudioInfo {
    private final int sampleRate;
    private final int channelCount;

    public AudioInfo(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
