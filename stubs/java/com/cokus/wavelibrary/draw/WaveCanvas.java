// Stand-in for the wave library's (com.cokus.wavelibrary) recorder with live wave: reads 16-bit
// PCM from the AudioRecord on its own thread into <dir><name>.pcm, draws the latest peaks on the
// SurfaceView around the baseline, and on stop writes <dir><name>.wav (Pcm2Wav) beside it.
package com.cokus.wavelibrary.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioRecord;
import android.os.Handler;
import android.view.SurfaceView;

import com.cokus.wavelibrary.utils.Pcm2Wav;
import com.cokus.wavelibrary.view.WaveSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class WaveCanvas {
    /** Samples per drawn peak (10 ms at 16 kHz) and pixels between peaks. */
    private static final int PEAK_SAMPLES = 160;
    private static final int STEP = 3;

    /** The wave's baseline on the surface, in pixels from its top. */
    public int baseLine;

    private final ArrayList<Integer> peaks = new ArrayList<>();
    private final Paint paint = new Paint();
    private volatile boolean recording;
    private AudioRecord audioRecord;
    private SurfaceView surface;
    private Thread thread;
    private String pcmPath;
    private String wavPath;

    /** Starts recording; the callback is kept for the caller's messages and gets none here. */
    public void Start(final AudioRecord record, final int bufSize, SurfaceView view, String name, String dir,
                  Handler.Callback callback) {
        audioRecord = record;
        surface = view;
        pcmPath = dir + name + ".pcm";
        wavPath = dir + name + ".wav";
        new File(dir).mkdirs();
        paint.setColor(Color.rgb(0x2e, 0x9c, 0xe6));
        paint.setStrokeWidth(2);
        recording = true;
        record.startRecording();
        thread = new Thread() {
            @Override
            public void run() {
                short[] buf = new short[Math.max(PEAK_SAMPLES, bufSize / 2)];
                byte[] bytes = new byte[buf.length * 2];
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmPath))) {
                    while (recording) {
                        int n = record.read(buf, 0, buf.length);
                        if (n < 0) {
                            break;
                        }
                        for (int i = 0; i < n; i++) {
                            bytes[2 * i] = (byte) buf[i];
                            bytes[2 * i + 1] = (byte) (buf[i] >> 8);
                        }
                        out.write(bytes, 0, n * 2);
                        addPeaks(buf, n);
                        draw();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /** Stops recording and writes the WAV. */
    public void Stop() {
        if (!recording) {
            return;
        }
        recording = false;
        audioRecord.stop();
        try {
            thread.join();
            new Pcm2Wav().convertAudioFiles(pcmPath, wavPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Clears the live wave. */
    public void clear() {
        synchronized (peaks) {
            peaks.clear();
        }
        draw();
    }

    private void addPeaks(short[] buf, int n) {
        synchronized (peaks) {
            for (int start = 0; start < n; start += PEAK_SAMPLES) {
                int peak = 0;
                for (int i = start; i < n && i < start + PEAK_SAMPLES; i++) {
                    peak = Math.max(peak, Math.abs(buf[i]));
                }
                peaks.add(peak);
            }
            while (peaks.size() > 2048) {
                peaks.remove(0);
            }
        }
    }

    private void draw() {
        Canvas canvas = surface.getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int off = surface instanceof WaveSurfaceView ? ((WaveSurfaceView) surface).getLine_off() : 0;
        float half = Math.max(1, baseLine - off);
        synchronized (peaks) {
            int from = Math.max(0, peaks.size() - canvas.getWidth() / STEP);
            for (int i = from; i < peaks.size(); i++) {
                float x = (i - from) * STEP;
                float h = peaks.get(i) * half / 32768f;
                canvas.drawLine(x, baseLine - h, x, baseLine + h + 1, paint);
            }
        }
        surface.getHolder().unlockCanvasAndPost(canvas);
    }
}
