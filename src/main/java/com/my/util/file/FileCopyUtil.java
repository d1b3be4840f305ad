/*
 * Static file helpers that work on path strings; errors become false or null instead of
 * exceptions.
 */
package com.my.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers by path: copy, existence, recursive delete and whole-file reads.
 */
public class FileCopyUtil {

    public static boolean copyFile(String src, String dst) {
        // dst is created or overwritten; a missing source or an unwritable target gives false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return exists(path);
    }

    /** Deletes a file, or a directory with everything in it. */
    public static boolean deleteFile(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File f) {
        // listFiles gives null for a plain file, which stops the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                // Child results are ignored; a child left behind makes the directory's own delete
                // fail, so false comes back.
                delete(c);
            }
        }
        return f.delete();
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readFileBytes(String path) {
        File f = new File(path);
        // The size is read before the file is opened; for a missing file the length is 0 and
        // opening it throws, so null is returned.
        byte[] data = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
