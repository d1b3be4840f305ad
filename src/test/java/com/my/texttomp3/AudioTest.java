/*
 * Exercises the speech and audio pipeline under Robolectric: synthesis against a local replacement
 * server that is started once for the whole class, then the PCM tools that consume its output (MP3
 * encoding, music mixing, repetition, MP3-to-PCM conversion). Small helpers build sine tones and
 * write them as little-endian 16-bit PCM, optionally behind a zero-filled header. Other helpers
 * read samples back and measure RMS and silent runs, so each test can check sample counts and
 * values against numbers derived from the 16 kHz mono format. The synthesize helpers block on a
 * latch until the end callback fires; the conversion tests wait on listener results or poll with
 * Waits.waitFor.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.iflytts.codec.Mp3Encoder;
import com.my.texttomp3.bl.mp3.Mp3Converter;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.BaseSynthesizer;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.ui.tts.AudioConvertTask;
import com.my.texttomp3.ui.tts.BgmMixThread;
import com.my.texttomp3.ui.tts.RepeatedAudioWriter;
import com.my.util.audio.AudioEncoder;
import com.my.util.audio.EncoderCallbacks;
import com.my.util.file.FileCopyUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import replacement.server.ReplacementServer;

/** The speech and audio engine: synthesis through the replacement server, tempo, MP3, mixing, conversion. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** Longer than one chunk (100 characters), with a one-second pause marker. */
    private static final String TEXT = "This is the first sentence that the speech engine reads aloud for the test."
            + "[1S]After a pause of one second, the second part of the text follows here.";

    /**
     * Shared by every test in the class: it is created before the first test and stopped after the
     * last, so tests must not stop it themselves.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and run once, so all synthesis tests hit the same running instance instead of
        // paying a start-up per test.
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Scratch directory for every file these tests write; names such as music.wav are reused, so a
     * later test simply overwrites an earlier test's file.
     */
    private static File dir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    /** Synthesizes TEXT at a speed setting; returns the synthesizer after onSynthesizeEnd(expectedCode). */
    private BaseSynthesizer synthesize(int speed, int expectedCode) throws Exception {
        return synthesize(TEXT, speed, expectedCode);
    }

    /**
     * StoragePaths.init and the speed setting are both applied before start, and the listener is
     * attached first so the end callback cannot be missed. The result code starts at -1 and is
     * only overwritten by onSynthesizeEnd. If the callback never comes, the 120 s await fails
     * before the code is compared.
     */
    private BaseSynthesizer synthesize(String text, int speed, int expectedCode) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StoragePaths.init();
        AppSettings.getInstance(ctx).setVoiceSpeed(speed);
        BaseSynthesizer synth = SynthesizerManage.instance(ctx);
        final CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the anonymous listener hand the code back to this method; the
        // latch countDown afterwards makes the write visible to the waiting thread.
        final int[] code = {-1};
        synth.setSynthesizerManageListener(new BaseSynthesizer.SynthesizerManageListener() {
            public void onSynthesizeEnd(int errCode, String errMsg) {
                code[0] = errCode;
                done.countDown();
            }
            public void onSynthesizeRange(int startIndex, int endIndex) {
            }
            public void onSynthesizePlayProgress(int progress) {
            }
            public void onSynthesizePlaying() {
            }
            public void onSynthesizeBufferProgress(int progress) {
            }
            public void onSynthesizePause() {
            }
        });
        // The wait below, not start, is what makes this helper block until synthesis has ended.
        synth.start(text);
        assertTrue(done.await(120, TimeUnit.SECONDS));
        assertEquals(expectedCode, code[0]);
        return synth;
    }

    @Test
    public void synthesisJoinsChunksAndPauseIntoSpeechPcmAndLyrics() throws Exception {
        BaseSynthesizer synth = synthesize(50, 0);
        // The same raw file is read twice: once as samples for the signal checks and once as bytes
        // for the library's own duration calculation.
        short[] pcm = samples(FileCopyUtil.readFileBytes(synth.getRawPcmFilePath()), 0);
        double ms = AudioEncoder.getPcmDuration(FileCopyUtil.readFileBytes(synth.getRawPcmFilePath()), 16, 16000);
        // At 16 kHz there are 16 samples per millisecond, so 96000 samples give 6000 ms; the
        // library's figure for 16-bit 16000 Hz must agree within 1 ms.
        assertEquals(pcm.length / 16.0, ms, 1);
        // The duration stored in the synthesizer's data must match the file on disk.
        assertEquals(ms, synth.mTtsData.duration, 1);
        // Two sentences of about 75 characters each plus the one-second pause must run past 6 s.
        assertTrue(ms > 6000);
        // RMS above 500 rules out a file that is only silence or noise near zero.
        assertTrue(rms(pcm) > 500);
        // 16000 consecutive zero samples is exactly one second at 16 kHz.
        assertTrue("the [1S] marker is a second of silence", longestSilence(pcm) >= 16000);
        assertTrue(new File(synth.getLrcFilePath()).exists());
    }

    @Test
    public void pauseMarkerInAShortTextIsSilenceToo() throws Exception {
        // This text is under 100 characters, so it fits in one chunk and the pause marker lies
        // inside it rather than at a chunk boundary.
        BaseSynthesizer synth = synthesize("Maple leaves drift over the quiet harbor.[1S]The ferry to Lindholm leaves at seven sharp.", 50, 0);
        assertTrue(longestSilence(samples(FileCopyUtil.readFileBytes(synth.getRawPcmFilePath()), 0)) >= 16000);
    }

    /**
     * Counts the longest run of samples that are exactly zero; any nonzero sample resets the run,
     * and an empty array gives 0.
     */
    private static int longestSilence(short[] pcm) {
        int run = 0;
        int longest = 0;
        for (short s : pcm) {
            run = s == 0 ? run + 1 : 0;
            longest = Math.max(longest, run);
        }
        return longest;
    }

    @Test
    public void speedOtherThan50ChangesTheLengthThroughSoundTouch() throws Exception {
        // File length is proportional to the sample count, so bytes compare durations directly.
        // For example, with normal at 200000 bytes, fast must be under 170000.
        long normal = new File(synthesize(50, 0).getRawPcmFilePath()).length();
        long fast = new File(synthesize(100, 0).getRawPcmFilePath()).length();
        assertTrue(fast + " vs " + normal, fast < normal * 0.85);
    }

    @Test
    public void failedChunkDownloadEndsSynthesisWithNetworkError() throws Exception {
        // The previous proxy port is saved here and restored in the finally block, so later tests
        // see the original setting.
        String port = System.getProperty("http.proxyPort");
        // Port 0 asks the system for a free port; the socket is closed when this block ends,
        // leaving a port number that nothing listens on, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // After a network-error end the synthesizer must also report that it is no longer
            // working.
            assertFalse(synthesize(50, BaseSynthesizer.NetWorkError).isWorking);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void mp3ConverterEncodesPcmThatJLayerDecodesToTheSameLength() throws Exception {
        // The out/ subdirectory of the MP3 path is not created by this test.
        File pcm = new File(dir(), "tone.pcm");
        File mp3 = new File(dir(), "out/tone.mp3");
        // 3 s of a 440 Hz tone at 16 kHz is 48000 samples, or 96000 bytes.
        write(pcm, 0, tone(3 * 16000, 16000, 440));
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ok = {false};
        new Mp3Converter().convert(pcm.getPath(), mp3.getPath(), new Mp3Converter.ConvertListener() {
            public void onSuccess() {
                ok[0] = true;
                done.countDown();
            }
            public void onError() {
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(ok[0]);
        // The 1600-sample tolerance (0.1 s) allows for encoder delay and padding of the last MP3
        // frame.
        assertEquals(3 * 16000, decoded(mp3), 16000 * 0.1);
    }

    /** Samples that JLayer decodes from an MP3 of 16 kHz. */
    private static long decoded(File mp3) throws Exception {
        Bitstream bitstream = new Bitstream(new FileInputStream(mp3));
        Decoder decoder = new Decoder();
        long decoded = 0;
        Header h;
        while ((h = bitstream.readFrame()) != null) {
            SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            assertEquals(16000, sb.getSampleFrequency());
            decoded += sb.getBufferLength();
            bitstream.closeFrame();
        }
        return decoded;
    }

    @Test
    public void bgmMixThreadMixesSpeechWithMusicAndRepeatedWriterRepeats() throws Exception {
        // The speech is 24000 samples, 1.5 s at 300 Hz. The music is 20 s at 500 Hz, long enough
        // to cover the whole mix.
        short[] speech = tone(24000, 16000, 300);
        short[] music = tone(16000 * 20, 16000, 500);
        File raw = new File(dir(), "speechraw.pcm");
        File bgm = new File(dir(), "music.wav");
        write(raw, 0, speech);
        // The 44 zero bytes stand where a WAV header sits; only the samples after them carry the
        // music.
        write(bgm, 44, music);
        // 48000 bytes at 16 bits and 16 kHz gives 1500 ms.
        int durationMs = AudioEncoder.computeDuration(raw.length(), 16, 16000);

        File mix = new File(dir(), "mix.pcm");
        Listener mixed = new Listener();
        // A music gain of 0.5 and a speech gain of 1.0; the same object serves as both listeners,
        // so the single latch in await covers the mix.
        new BgmMixThread(raw.getPath(), bgm.getPath(), 0, 2, 1, 1, 1, mix.getPath(), 0.5f, 1.0f, mixed,
                durationMs, false, false).setListener(mixed);
        mixed.await();
        short[] out = samples(FileCopyUtil.readFileBytes(mix.getPath()), 0);
        // intro 1 s, speech, gap 1 s, speech, tail 1 s
        assertEquals(16000 * 3 + 2 * speech.length, out.length, 8000);
        // Only the first half of the one-second intro is compared exactly: it must be pure music
        // at half volume, truncated from float to short.
        for (int i = 0; i < 8000; i++) {
            assertEquals((short) (music[i] * 0.5f), out[i]);
        }
        // After the 16000-sample intro, each sample is half-volume music plus unscaled speech, and
        // the music index keeps running from 16000. For example, out[16000] equals
        // (short)(music[16000]*0.5f + speech[0]).
        for (int i = 0; i < speech.length; i++) {
            assertEquals((short) (music[16000 + i] * 0.5f + speech[i]), out[16000 + i]);
        }

        File repeated = new File(dir(), "repeated.pcm");
        Listener written = new Listener();
        // The expected layout built below is 16000 samples of leading silence and three copies of
        // the speech, each followed except the last by 32000 silent samples. That gives 16000 +
        // 72000 + 64000 = 152000 samples, with copies starting at 16000, 72000 and 128000 and no
        // trailing silence.
        new RepeatedAudioWriter(raw.getPath(), 3, 2, 1, repeated.getPath(), written, durationMs).startWriting(written);
        written.await();
        short[] rep = samples(FileCopyUtil.readFileBytes(repeated.getPath()), 0);
        // Java zero-fills new arrays, so every sample not overwritten by a copy is already
        // silence.
        short[] expected = new short[16000 + 3 * speech.length + 2 * 32000];
        for (int k = 0; k < 3; k++) {
            System.arraycopy(speech, 0, expected, 16000 + k * (speech.length + 32000), speech.length);
        }
        assertArrayEquals(expected, rep);
    }

    @Test
    public void audioConvertTaskTurnsStereo44kMp3Into16kMonoPcm() throws Exception {
        // Makes StatFs queries on external storage report 100000 blocks instead of zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        File mp3 = new File(dir(), "stereo.mp3");
        short[] left = tone(2 * 44100, 44100, 440);
        short[] right = tone(2 * 44100, 44100, 660);
        // Encodes a stereo 44.1 kHz MP3 with two different tones per channel, giving the converter
        // both resampling and downmixing to do.
        Mp3Encoder.initEncoder(2, 44100, 4096, 2);
        byte[] buf = new byte[Mp3Encoder.getMP3BufferSize()];
        try (FileOutputStream fos = new FileOutputStream(mp3)) {
            // The input is fed in steps of the encoder's PCM buffer size; the last step is
            // shorter. For example, with 88200 samples and a step of 4096, the final n is 88200 -
            // 21*4096 = 2184.
            int step = Mp3Encoder.getPCMBufferSize();
            for (int off = 0; off < left.length; off += step) {
                int n = Math.min(step, left.length - off);
                fos.write(buf, 0, Mp3Encoder.encodeBuffer(Arrays.copyOfRange(left, off, off + n),
                        Arrays.copyOfRange(right, off, off + n), n, buf));
            }
            // Flush writes the frames still held inside the encoder; without it the tail of the
            // audio would be missing.
            fos.write(buf, 0, Mp3Encoder.encodeFlush(buf));
        }
        Mp3Encoder.unInit();

        final String[] result = {null};
        File target = new File(dir(), "stereo.mp3.pcm");
        new AudioConvertTask(mp3.getPath(), target.getPath(), new AudioConvertTask.ProgressCallback() {
            public void onProgress(int progress, int total, int lastProgress) {
            }
            public void onError(int errorCode, int lastProgress) {
                result[0] = "error " + errorCode;
            }
            public void onComplete(String targetPath, int lastProgress) {
                result[0] = targetPath;
            }
        }, com.my.util.Md5Utils.fileMd5(mp3.getPath())).run();
        assertEquals(target.getPath(), result[0]);
        byte[] pcm = FileCopyUtil.readFileBytes(target.getPath());
        // In a canonical 44-byte WAV header, bytes 24 and 25 hold the low 16 bits of the sample
        // rate (little-endian) and byte 22 the low byte of the channel count.
        assertEquals(16000, (pcm[24] & 0xff) | (pcm[25] & 0xff) << 8);
        assertEquals(1, pcm[22]);
        // 2 s at 16 kHz in 16-bit samples is 64000 data bytes after the header, with 3200 bytes
        // (0.1 s) of tolerance.
        assertEquals(2 * 32000, pcm.length - 44, 32000 * 0.1);
        assertTrue(rms(samples(pcm, 44)) > 1000);
    }

    @Test
    public void mixWritesEveryFadeBlockAndBothWritersOnePassForASourceShorterThanItsDuration() throws Exception {
        // 20000 samples is 1250 ms at 16 kHz.
        short[] speech = tone(20000, 16000, 300);
        File raw = new File(dir(), "speech1250.pcm");
        File bgm = new File(dir(), "music.wav");
        write(raw, 0, speech);
        write(bgm, 44, tone(16000 * 20, 16000, 500));
        // intro 1 s, speech, gap 2 s, speech, closing fade 0.5 s, outro 0.5 s
        for (int durationMs : new int[] {1250, 2250}) {
            File mix = new File(dir(), "mix" + durationMs + ".pcm");
            Listener mixed = new Listener();
            new BgmMixThread(raw.getPath(), bgm.getPath(), 0, 2, 2, 1, 1, mix.getPath(), 0.5f, 1.0f, mixed,
                    durationMs, false, false).setListener(mixed);
            mixed.await();
            // Both durations must give the same length, 16000 + 40000 + 32000 + 16000 = 104000
            // samples, so a duration beyond the source does not lengthen the mix.
            assertEquals(16000 + 2 * speech.length + 32000 + 16000, mix.length() / 2);
        }
        File repeated = new File(dir(), "repeated2250.pcm");
        Listener written = new Listener();
        new RepeatedAudioWriter(raw.getPath(), 2, 1, 0, repeated.getPath(), written, 2250).startWriting(written);
        written.await();
        // Two copies with one one-second gap and no leading silence give 2*20000 + 16000 = 56000
        // samples even though 2250 ms was asked for.
        assertEquals(2 * speech.length + 16000, repeated.length() / 2);
    }

    @Test
    public void audioConvertTaskReportsAResampleStepThatCannotWriteItsFileAsAnError() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        StoragePaths.init();
        // 44100 zero bytes are 22050 samples, one second at 22050 Hz; the returned value is used
        // as the source path below.
        String mp3 = AudioEncoder.encode(new byte[2 * 22050], 16, 22050);
        for (String blocked : new String[] {".wav", ".resample"}) {
            final String[] result = {null};
            File target = new File(dir(), "converted" + blocked);
            // A directory placed at the target path plus the suffix blocks writing a file there.
            // For the ".wav" case the target is converted.wav and the blocking directory is
            // converted.wav.wav.
            assertTrue(new File(target.getPath() + blocked).mkdirs());
            new AudioConvertTask(mp3, target.getPath(), new AudioConvertTask.ProgressCallback() {
                public void onProgress(int progress, int total, int lastProgress) {
                }
                public void onError(int errorCode, int lastProgress) {
                    result[0] = "error " + errorCode;
                }
                public void onComplete(String targetPath, int lastProgress) {
                    result[0] = targetPath;
                }
            }, null).run();
            // Each blocked path must end in onError with code -1 rather than a completed path.
            assertEquals("error -1", result[0]);
        }
    }

    // Chunks around pause markers, and the MP3 converter.

    @Test
    public void aShortPauseAtTheChunkBoundaryStartsTheNextChunkWhole() throws Exception {
        // The chunk must end exactly at the pause marker, so the text after it starts the next
        // chunk whole instead of being split at 100 characters.
        String sentence = "The ferry to Lindholm leaves the quiet harbor at six sharp, and the slow crossing lasts one hour.";
        String text = sentence + BaseSynthesizer.DFLAG1 + "Tickets are sold on board.";
        assertEquals(sentence.length(), SynthesizerManage.instance(RuntimeEnvironment.getApplication())
                .findSynthesizerLength(text, 0, 100));
    }

    /** Starts a conversion; the answer holds "ok" or "error" once the listener has heard it. */
    private static java.util.concurrent.atomic.AtomicReference<String> convert(Mp3Converter converter, File pcm, File mp3) {
        java.util.concurrent.atomic.AtomicReference<String> end = new java.util.concurrent.atomic.AtomicReference<>();
        converter.convert(pcm.getPath(), mp3.getPath(), new Mp3Converter.ConvertListener() {
            public void onSuccess() {
                end.set("ok");
            }
            public void onError() {
                end.set("error");
            }
        });
        return end;
    }

    @Test
    public void aSecondConvertStopsTheFirstWithoutSuccessAndEncodesItsOwnWhole() throws Exception {
        File first = new File(dir(), "first.pcm");
        File second = new File(dir(), "second.pcm");
        write(first, 0, tone(60 * 16000, 16000, 440));
        write(second, 0, tone(2 * 16000, 16000, 660));
        // One converter serves both calls, and the second call comes right after the first, while
        // the 60-second input is still being encoded.
        Mp3Converter converter = new Mp3Converter();
        java.util.concurrent.atomic.AtomicReference<String> firstEnd = convert(converter, first, new File(dir(), "first.mp3"));
        java.util.concurrent.atomic.AtomicReference<String> secondEnd = convert(converter, second, new File(dir(), "second.mp3"));
        // Polls for up to 120 s until both listeners have answered.
        Waits.waitFor(() -> firstEnd.get() != null && secondEnd.get() != null, 120000, 0);
        assertEquals("error", firstEnd.get());
        assertEquals("ok", secondEnd.get());
        // The second output must hold its full 2 s (32000 samples) despite the interrupted first
        // job.
        assertEquals(2 * 16000, decoded(new File(dir(), "second.mp3")), 16000 * 0.1);
    }

    @Test
    public void aConversionWhoseEncoderFailsMidwayReportsAnError() throws Exception {
        File longPcm = new File(dir(), "long.pcm");
        File shortPcm = new File(dir(), "short.pcm");
        File longMp3 = new File(dir(), "long.mp3");
        write(longPcm, 0, tone(60 * 16000, 16000, 440));
        // 16000/5 = 3200 samples is 0.2 s, short enough to finish while the long job is still
        // running.
        write(shortPcm, 0, tone(16000 / 5, 16000, 660));
        // two exports at once share the codec: the short one's end takes the encoder from the long one
        java.util.concurrent.atomic.AtomicReference<String> longEnd = convert(new Mp3Converter(), longPcm, longMp3);
        // Waiting until the long MP3 has bytes guarantees its encoding is under way before the
        // second converter starts.
        Waits.waitFor(() -> longMp3.length() > 0, 60000, 0);
        java.util.concurrent.atomic.AtomicReference<String> shortEnd = convert(new Mp3Converter(), shortPcm, new File(dir(), "short.mp3"));
        Waits.waitFor(() -> longEnd.get() != null && shortEnd.get() != null, 120000, 0);
        // Only the long job's outcome is asserted.
        assertEquals("error", longEnd.get());
    }

    /** Both kinds of end listener of the mixers, waited for. */
    static class Listener extends EncoderCallbacks.EncodeListener {
        private final CountDownLatch done = new CountDownLatch(1);
        private boolean ok;

        public void onSuccess() {
            ok = true;
            done.countDown();
        }

        public void onFailure() {
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(60, TimeUnit.SECONDS));
            assertTrue(ok);
        }
    }

    /**
     * Amplitude 8000 leaves headroom: speech plus half-volume music peaks near 8000 + 4000 =
     * 12000, well inside the short range.
     */
    private static short[] tone(int count, int rate, double hz) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
        }
        return s;
    }

    /**
     * Little-endian 16-bit layout: low byte first, then the high byte; the header bytes stay zero.
     */
    private static void write(File f, int header, short[] s) throws Exception {
        byte[] b = new byte[header + s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[header + 2 * i] = (byte) s[i];
            b[header + 2 * i + 1] = (byte) (s[i] >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    /**
     * The low byte is masked with 0xff to stop sign extension, while the high byte keeps its sign
     * through the shift. For example, bytes 0x18, 0xFC give -1024 | 24 = -1000. An odd trailing
     * byte is dropped by the integer division.
     */
    private static short[] samples(byte[] b, int from) {
        short[] s = new short[(b.length - from) / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[from + 2 * i] & 0xff) | b[from + 2 * i + 1] << 8);
        }
        return s;
    }

    /**
     * An empty array gives 0/0, which is NaN, and every comparison with NaN is false.
     */
    private static double rms(short[] s) {
        double sum = 0;
        for (short v : s) {
            sum += (double) v * v;
        }
        return Math.sqrt(sum / s.length);
    }
}
