// Stand-in for the iflytts codec's info reader: reads the first MP3 frame header with JLayer.
package com.iflytts.codec;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AudioInfoReader {

    /** The file's sample rate and channels, or null when it holds no MP3 frame. */
    public AudioInfo read(File file) throws Exception {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Header h = new Bitstream(in).readFrame();
            if (h == null) {
                return null;
            }
            return new AudioInfo(h.frequency(), h.mode() == Header.SINGLE_CHANNEL ? 1 : 2);
        }
    }
}
