// Stand-in for the iflytts codec's decoder: MP3 to raw 16-bit little-endian interleaved PCM at the
// source rate and channels, with no header, through JLayer.
package com.iflytts.codec;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioDecoder {
    private InputStream in;
    private OutputStream out;
    private volatile boolean stopped;

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /** Decodes the whole input; 0 when done, -1 on a decoding error or stop. */
    public int decode() throws IOException {
        Bitstream bitstream = new Bitstream(new BufferedInputStream(in));
        Decoder decoder = new Decoder();
        OutputStream bout = new BufferedOutputStream(out);
        try {
            Header h;
            while (!stopped && (h = bitstream.readFrame()) != null) {
                SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                short[] s = sb.getBuffer();
                byte[] b = new byte[sb.getBufferLength() * 2];
                for (int i = 0; i < sb.getBufferLength(); i++) {
                    b[2 * i] = (byte) s[i];
                    b[2 * i + 1] = (byte) (s[i] >> 8);
                }
                bout.write(b);
                bitstream.closeFrame();
            }
            bout.flush();
            return stopped ? -1 : 0;
        } catch (JavaLayerException e) {
            return -1;
        }
    }

    public void stop() {
        stopped = true;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
    }
}
