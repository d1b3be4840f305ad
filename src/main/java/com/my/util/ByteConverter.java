/*
 * Packs byte pairs into shorts, little-endian: the even-index byte is the low half and the
 * odd-index byte the high half.
 */
package com.my.util;

/**
 * 字节型数组转换成其他类型工具
 */

public class ByteConverter {
    /**
     * byte型数组转一行short类型数组
     *
     * @param in
     *         一行byte [2n_byte][2n+1-byte]
     * @param byteCount
     *         转成short数组的byte数量 2n+1
     * @param out
     *         转成short数组 [n]
     * @return short类型数组
     */
    public static short[] toShortArray(byte[] in, int byteCount, short[] out) {
        // An odd byteCount drops its last byte, e.g. 5 gives 2 shorts, so out needs at least
        // byteCount / 2 slots.
        int len = byteCount / 2;
        for (int i = 0; i < len; i++) {
            byte parta = in[2 * i];
            byte partb = in[2 * i + 1];
            short s1 = (short) (partb << 8 & 0xff00);
            // The 0xff mask stops a negative low byte from sign-extending into the high half.
            out[i] = (short) (s1 + (parta & 0xff));
        }
        return out;
    }
}
