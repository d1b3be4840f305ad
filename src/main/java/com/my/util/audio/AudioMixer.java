/*
 * Mixes two sample arrays into a new one, scaling each by its volume and clamping the sum.
 */
package com.my.util.audio;

/**
 * Mixes two 16-bit sample blocks with a volume each.
 */
public class AudioMixer {

    /** count samples of a*volA + b*volB, clamped to 16 bits. */
    public static short[] mix(short[] a, float volA, short[] b, float volB, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            // Both arrays need at least count samples; 30000*1.0 + 10000*1.0 = 40000 clamps to
            // 32767.
            int v = (int) (a[i] * volA + b[i] * volB);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return out;
    }

    public static byte[] toBytes(short[] samples) {
        return PcmConverter.toByteArray(samples);
    }
}
