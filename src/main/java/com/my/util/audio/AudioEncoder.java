/*
 * Turns byte lengths of mono PCM into milliseconds, and encodes 16-bit little-endian mono PCM into
 * an MP3 file through the static Mp3Encoder in the order init, encode blocks, flush, unInit.
 */
package com.my.util.audio;

import com.iflytts.codec.Mp3Encoder;
import com.my.texttomp3.bl.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Durations of mono PCM (in ms) and PCM-to-MP3 encoding.
 */
public class AudioEncoder {

    public static double getPcmDuration(byte[] pcm, int bits, int sampleRate) {
        return pcm == null ? 0 : durationOf(pcm.length, bits, sampleRate);
    }

    public static int computeDuration(long bytes, int bits, int sampleRate) {
        return (int) durationOf(bytes, bits, sampleRate);
    }

    public static double durationOf(long bytes, int bits, int sampleRate) {
        // Bytes times 8 give bits, and dividing by bits per sample and by the rate gives seconds,
        // scaled to ms; 32000 bytes of 16-bit audio at 16000 Hz give 1000.0.
        return bytes * 8000.0 / bits / sampleRate;
    }

    /**
     * Encodes 16-bit mono PCM to an MP3 file in the temp directory and returns its path, or null
     * when there is nothing to encode or the encoder fails.
     */
    public static synchronized String encode(byte[] pcm, int bits, int sampleRate) {
        // The input checks run before initEncoder, so an empty or one-byte input never touches the
        // encoder; a non-zero init result counts as failure.
        if (pcm == null || pcm.length < 2 || Mp3Encoder.initEncoder(1, sampleRate, 4096, 2) != 0) {
            return null;
        }
        File out = new File(StoragePaths.getTempDir(), System.currentTimeMillis() + ".mp3");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            int block = Mp3Encoder.getPCMBufferSize();
            byte[] mp3 = new byte[Mp3Encoder.getMP3BufferSize()];
            // off counts bytes, two per sample, and a final odd byte is dropped. With 10 bytes and
            // a block of 4, the first pass takes 4 samples and the second takes 1.
            for (int off = 0; off + 1 < pcm.length; off += block * 2) {
                int n = Math.min(block, (pcm.length - off) / 2);
                short[] samples = new short[n];
                for (int i = 0; i < n; i++) {
                    // The low byte is masked so that its sign does not spread; the shifted high
                    // byte carries the sample's sign.
                    samples[i] = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
                }
                fos.write(mp3, 0, Math.max(0, Mp3Encoder.encodeBuffer(samples, samples, n, mp3)));
            }
            fos.write(mp3, 0, Math.max(0, Mp3Encoder.encodeFlush(mp3)));
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Running in finally releases the encoder after both success and a write error;
            // synchronized keeps calls from interleaving on it.
            Mp3Encoder.unInit();
        }
    }
}
