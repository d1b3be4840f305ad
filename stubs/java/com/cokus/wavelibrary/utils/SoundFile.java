// Stand-in for the wave library's (com.cokus.wavelibrary) sound file: reads a 16-bit PCM WAV file
// and computes one loudness value per frame of 1024 samples for the waveform view
// (view.WaveformView) and the player (SamplePlayer).
package com.cokus.wavelibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundFile {
    public static final int SAMPLES_PER_FRAME = 1024;

    public final int sampleRate;
    public final int channels;
    /** The WAV's data chunk: little-endian 16-bit samples, channels interleaved. */
    public final byte[] pcm;
    /** Root mean square of each whole frame, 0..32767. */
    public final int[] frameGains;

    private SoundFile(int sampleRate, int channels, byte[] pcm) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pcm = pcm;
        int frameBytes = SAMPLES_PER_FRAME * channels * 2;
        frameGains = new int[pcm.length / frameBytes];
        ByteBuffer data = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frameGains.length; f++) {
            double sum = 0;
            for (int i = f * frameBytes; i < (f + 1) * frameBytes; i += 2) {
                double s = data.getShort(i);
                sum += s * s;
            }
            frameGains[f] = (int) Math.sqrt(sum / (frameBytes / 2));
        }
    }

    /** Reads the file; null when it is no 16-bit PCM WAV. The listener is not called. */
    public static SoundFile create(String path, Object progressListener) throws Exception {
        byte[] bytes = new byte[(int) new File(path).length()];
        try (InputStream in = new FileInputStream(path)) {
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(new String(bytes, 0, 4)) || !"WAVE".equals(new String(bytes, 8, 4))) {
            return null;
        }
        int channels = 0;
        int rate = 0;
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            String id = new String(bytes, pos, 4);
            int size = buf.getInt(pos + 4);
            if ("fmt ".equals(id)) {
                if (buf.getShort(pos + 8) != 1 || buf.getShort(pos + 22) != 16) {
                    return null;
                }
                channels = buf.getShort(pos + 10);
                rate = buf.getInt(pos + 12);
            } else if ("data".equals(id) && channels > 0) {
                int len = Math.min(size, bytes.length - pos - 8);
                byte[] pcm = new byte[len - len % (2 * channels)];
                System.arraycopy(bytes, pos + 8, pcm, 0, pcm.length);
                return new SoundFile(rate, channels, pcm);
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }
}
