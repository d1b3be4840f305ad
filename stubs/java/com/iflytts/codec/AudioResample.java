// Stand-in for the iflytts codec's resampler: 16-bit WAV files (the size fields are not trusted,
// data runs to the end of the file) to mono 16-bit PCM at a new rate, with a 44-byte WAV header.
// Downsampling averages the input samples that fall into each output sample, upsampling
// interpolates linearly.
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioResample {

    public static int resampleMono(String inWav, int rate, String outPath) {
        return resample(new String[]{inWav}, rate, outPath);
    }

    /** Resamples the two channel files and mixes them down to mono. */
    public static int resampleStereo(String leftWav, String rightWav, int rate, String outPath) {
        return resample(new String[]{leftWav, rightWav}, rate, outPath);
    }

    private static int resample(String[] inputs, int outRate, String outPath) {
        DataInputStream[] ins = new DataInputStream[inputs.length];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            int inRate = 0;
            for (int c = 0; c < inputs.length; c++) {
                ins[c] = new DataInputStream(new BufferedInputStream(new FileInputStream(inputs[c])));
                byte[] header = new byte[44];
                ins[c].readFully(header);
                inRate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
            }
            if (inRate <= 0) {
                return -1;
            }
            out.write(new byte[44]);
            double step = (double) inRate / outRate;
            long written = 0;
            long read = 1;
            int prev = 0;
            int cur = next(ins);
            double sum = 0;
            int count = 0;
            while (cur != Integer.MIN_VALUE) {
                if (step > 1) {
                    // input sample read-1 belongs to output sample (read-1)/step
                    if ((long) ((read - 1) / step) > written && count > 0) {
                        writeSample(out, (int) (sum / count));
                        written++;
                        sum = 0;
                        count = 0;
                    }
                    sum += cur;
                    count++;
                    cur = next(ins);
                    read++;
                } else {
                    double t = written * step;
                    while (t >= read - 1 && cur != Integer.MIN_VALUE) {
                        prev = cur;
                        cur = next(ins);
                        read++;
                    }
                    if (cur == Integer.MIN_VALUE) {
                        break;
                    }
                    double frac = t - (read - 2);
                    writeSample(out, (int) (prev + (cur - prev) * frac));
                    written++;
                }
            }
            if (count > 0) {
                writeSample(out, (int) (sum / count));
                written++;
            }
            out.close();
            try (RandomAccessFile raf = new RandomAccessFile(outPath, "rw")) {
                WavHeaderWriter.writeHeader(raf, (int) (written * 2), 1, outRate, 16);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            for (DataInputStream in : ins) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The next sample averaged over the inputs, or Integer.MIN_VALUE at the end of any input. */
    private static int next(DataInputStream[] ins) throws IOException {
        int sum = 0;
        try {
            for (DataInputStream in : ins) {
                sum += Short.reverseBytes(in.readShort());
            }
        } catch (EOFException e) {
            return Integer.MIN_VALUE;
        }
        return sum / ins.length;
    }

    private static void writeSample(OutputStream out, int s) throws IOException {
        out.write(s);
        out.write(s >> 8);
    }
}
