/*
 * Converts between bytes and standard Base64 text with '=' padding, using two lookup tables filled
 * once by the static initializer. encode works in 3-byte groups, turning each into four chars and
 * padding a final group of one or two bytes. decode strips spaces, tabs, CR and LF and requires a
 * multiple of four chars. It decodes every quad but the last strictly, accepts padding only in the
 * last quad and trims the output to fit. Null input gives null from both methods, and decode
 * returns null for the malformed cases it checks.
 */
package com.my.texttomp3.bl.payment;

public final class Base64Codec {
    /**
     * Indexed by ASCII code 0 to 127; -1 marks any char outside the alphabet, including '='.
     */
    private static byte[] DECODE_TABLE;
    /**
     * Indexed by a 6-bit value 0 to 63.
     */
    private static char[] ENCODE_TABLE;
    private static char PAD_CHAR = '=';

    static {
        // Builds the standard alphabet: A-Z map to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62 and
        // '/' to 63. ENCODE_TABLE holds the same pairs in reverse.
        byte[] decodeTable = new byte[128];
        DECODE_TABLE = decodeTable;
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }
        for (int upper = 90; upper >= 65; upper--) {
            DECODE_TABLE[upper] = (byte) (upper - 65);
        }
        for (int lower = 122; lower >= 97; lower--) {
            DECODE_TABLE[lower] = (byte) ((lower - 97) + 26);
        }
        for (int digit = 57; digit >= 48; digit--) {
            DECODE_TABLE[digit] = (byte) ((digit - 48) + 52);
        }
        byte[] table = DECODE_TABLE;
        table[43] = 62;
        table[47] = 63;
        ENCODE_TABLE = new char[64];
        for (int upper = 0; upper <= 25; upper++) {
            ENCODE_TABLE[upper] = (char) (upper + 65);
        }
        int lowerIndex = 26;
        int lowerOffset = 0;
        while (lowerIndex <= 51) {
            ENCODE_TABLE[lowerIndex] = (char) (lowerOffset + 97);
            lowerIndex++;
            lowerOffset++;
        }
        int digitIndex = 52;
        int digitOffset = 0;
        while (digitIndex <= 61) {
            ENCODE_TABLE[digitIndex] = (char) (digitOffset + 48);
            digitIndex++;
            digitOffset++;
        }
        char[] chars = ENCODE_TABLE;
        chars[62] = '+';
        chars[63] = '/';
    }

    private static boolean isPadding(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isBase64Char(char c) {
        // The range check comes first, so the table lookup never indexes past 127.
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    // compacts the array in place and returns the count of kept chars
    private static int removeWhitespace(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int count = 0;
        for (char c : chars) {
            if (!isWhitespace(c)) {
                chars[count] = c;
                count++;
            }
        }
        return count;
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int bitCount = data.length * 8;
        // Empty input yields an empty string rather than null.
        if (bitCount == 0) {
            return "";
        }
        // tailBits is 0, 8 or 16 (none, one or two leftover bytes), and a partial group still
        // takes four chars; e.g. 5 bytes are 40 bits, one full group plus tail 16, so 8 chars.
        int tailBits = bitCount % 24;
        int groupCount = bitCount / 24;
        char[] out = new char[(tailBits != 0 ? groupCount + 1 : groupCount) * 4];
        int group = 0;
        int inPos = 0;
        int outPos = 0;
        while (group < groupCount) {
            int pos1 = inPos + 1;
            byte b1 = data[inPos];
            int pos2 = pos1 + 1;
            byte b2 = data[pos1];
            inPos = pos2 + 1;
            byte b3 = data[pos2];
            byte low2 = (byte) (b2 & 15);
            byte low1 = (byte) (b1 & 3);
            // The shift copies the sign bit, so for negative bytes the XOR clears the copied bits
            // that would survive the byte cast; e.g. b1 = -1 gives 63. With "Man" (77, 97, 110)
            // the four values are 19, 22, 5 and 46, giving "TWFu".
            byte high1 = (byte) ((b1 & Byte.MIN_VALUE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            byte high2 = (byte) ((b2 & Byte.MIN_VALUE) == 0 ? b2 >> 4 : (b2 >> 4) ^ 240);
            byte high3 = (byte) ((b3 & Byte.MIN_VALUE) == 0 ? b3 >> 6 : (b3 >> 6) ^ 252);
            char[] table = ENCODE_TABLE;
            out[outPos] = table[high1];
            out[outPos + 1] = table[(low1 << 4) | high2];
            out[outPos + 2] = table[(low2 << 2) | high3];
            out[outPos + 3] = table[b3 & 63];
            group++;
            outPos += 4;
        }
        // One leftover byte gives two chars and two pads, e.g. "M" becomes "TQ=="; two leftover
        // bytes give three chars and one pad, e.g. "Ma" becomes "TWE=".
        if (tailBits == 8) {
            byte b1 = data[inPos];
            byte low1 = (byte) (b1 & 3);
            byte high1 = (byte) ((b1 & Byte.MIN_VALUE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            char[] table = ENCODE_TABLE;
            out[outPos] = table[high1];
            out[outPos + 1] = table[low1 << 4];
            out[outPos + 2] = PAD_CHAR;
            out[outPos + 3] = PAD_CHAR;
        } else if (tailBits == 16) {
            byte b1 = data[inPos];
            int pos1 = inPos + 1;
            byte b2 = data[pos1];
            byte low2 = (byte) (b2 & 15);
            byte low1 = (byte) (b1 & 3);
            byte high1 = (byte) ((b1 & Byte.MIN_VALUE) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            byte high2 = (byte) ((b2 & Byte.MIN_VALUE) == 0 ? b2 >> 4 : (b2 >> 4) ^ 240);
            char[] table = ENCODE_TABLE;
            out[outPos] = table[high1];
            out[outPos + 1] = table[high2 | (low1 << 4)];
            out[outPos + 2] = table[low2 << 2];
            out[outPos + 3] = PAD_CHAR;
        }
        return new String(out);
    }

    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        // toCharArray returns a new array, so compacting it in place leaves str alone; afterwards
        // only the first length entries count.
        int length = removeWhitespace(chars);
        int pos = 0;
        // The length is checked after whitespace removal, so "TW Fu" compacts to four chars and
        // passes.
        if (length % 4 != 0) {
            return null;
        }
        int quadCount = length / 4;
        // Input made only of whitespace decodes to an empty array.
        if (quadCount == 0) {
            return new byte[0];
        }
        byte[] out = new byte[quadCount * 3];
        int quad = 0;
        int outPos = 0;
        // all quads but the last one, which may carry padding
        while (true) {
            int lastQuad = quadCount - 1;
            if (quad >= lastQuad) {
                break;
            }
            int pos1 = pos + 1;
            char c1 = chars[pos];
            if (!isBase64Char(c1)) {
                return null;
            }
            int pos2 = pos + 2;
            char c2 = chars[pos1];
            if (!isBase64Char(c2)) {
                return null;
            }
            int pos3 = pos + 3;
            char c3 = chars[pos2];
            if (!isBase64Char(c3)) {
                return null;
            }
            pos = pos + 4;
            char c4 = chars[pos3];
            if (!isBase64Char(c4)) {
                return null;
            }
            byte[] table = DECODE_TABLE;
            byte v1 = table[c1];
            byte v2 = table[c2];
            byte v3 = table[c3];
            byte v4 = table[c4];
            // Three bytes come from four 6-bit values: v1 with the top 2 bits of v2, then the low
            // 4 of v2 with the top 4 of v3, then the low 2 of v3 with v4. The casts drop bits
            // shifted above 8.
            out[outPos] = (byte) ((v1 << 2) | (v2 >> 4));
            int outPos2 = outPos + 2;
            int outPos1 = outPos + 1;
            out[outPos1] = (byte) (((v2 & 15) << 4) | ((v3 >> 2) & 15));
            out[outPos2] = (byte) (v4 | (v3 << 6));
            outPos += 3;
            quad++;
        }
        int pos1 = pos + 1;
        char c1 = chars[pos];
        if (isBase64Char(c1)) {
            int pos2 = pos1 + 1;
            char c2 = chars[pos1];
            if (isBase64Char(c2)) {
                byte[] table = DECODE_TABLE;
                byte v1 = table[c1];
                byte v2 = table[c2];
                int pos3 = pos2 + 1;
                char c3 = chars[pos2];
                char c4 = chars[pos3];
                // Without padding, the last quad fills the final three bytes and out is returned
                // whole.
                if (isBase64Char(c3) && isBase64Char(c4)) {
                    byte v3 = table[c3];
                    byte v4 = table[c4];
                    out[outPos] = (byte) ((v1 << 2) | (v2 >> 4));
                    out[outPos + 1] = (byte) (((v3 >> 2) & 15) | ((v2 & 15) << 4));
                    out[outPos + 2] = (byte) (v4 | (v3 << 6));
                } else if (isPadding(c3) && isPadding(c4)) {
                    if ((v2 & 15) != 0) {
                        return null;
                    }
                    byte[] result = new byte[(quad * 3) + 1];
                    System.arraycopy(out, 0, result, 0, quad * 3);
                    result[outPos] = (byte) ((v1 << 2) | (v2 >> 4));
                    return result;
                } else if (!isPadding(c3) && isPadding(c4)) {
                    byte v3 = DECODE_TABLE[c3];
                    if ((v3 & 3) != 0) {
                        return null;
                    }
                    byte[] result = new byte[(quad * 3) + 2];
                    System.arraycopy(out, 0, result, 0, quad * 3);
                    result[outPos] = (byte) ((v1 << 2) | (v2 >> 4));
                    result[outPos + 1] = (byte) (((v3 >> 2) & 15) | ((v2 & 15) << 4));
                    return result;
                } else {
                    return null;
                }
                return out;
            }
            return null;
        }
        return null;
    }
}
