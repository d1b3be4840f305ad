// Stand-in for the iflytts codec's WAV header writer: the 44-byte PCM header.
package com.iflytts.codec;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavHeaderWriter {

    /** Writes the header at the output's current position. */
    public static void writeHeader(DataOutput out, int dataLen, int channels, int sampleRate, int bits) throws IOException {
        out.write(header(dataLen, channels, sampleRate, bits));
    }

    public static byte[] header(int dataLen, int channels, int sampleRate, int bits) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}
