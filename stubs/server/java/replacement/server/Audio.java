// Replacement server for the app's hosts, for tests and the start: the audio it makes at request
// time. Speech comes from Debian's espeak-ng, music is a plain generated tone, MP3 is encoded with
// jump3r's encoder classes. No audio file is stored in the project.
package replacement.server;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class Audio {
    static final int ESPEAK_RATE = 22050;

    /** Speaks text with espeak-ng and returns its mono 16-bit samples at ESPEAK_RATE. */
    static short[] speak(String text, String voice) throws IOException, InterruptedException {
        if (text.trim().isEmpty()) return new short[0];
        Process p = new ProcessBuilder("espeak-ng", "--stdout", "--stdin", "-v", voice).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || wav.length < 44) {
            if (voice.startsWith("en")) throw new IOException("espeak-ng failed for voice " + voice);
            return speak(text, "en");
        }
        int data = 12;
        while (!new String(wav, data, 4, StandardCharsets.US_ASCII).equals("data")) {
            data += 8 + ByteBuffer.wrap(wav, data + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        short[] pcm = new short[(wav.length - data - 8) / 2];
        ByteBuffer.wrap(wav, data + 8, pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    /** Linear-interpolation resampling of mono samples. */
    static short[] resample(short[] in, int from, int to) {
        if (from == to || in.length == 0) return in;
        short[] out = new short[(int) ((long) in.length * to / from)];
        for (int i = 0; i < out.length; i++) {
            double pos = (double) i * from / to;
            int j = (int) pos;
            double f = pos - j;
            int next = Math.min(j + 1, in.length - 1);
            out[i] = (short) Math.round(in[j] * (1 - f) + in[next] * f);
        }
        return out;
    }

    /** A soft three-note chord on base, pulsing slowly: the stand-in for a music track. */
    static short[] tone(double base, int seconds, int rate) {
        short[] out = new short[seconds * rate];
        for (int i = 0; i < out.length; i++) {
            double t = (double) i / rate;
            double v = Math.sin(2 * Math.PI * base * t) + 0.6 * Math.sin(2 * Math.PI * base * 1.25 * t)
                    + 0.5 * Math.sin(2 * Math.PI * base * 1.5 * t);
            out[i] = (short) (v * 4000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 0.5 * t)));
        }
        return out;
    }

    static byte[] pcmBytes(short[] pcm) {
        ByteBuffer buf = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.asShortBuffer().put(pcm);
        return buf.array();
    }

    /** Encodes mono samples to MP3 with jump3r. */
    static byte[] mp3(short[] pcm, int rate) {
        LameEncoder enc = new LameEncoder(new AudioFormat(rate, 16, 1, true, false), 64,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
        byte[] in = pcmBytes(pcm);
        byte[] buf = new byte[enc.getMP3BufferSize()];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; ) {
            int len = Math.min(enc.getPCMBufferSize(), in.length - off);
            out.write(buf, 0, enc.encodeBuffer(in, off, len, buf));
            off += len;
        }
        out.write(buf, 0, enc.encodeFinish(buf));
        enc.close();
        return out.toByteArray();
    }
}
