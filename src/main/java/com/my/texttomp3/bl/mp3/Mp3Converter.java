package com.my.texttomp3.bl.mp3;

import com.iflytts.codec.Mp3Encoder;
import com.my.util.ByteConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Converter {
    public interface ConvertListener {
        void onSuccess();

        void onError();
    }

    private EncodeTask encodeTask;

    public void convert(String pcmPath, String mp3Path, final ConvertListener listener) {
        if (encodeTask != null) {
            // the old task stops without success and ends before the new one takes the encoder
            encodeTask.cancel();
            encodeTask.interrupt();
            try {
                encodeTask.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            encodeTask = null;
        }
        encodeTask = new EncodeTask();
        encodeTask.startEncoding(pcmPath, mp3Path, listener);
    }

    public void cancel() {
        encodeTask.cancel();
    }

    private static class EncodeTask extends Thread {
        private ConvertListener listener;
        private String inPutFileName;
        private String outPutFileName;

        private volatile boolean cancelled;

        public void startEncoding(String inPutFileName, String outPutFileName,
                                  ConvertListener listener) {
            this.inPutFileName = inPutFileName;
            this.outPutFileName = outPutFileName;
            this.listener = listener;
            cancelled = false;
            start();
        }

        public void cancel() {
            cancelled = true;
        }

        private void notifyError() {
            if (null != listener) {
                listener.onError();
            }
        }

        private void notifySuccess() {
            if (null != listener) {
                listener.onSuccess();
            }
        }

        @Override
        public void run() {

            final int DEFAULT_SAMPLING_RATE = 16000;
            final int DEFAULT_CHANNEL = 1;
            final int DEF_OUT_BUFFER_SIZE = 4096;
            int result = Mp3Encoder.initEncoder(DEFAULT_CHANNEL, DEFAULT_SAMPLING_RATE,
                    DEF_OUT_BUFFER_SIZE, 2);

            if (cancelled) {
                notifyError();
                return;
            }

            if (result != 0) {
                notifyError();
                return;
            }

            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {

                int readSize = 0;
                inputStream = new FileInputStream(inPutFileName);
                int inputSize = inputStream.available();
                if (inputSize <= 0) {
                    notifyError();
                    return;
                }
                Mp3IoUtil.prepareOutput(outPutFileName);
                outputStream = new FileOutputStream(outPutFileName);
                int numRead = Mp3Encoder.getPCMBufferSize();
                int numWrite = Mp3Encoder.getMP3BufferSize();
                if (numRead < 0 || numWrite < 0 || cancelled) {
                    if (!cancelled) {
                        notifyError();
                    }
                    return;
                }

                byte[] inputPcmBytesBuffer = new byte[numRead * 2];
                short[] inputPcmShortsBuffer = new short[numRead];
                byte[] outputMp3Buffer = new byte[numWrite];

                while (readSize < inputSize) {
                    if (cancelled) {
                        break;
                    }
                    if (Thread.interrupted()) {
                        break;
                    }

                    int realRead = Mp3IoUtil.readPcm(inputStream, inputPcmBytesBuffer);
                    readSize += realRead;
                    if (realRead < inputPcmBytesBuffer.length) {
                        inputPcmShortsBuffer = new short[realRead / 2];
                    }
                    short[] pcm = ByteConverter.toShortArray(inputPcmBytesBuffer, realRead,
                            inputPcmShortsBuffer);
                    if (cancelled) {
                        break;
                    }

                    result = Mp3Encoder.encodeBuffer(pcm, pcm, realRead / 2,
                            outputMp3Buffer);
                    if (result < 0) {
                        break;
                    }
                    if (cancelled) {
                        break;
                    }

                    Mp3IoUtil.writeMp3(outputStream, outputMp3Buffer, result);
                    if (cancelled) {
                        break;
                    }
                }

                // flush only when the last encode step did not fail
                if (result >= 0) {
                    result = Mp3Encoder.encodeFlush(outputMp3Buffer);
                }
                // a cancelled run or a failed encode step is no MP3
                if (cancelled || result < 0) {
                    notifyError();
                    return;
                }
                Mp3IoUtil.writeMp3(outputStream, outputMp3Buffer, result);

                notifySuccess();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyError();
            } catch (IOException e) {
                e.printStackTrace();
                notifyError();
            } finally {
                // every path out of the try closes both streams and frees the encoder here
                Mp3IoUtil.closeQuietly(inputStream);
                Mp3IoUtil.closeQuietly(outputStream);
                Mp3Encoder.unInit();
            }
        }
    }
}
