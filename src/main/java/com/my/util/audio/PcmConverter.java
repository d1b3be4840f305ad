/*
 * Writes each sample low byte first: (byte) keeps the low 8 bits and >> 8 gives the high ones, so
 * 0x1234 becomes 0x34, 0x12, and the output is twice the sample count in length.
 */
package com.my.util.audio;

/**
 * 16-bit samples to little-endian PCM bytes.
 */
public class PcmConverter {

    public static byte[] toByteArray(short[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }
}
