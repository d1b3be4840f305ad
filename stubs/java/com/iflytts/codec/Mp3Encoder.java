// Stand-in for the iflytts codec's MP3 encoder (a LAME-like encoder with static state, one encode
// at a time), doing the work with jump3r's LameEncoder.
package com.iflytts.codec;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Mp3Encoder {
    private static LameEncoder encoder;
    private static int channels;
    private static int outBufferSize;

    /** Returns 0 when the encoder is ready. quality is LAME's 0 (best) to 9. */
    public static int initEncoder(int channelCount, int sampleRate, int outBufSize, int quality) {
        try {
            channels = channelCount;
            outBufferSize = outBufSize;
            encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channelCount, true, false), LameEncoder.BITRATE_AUTO,
                    channelCount == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
            return 0;
        } catch (RuntimeException e) {
            encoder = null;
            return -1;
        }
    }

    /** Samples per channel that one encodeBuffer call takes. */
    public static int getPCMBufferSize() {
        LameEncoder current = encoder;
        return current == null ? -1 : current.getPCMBufferSize() / 2 / channels;
    }

    public static int getMP3BufferSize() {
        LameEncoder current = encoder;
        return current == null ? -1 : Math.max(outBufferSize, current.getMP3BufferSize());
    }

    /** Encodes samples of each channel (right is ignored for mono); returns the MP3 bytes written. */
    public static int encodeBuffer(short[] left, short[] right, int samples, byte[] mp3Out) {
        LameEncoder current = encoder;
        if (current == null) {
            return -1;
        }
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, p = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? left[i] : right[i];
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        try {
            return current.encodeBuffer(pcm, 0, pcm.length, mp3Out);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static int encodeFlush(byte[] mp3Out) {
        LameEncoder current = encoder;
        if (current == null) {
            return -1;
        }
        try {
            return current.encodeFinish(mp3Out);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void unInit() {
        LameEncoder current = encoder;
        encoder = null;
        if (current != null) {
            current.close();
        }
    }
}
