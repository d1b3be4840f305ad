/*
 * Provides the helper steps of the PCM-to-MP3 conversion: preparing the output path, reading PCM
 * into a buffer, writing the encoder's output, and closing streams without throwing. The static
 * methods keep no state between calls.
 */
package com.my.texttomp3.bl.mp3;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream steps of the PCM-to-MP3 conversion.
 */
public class Mp3IoUtil {

    /** Creates the parent folders of the MP3 path and removes an old file there. */
    public static void prepareOutput(String mp3Path) throws IOException {
        File f = new File(mp3Path);
        // The absolute form gives a relative path such as "out.mp3" a parent folder.
        File dir = f.getAbsoluteFile().getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Any earlier file at the path must go; if it can't be deleted, an IOException stops the
        // conversion.
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot replace " + f);
        }
    }

    /**
     * A close that fails is ignored, so this can sit in a finally block without hiding an earlier
     * error.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Fills buf as far as the input allows; returns the bytes read, 0 at the end. */
    public static int readPcm(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        int n;
        // The loop keeps reading until the buffer is full or read returns 0 or -1, so a short read
        // doesn't yield a half buffer mid-stream. Example: with a 4096-byte buffer, reads of 3000
        // and then 1096 return 4096, and only the last chunk of the file comes back shorter.
        while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
            off += n;
        }
        return off;
    }

    /** Writes len bytes; a negative len (an encoder error) writes nothing. */
    public static void writeMp3(OutputStream out, byte[] buf, int len) throws IOException {
        // A len of 0 also writes nothing.
        if (len > 0) {
            out.write(buf, 0, len);
        }
    }
}
