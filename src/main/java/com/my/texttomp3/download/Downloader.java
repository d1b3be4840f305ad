/*
 * Downloads over HttpURLConnection, one new thread per transfer, with every callback made on that
 * thread. The shared instance has no URL, save path or listener, so it serves only download(),
 * which writes a URL into a file and reports percentages. A per-URL instance uses start(), which
 * resumes from the saved file's length with a Range request when the server answers 206 Partial
 * Content, and pause(), which sets a flag that the copy loop checks between chunks. Both paths use
 * open() to connect and check the status, and copy() to write the body.
 */
package com.my.texttomp3.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP downloads on a thread of their own, reported on that thread. Two ways to use it: the shared
 * instance's download() fetches a URL into a file (DownloadListener); an instance built for one
 * URL and save path downloads with start(), stops with pause() and resumes with start() where it
 * stopped (DownloaderListener, progress in bytes).
 */
public class Downloader {

    public interface DownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int percentage);

        void onDownloadFailed(Exception e);
    }

    public interface DownloaderListener {
        void onPaused(String url);

        void onDetails(String url, int totalSize, String mimeType);

        void onFinished(String url);

        void onFailed(String url);

        void onProgress(String url, float bytesSoFar);
    }

    private static Downloader instance;

    private String url;
    private String savePath;
    private DownloaderListener listener;
    /**
     * Volatile, so the flag set by pause() on one thread is seen by the copy loop on the worker
     * thread.
     */
    private volatile boolean paused;
    /**
     * The running transfer, kept so that start() can refuse to run a second one while this one is
     * alive.
     */
    private Thread worker;

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader(null, null, null, null);
        }
        return instance;
    }

    public Downloader(String url, String savePath, Context context, DownloaderListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
    }

    /** Fetches url into dir + fileName. */
    public void download(final URL url, final String dir, final String fileName, final DownloadListener l) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, fileName);
                try {
                    HttpURLConnection conn = open(url, 0);
                    // getContentLength gives -1 when the size is unknown; the total > 0 check then
                    // keeps any percentage from being reported.
                    final int total = conn.getContentLength();
                    copy(conn, file, false, new Progress() {
                        @Override
                        public void on(long bytes) {
                            if (total > 0) {
                                // Example: 4096 of 16384 bytes gives 25. The product is taken in
                                // long, so large files don't overflow before the division.
                                l.onDownloading((int) (bytes * 100 / total));
                            }
                        }
                    });
                    l.onDownloadSuccess(file);
                } catch (IOException e) {
                    l.onDownloadFailed(e);
                }
            }
        }).start();
    }

    /** Starts, or resumes after pause(), the download of this instance's url. */
    public synchronized void start() {
        // Two workers writing the same file would corrupt it, so a call made while one is alive
        // does nothing.
        if (worker != null && worker.isAlive()) {
            return;
        }
        paused = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(savePath);
                try {
                    // A missing file has length 0, which sends no Range header and starts from
                    // scratch.
                    long have = file.length();
                    HttpURLConnection conn = open(new URL(url), have);
                    // Only a 206 answer appends; a plain 200 means the server sent the whole file,
                    // so it is rewritten from byte 0 and the offset drops to 0.
                    boolean resumed = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    final long offset = resumed ? have : 0;
                    // The reported total adds the bytes already saved. Example: with 5000 bytes on
                    // disk and a 206 of length 15000, the total is 20000.
                    listener.onDetails(url, (int) (offset + conn.getContentLength()), conn.getContentType());
                    boolean done = copy(conn, file, resumed, new Progress() {
                        @Override
                        public void on(long bytes) {
                            listener.onProgress(url, offset + bytes);
                        }
                    });
                    if (done) {
                        listener.onFinished(url);
                    } else {
                        listener.onPaused(url);
                    }
                } catch (IOException e) {
                    listener.onFailed(url);
                }
            }
        });
        worker.start();
    }

    /**
     * The flag takes effect at the next chunk; the worker then ends with onPaused, and a later
     * start() resumes from the file's length.
     */
    public void pause() {
        paused = true;
    }

    private interface Progress {
        void on(long bytes);
    }

    /** A GET of url from byte `from` on; an error status is an IOException. */
    private static HttpURLConnection open(URL url, long from) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        // getResponseCode sends the request, so connection failures also surface here as an
        // IOException.
        if (conn.getResponseCode() >= 400) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        return conn;
    }

    /** Writes the body to file; false when pause() stopped it first. */
    private boolean copy(HttpURLConnection conn, File file, boolean append, Progress progress) throws IOException {
        // Missing parent folders are created; the mkdirs result isn't checked, so a failure shows
        // up when the FileOutputStream opens.
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // The check comes before the write, so the chunk just read is dropped; the file
                // length then matches what was written, and the resume asks for those bytes again.
                if (paused) {
                    return false;
                }
                out.write(buf, 0, n);
                total += n;
                progress.on(total);
            }
            return true;
        } finally {
            // The streams are closed by try-with-resources before disconnect runs in the finally
            // block, on success, on pause and on error alike.
            conn.disconnect();
        }
    }
}
