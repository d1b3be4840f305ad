// Stand-in for the wave library's (com.cokus.wavelibrary) PCM-to-WAV converter: prepends a
// 44-byte header for 16000 Hz mono 16-bit PCM.
package com.cokus.wavelibrary.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pcm2Wav {

    public void convertAudioFiles(String src, String dst) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int len = in.available();
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + len).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes()).putInt(len);
            out.write(h.array());
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
