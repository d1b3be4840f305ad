/*
 * Mixes a secondary audio file over a looping primary background track and writes the result as a
 * new output file on a worker thread, reporting the outcome through the Callback. run first fixes
 * the target length with computeDuration. prepareLoop then, if the primary is too short,
 * concatenates copies of it into a temporary file and points inputPath there. run then writes an
 * intro of primary only, repeatCount passes of the secondary over a quieter primary with optional
 * gaps between them, and an outro or the rest of the primary, adding gain ramps at each change. A
 * single primary stream is read through every section, so the background continues rather than
 * restarting.
 */
package com.my.texttomp3.ui.tts;

import com.my.texttomp3.MyApplication;
import com.my.util.ByteConverter;
import com.my.util.audio.AudioEncoder;
import com.my.util.audio.AudioMixer;
import com.my.util.audio.WorkerThread;
import com.my.util.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BgmMixThread extends WorkerThread {

    /**
     * Path of the secondary file. It is reopened from its start on every repeat and is also the
     * base name for the temporary looped primary.
     */
    private String sourcePath;
    private int repeatCount;
    private int sectionSeconds; // 每个片段间隔（秒）
    private int introSeconds; // 片头数量（秒）
    private int outroSeconds; // 片尾延迟（秒）
    private int resourceId;
    private float volume; // 主文件音量
    private float secondaryVolume; // 二次文件音量
    /**
     * Path of the primary track. When empty, the raw resource resourceId is read instead;
     * prepareLoop may replace it with the temporary file's path, which openInput and the cleanup
     * in run then use.
     */
    private String inputPath;
    /**
     * Target length in milliseconds, written by computeDuration. prepareLoop and the byte budget
     * in run both read it, so computeDuration must run first.
     */
    private double totalDuration;
    /**
     * Length of one secondary pass as supplied by the caller. It is not measured here, so a wrong
     * value only skews the target length.
     */
    private double loopMillis;
    private String outputPath;
    private boolean deleteOutput;
    private Callback listener;
    private boolean playToEnd;
    private boolean fadeIn;
    /**
     * Gain of the primary while the secondary plays; the intro, gap and outro blocks use volume
     * instead.
     */
    private float fadeVolume;

    public BgmMixThread(String sourceFilePath, String primaryFilePath, int primaryResourceId,
                        int loopCount, int segmentInterval, int headerSeconds, int trailerSeconds,
                        String targetFilePath, float primaryVolume,
                        float secondaryVolume, Callback callback, double secondaryDuration, boolean fadeInEnabled, boolean playFullPrimary) {
        sourcePath = sourceFilePath;
        repeatCount = loopCount;
        sectionSeconds = segmentInterval;
        introSeconds = headerSeconds;
        outroSeconds = trailerSeconds;
        resourceId = primaryResourceId;
        outputPath = targetFilePath;
        volume = primaryVolume;
        this.secondaryVolume = secondaryVolume;
        inputPath = primaryFilePath;
        listener = callback;
        loopMillis = secondaryDuration;
        fadeIn = fadeInEnabled;
        playToEnd = playFullPrimary;

        // With fading enabled, a volume of 1.0 gives 0.3 under the secondary passes, so the
        // secondary stands out over the background.
        if (fadeInEnabled) {
            fadeVolume = primaryVolume * 0.3f;
        } else {
            fadeVolume = primaryVolume;
        }
    }

    /**
     * Each call returns a new stream positioned 44 bytes in, so every caller reads independently
     * from the same starting point and must close what it gets.
     */
    private InputStream openInput() throws IOException {
        InputStream inputStream;
        if (StringUtils.isEmpty(inputPath)) {
            inputStream = MyApplication.getAppContext().getResources().openRawResource(resourceId);
            inputStream.skip(44);
        } else {
            inputStream = new FileInputStream(inputPath);
            inputStream.skip(44);
        }
        return inputStream;
    }

    /**
     * The result is in milliseconds, as is loopMillis. Example: intro 3, loopMillis 10000,
     * repeatCount 2, section 5, outro 4 gives 3000+20000+5000+4000 = 32000.
     * When repeatCount is 1 the gap term is 0.
     */
    private void computeDuration() {
        double introDuration = introSeconds * 1000;
        double loopTotal = loopMillis * repeatCount;
        double sectionTotal = (repeatCount - 1) * sectionSeconds * 1000;
        double outroDuration = outroSeconds * 1000;
        totalDuration = introDuration + loopTotal + sectionTotal + outroDuration;
    }

    /**
     * Makes sure the primary can last the whole output. If its measured length is shorter than
     * totalDuration, whole copies are appended into one temporary file; otherwise inputPath is
     * left unchanged.
     */
    private void prepareLoop() throws IOException {
        InputStream in = openInput();
        int availableBytes = in.available();
        in.close();

        // The result is compared directly with totalDuration, so it must be in the same unit,
        // milliseconds.
        double audioDuration = AudioEncoder.durationOf(availableBytes, 16, 16000);
        if (audioDuration < totalDuration) {
            double times = totalDuration / audioDuration;
            // For example, a total of 32000 against a primary of 12000 gives 2.67, rounded up to 3
            // copies.
            int loopCount = (int) Math.ceil(times);

            if (loopCount > 1) {
                // The temporary name is derived from sourcePath. It is marked for deletion at exit
                // here and again in run's finally block, which recognises it by the .bgmtmp
                // suffix.
                String tmpPath = sourcePath + ".bgmtmp";
                File tmpFile = new File(tmpPath);
                tmpFile.deleteOnExit();

                FileOutputStream outputStream = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[16000];
                // Each copy comes from a fresh openInput call, so each one skips its own first 44
                // bytes before being appended.
                for (int i = 0; i < loopCount; i++) {
                    InputStream loopIn = openInput();
                    int read = loopIn.read(buffer);
                    while (read > 0) {
                        outputStream.write(buffer, 0, read);
                        read = loopIn.read(buffer);
                    }
                    loopIn.close();
                }
                outputStream.close();
                // Every later openInput call reads the concatenated file instead of the original
                // primary or the resource.
                inputPath = tmpPath;
            }
        }
    }

    /**
     * Applies a falling gain to one block: the factor runs from almost 1.0 down to 0.3 and is
     * multiplied by 1.5. With 8000 samples, a sample of 10000 at index 0 becomes 14998 and one at
     * the last index becomes 4500, easing the primary down before it plays under the secondary.
     */
    private void fadeInSamples(short[] samples) {
        int length = samples.length;
        for (int i = 0; i < length; i++) {
            float factor = 1.0f - (((float) (i + 1) * 0.7f) / (float) length);
            int value = (int) ((float) samples[i] * factor * 1.5f);
            // The 1.5 boost can push samples past the 16-bit range, so they are clamped rather
            // than left for the short cast to wrap around.
            if (value > 32767) {
                value = 32767;
            }
            if (value < -32768) {
                value = -32768;
            }
            samples[i] = (short) value;
        }
    }

    /**
     * Mirror of fadeInSamples, with the gain rising from 0.45 at the first sample to 1.5 at the
     * last. It brings the primary back up after a secondary pass ends.
     */
    private void fadeOutSamples(short[] samples) {
        int length = samples.length;
        for (int i = 0; i < length; i++) {
            float factor = 1.0f - (((float) ((length - i) - 1) * 0.7f) / (float) length);
            int value = (int) ((float) samples[i] * factor * 1.5f);
            if (value > 32767) {
                value = 32767;
            }
            if (value < -32768) {
                value = -32768;
            }
            samples[i] = (short) value;
        }
    }

    @Override
    public void run() {
        FileInputStream secondaryStream = null;
        InputStream primaryStream = null;
        FileOutputStream outputStream = null;

        try {
            // Opening the secondary first makes a missing source fail with FileNotFoundException
            // before any temporary or output file is created.
            secondaryStream = new FileInputStream(sourcePath);

            // Order matters: computeDuration sets totalDuration, prepareLoop reads it, and the
            // byte budget below is totalDuration times 32 bytes per millisecond. For example,
            // 32000 ms gives 1,024,000 bytes.
            computeDuration();
            prepareLoop();

            // 每毫秒 32 字节
            int totalBytes = (int) (totalDuration * 32.0);
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // The primary is opened only after prepareLoop, so it reads the temporary file when
            // one was made.
            primaryStream = openInput();
            outputStream = new FileOutputStream(outputPath, false);

            // Each block is 16000 bytes, or 8000 16-bit samples. At 32 bytes per millisecond that
            // is 500 ms, which is why each section writes its length in seconds times 2 blocks.
            byte[] secondaryBuffer = new byte[16000];
            byte[] primaryBuffer = new byte[16000];
            short[] tempSamples = new short[8000];
            short[] primarySamples = new short[8000];
            // Stands in as the secondary track wherever the primary plays alone, so the mixer can
            // be used unchanged for those blocks.
            byte[] zeroBuffer = new byte[16000];
            for (int i = 0; i < zeroBuffer.length; i++) {
                zeroBuffer[i] = 0;
            }

            int outputBytes = 0;

            // The intro, loop and outro sequence is written once, unless the byte budget is already
            // reached or deleteOutput is set.
            for (; ; ) {
                // Because outputBytes starts at 0, this check only stops the work when totalBytes
                // is 0 or less. For example, all lengths set to 0 writes nothing, yet onFinished
                // is still called.
                if (deleteOutput || outputBytes >= totalBytes) {
                    break;
                }

                // Writes introSeconds times 2 minus 1 plain blocks, then one faded block. An intro
                // of 3 gives 5 plus 1 blocks, 96000 bytes or 3000 ms, which matches
                // computeDuration.
                if (introSeconds > 0) {
                    // 写入片头：主音乐 + 静默
                    for (int i = 0; i < introSeconds * 2 - 1; i++) {
                        primaryStream.read(primaryBuffer);
                        primarySamples = ByteConverter.toShortArray(
                                primaryBuffer, 16000, primarySamples);
                        tempSamples = ByteConverter.toShortArray(
                                zeroBuffer, 16000, tempSamples);
                        outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                primarySamples, volume,
                                tempSamples, secondaryVolume,
                                tempSamples.length)));
                        outputBytes += 16000;
                    }
                    // 片头过渡：淡出
                    primaryStream.read(primaryBuffer);
                    // The faded block is written on its own, without the volume factor or any
                    // mixing.
                    primarySamples = ByteConverter.toShortArray(primaryBuffer, 16000, primarySamples);
                    fadeInSamples(primarySamples);
                    outputStream.write(AudioMixer.toBytes(primarySamples));
                    outputBytes += 16000;
                }

                // 循环二次音频并与主音频混合
                for (int loopIndex = 0; loopIndex < repeatCount; loopIndex++) {
                    // Closes the previous secondary stream, including the one opened at the start
                    // of run, so that each repeat plays the secondary from its beginning.
                    if (secondaryStream != null) {
                        secondaryStream.close();
                        secondaryStream = null;
                    }
                    secondaryStream = new FileInputStream(sourcePath);
                    int readBytes = secondaryStream.read(secondaryBuffer);

                    while (readBytes > 0) {
                        // A short read is the secondary's final partial chunk. Exactly that many
                        // primary bytes are read, so the primary stays aligned with the secondary
                        // for the next pass.
                        if (readBytes < 16000) {
                            byte[] trimmedPrimaryBuffer = new byte[readBytes];
                            primaryStream.read(trimmedPrimaryBuffer);
                            primarySamples = ByteConverter.toShortArray(
                                    trimmedPrimaryBuffer, readBytes, primarySamples);
                            tempSamples = ByteConverter.toShortArray(
                                    secondaryBuffer, readBytes, tempSamples);
                            // readBytes / 2 converts bytes to 16-bit samples, so only the valid
                            // part of the chunk is mixed.
                            outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                    primarySamples, fadeVolume,
                                    tempSamples, secondaryVolume,
                                    readBytes / 2)));
                            outputBytes += readBytes;
                        } else {
                            primaryStream.read(primaryBuffer);
                            primarySamples = ByteConverter.toShortArray(
                                    primaryBuffer, 16000, primarySamples);
                            tempSamples = ByteConverter.toShortArray(
                                    secondaryBuffer, 16000, tempSamples);
                            outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                    primarySamples, fadeVolume,
                                    tempSamples, secondaryVolume,
                                    tempSamples.length)));
                            outputBytes += 16000;
                        }
                        readBytes = secondaryStream.read(secondaryBuffer);
                    }

                    // 播放间隔
                    if (loopIndex < repeatCount - 1) {
                        // A gap is one rising block, sectionSeconds times 2 minus 2 plain blocks,
                        // and one falling block. A gap of 2 seconds gives 1 + 2 + 1 = 4 blocks, or
                        // 2000 ms; with 0 the passes run back to back with no ramps.
                        if (sectionSeconds > 0) {
                            // 片尾过渡：淡入
                            primaryStream.read(primaryBuffer);
                            primarySamples = ByteConverter.toShortArray(
                                    primaryBuffer, 16000, primarySamples);
                            fadeOutSamples(primarySamples);
                            outputStream.write(AudioMixer.toBytes(primarySamples));
                            outputBytes += 16000;
                            // 间隔期：仅主音频
                            for (int j = 0; j < sectionSeconds * 2 - 2; j++) {
                                primaryStream.read(primaryBuffer);
                                primarySamples = ByteConverter.toShortArray(
                                        primaryBuffer, 16000, primarySamples);
                                tempSamples = ByteConverter.toShortArray(
                                        zeroBuffer, 16000, tempSamples);
                                outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                        primarySamples, volume,
                                        tempSamples, secondaryVolume,
                                        tempSamples.length)));
                                outputBytes += 16000;
                            }
                            // 片头过渡：淡出
                            primaryStream.read(primaryBuffer);
                            primarySamples = ByteConverter.toShortArray(
                                    primaryBuffer, 16000, primarySamples);
                            fadeInSamples(primarySamples);
                            outputStream.write(AudioMixer.toBytes(primarySamples));
                            outputBytes += 16000;
                        }
                    } else {
                        // 片尾过渡：淡入
                        primaryStream.read(primaryBuffer);
                        // After the last pass, one rising block of 500 ms is added that
                        // computeDuration does not count.
                        primarySamples = ByteConverter.toShortArray(primaryBuffer, 16000, primarySamples);
                        fadeOutSamples(primarySamples);
                        outputStream.write(AudioMixer.toBytes(primarySamples));
                        outputBytes += 16000;
                    }
                }

                // 片尾处理
                if (outroSeconds > 0) {
                    // The outro stops early if the primary runs out before its outroSeconds times
                    // 2 minus 1 blocks are written.
                    for (int i = 0; i < outroSeconds * 2 - 1; i++) {
                        int bytesRead = primaryStream.read(primaryBuffer);
                        if (bytesRead <= 0) {
                            break;
                        }
                        primarySamples = ByteConverter.toShortArray(primaryBuffer, 16000, primarySamples);
                        tempSamples = ByteConverter.toShortArray(zeroBuffer, 16000, tempSamples);
                        outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                primarySamples, volume,
                                tempSamples, secondaryVolume,
                                tempSamples.length)));
                        outputBytes += 16000;
                    }
                } else if (playToEnd) {
                    // With no outro requested and playToEnd set, the rest of the primary is copied
                    // over silence until a read returns 0 or less.
                    int bytesRead = primaryStream.read(primaryBuffer);
                    while (bytesRead > 0) {
                        primarySamples = ByteConverter.toShortArray(primaryBuffer, 16000, primarySamples);
                        tempSamples = ByteConverter.toShortArray(zeroBuffer, 16000, tempSamples);
                        outputStream.write(AudioMixer.toBytes(AudioMixer.mix(
                                primarySamples, volume,
                                tempSamples, secondaryVolume,
                                tempSamples.length)));
                        bytesRead = primaryStream.read(primaryBuffer);
                        outputBytes += bytesRead;
                    }
                }
                // The single break makes the enclosing loop run exactly once.
                break;
            }

            // 生成结束
            if (deleteOutput) {
                // When deleteOutput is set, the finished file is only marked for deletion at exit,
                // and no callback is made.
                File out = new File(outputPath);
                out.deleteOnExit();
            } else if (listener != null) {
                listener.onFinished();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Any I/O failure, including a missing source, ends the work early and reports
            // onFailed instead of onFinished.
            if (listener != null) {
                listener.onFailed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailed();
            }
        } finally {
            try {
                if (secondaryStream != null) {
                    secondaryStream.close();
                }
                if (primaryStream != null) {
                    primaryStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // A temporary looped primary is recognised by its suffix. It is only marked for
                // deletion at exit, not removed here.
                if (StringUtils.isNotEmpty(inputPath) && inputPath.endsWith(".bgmtmp")) {
                    File out = new File(inputPath);
                    out.deleteOnExit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the listener, clears deleteOutput and then calls start(), so registering the listener
     * and starting the work happen in one call, with both fields set beforehand.
     */
    public void setOnMixerListener(Callback listener) {
        this.listener = listener;
        deleteOutput = false;
        start();
    }
}
