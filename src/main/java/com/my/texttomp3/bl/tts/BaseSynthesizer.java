/*
 * Shared engine for chunked speech synthesis. start() resets all state and runs the subclass's
 * startSynthesizer on a worker thread. Each finished chunk goes through changeSpeed, which can
 * retime it with SoundTouch, and is then appended to synthesizer.pcm in the TTS directory, with
 * silence written for any leading pause markers. findSynthesizerLength picks chunk boundaries so
 * markers sit only at chunk starts, and getSynText rewrites punctuation before text is sent out.
 * On the last chunk the synthesizer file is copied to raw.pcm, end() derives the duration and
 * writes lyrics, and savePcmFileAndDeleteSrcFile later moves the raw, mix and lyric files to
 * timestamped names.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;
import android.os.SystemClock;

import com.my.texttomp3.base.soundtouch.SoundTouch;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.lyrics.LyricFileWriter;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.ByteConverter;
import com.my.util.DateUtils;
import com.my.util.FileUtils;
import com.my.util.text.StringUtils;
import com.my.util.audio.AudioEncoder;
import com.my.util.audio.PcmConverter;
import com.my.util.file.FileCopyUtil;
import com.my.texttomp3.bl.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class BaseSynthesizer {
    /**
     * onSynthesizeEnd receives code 0 with an empty message on success, or a nonzero code such as
     * NetWorkError with its text.
     */
    public interface SynthesizerManageListener {
        // 生成成功
        public void onSynthesizeEnd(int errCode, String errMsg);

        // 监听缓冲的范围提示
        public void onSynthesizeRange(int startIndex, int endIndex);

        // 播放到哪里的监听
        public void onSynthesizePlayProgress(int progress);

        //播放中
        public void onSynthesizePlaying();

        // 缓冲中
        public void onSynthesizeBufferProgress(int progress);

        //暂停
        public void onSynthesizePause();

    }

    /**
     * The marker lengths, 6 and 4, are hard-coded as substring offsets in appendSyncFile and
     * findSynthesizerLength, so a changed marker needs those numbers changed too.
     */
    public static final String DFLAG1 = "[0.5S]";
    public static final String DFLAG2 = "[1S]";

    /**
     * Nonzero codes handed to onSynthesizeEnd, where 0 means success.
     */
    public static final int NetWorkError = 10001;
    public static final int VoicePersionChoiceError = 10000;

    public WorkItem mTtsData;
    protected String mText;
    public boolean isWorking;//是否正在工作（语音合成和播放）

    protected SynthesizerManageListener mSynthesizerManageListener;

    /**
     * Upper bound on characters per chunk; being static and non-final, a new value applies to
     * every instance from its next chunk on.
     */
    public static int ONE_COUNT = 100;
    public int mStartIndex; // 缓冲起始点
    public int mEndIndex; // 缓冲结束点
    public int mProgressIndex;//播放到什么地方
    protected int mSynthesizerCount; // 记录切分了第几段
    /**
     * start() resets mTotalBufferProgress to 0, and changeSpeed sets it to 100 once the last chunk
     * has been appended and copied to raw.pcm.
     */
    public int mTotalBufferProgress;
    public int mBufferProgress;
    protected Context mContext;
    /**
     * Set by cancel and cleared by start; the subclass's download callbacks check it to stop the
     * chunk loop.
     */
    public boolean isCanceled;

    /**
     * These are elapsedRealtime milliseconds: startTTSTime is the base and the other three are
     * offsets from it that the subclass fills in.
     */
    protected long startTTSTime = 0;
    protected long endTTSTime = 0;
    protected long firstFrameTime = 0;
    protected long urlTime = 0;
    protected boolean isFirstFrame = true;

    public BaseSynthesizer() {

    }

    public BaseSynthesizer(Context context) {
        this.mContext = context;
    }

    public final void setSynthesizerManageListener(SynthesizerManageListener synthesizerManageListener) {
        mSynthesizerManageListener = synthesizerManageListener;
    }

    /**
     * 各语音合成设置参数
     */
    public abstract void initSpeechParams();

    public abstract void startSynthesizer();

    public abstract void stopSpeaking();

    public abstract void pauseSpeaking();

    public abstract void resumeSpeaking();

    /**
     * Each following chunk runs on a fresh thread rather than inside the thread that delivered the
     * previous chunk's callback.
     */
    public void continueSynthesizer() {
        new Thread() {
            public void run() {
                startSynthesizer();
            }
        }.start();
    }

    /**
     * These paths are joined by plain concatenation, so StoragePaths must return directory strings
     * that end in a separator.
     */
    public String getSynthesizerPcmFilePath(){
        return StoragePaths.getTtsDirectory() + "synthesizer.pcm";
    }

    public String getRawPcmFilePath(){
        return StoragePaths.getCacheDirectory() + "raw.pcm";
    }

    public String getMixPcmFilePath(){
        return StoragePaths.getCacheDirectory() + "mix.pcm";
    }

    public String getLrcFilePath(){
        return StoragePaths.getCacheDirectory() + "lrc.lrc";
    }

    // 清理ttsDirectory文件夹以及raw、mix、lrc文件
    public void clearPcmFile() {
        // Removing the TTS directory also removes synthesizer.pcm and any numbered chunks; this
        // matters because appendSyncFile appends, so leftovers would end up in front of the new
        // run's audio.
        FileCopyUtil.deleteFile(StoragePaths.getTtsDirectory());
        File f1 = new File(StoragePaths.getTtsDirectory());
        if (!f1.exists()) {
            f1.mkdirs();
        }
        FileCopyUtil.deleteFile(getRawPcmFilePath());
        FileCopyUtil.deleteFile(getMixPcmFilePath());
        FileCopyUtil.deleteFile(getLrcFilePath());
    }

    // 获取进度程序，总 = 大项目 * 改项开始 + 小项目 * 该项进度
    public int getTotalProgress(int progress) {
        // Example: with length 250, chunk 100 to 200 and progress 50, the chunk adds 50 * 100/250
        // = 20 and the start adds 100/250 * 100 = 40, giving 60.
        int length = mText.length();
        int totalProgress = (int) ((progress * 1.0 * ((mEndIndex - mStartIndex) * 1.0 / length)) + (mStartIndex * 1.0 / mText.length()) * 100);
        return totalProgress;
    }

    /**
     * 将所有分段pcm文件进行合并
     **/
    public void combineWithPcmFile() {
        String filePath = StoragePaths.getTtsDirectory();
        String synthesizerPcmName = getRawPcmFilePath();
        RandomAccessFile rafResult;
        try {
            rafResult = new RandomAccessFile(synthesizerPcmName, "rw");
            int len;
            byte[] buffer = new byte[5 * 1024];
            // Chunk files 0.pcm through mSynthesizerCount.pcm, inclusive, are copied into raw.pcm
            // and each is deleted after copying; a missing file throws, is printed, and stops the
            // merge there.
            for (int i = 0; i <= mSynthesizerCount; i++) {
                String path = String.format("%s%d.pcm", filePath, i);
                RandomAccessFile raf = new RandomAccessFile(path, "r");
                while ((len = raf.read(buffer)) != -1) {
                    rafResult.write(buffer, 0, len);
                }
                FileCopyUtil.deleteFile(path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // 取消语音合成工作
    public void cancel() {
        // isCanceled is set before stopSpeaking, so a download callback arriving meanwhile already
        // sees it and stops.
        isCanceled = true;
        stopSpeaking();
        isWorking = false;
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizePause();
        }
    }

    public void end() {
        // Needs raw.pcm already written and a listener set; the duration is read from the raw PCM
        // with the 16 and 16000 arguments, and the lyrics are spread over that duration.
        mTtsData.duration = AudioEncoder.getPcmDuration(FileCopyUtil.readFileBytes(getRawPcmFilePath()), 16, 16000);
        LyricFileWriter.writeLyrics(getLrcFilePath(), mText, mTtsData.duration);
        mSynthesizerManageListener.onSynthesizeEnd(0, "");
    }

    // 按语速处理分段pcm文件，并追加到合成文件，最后一段时复制为raw文件
    public void changeSpeed(String fileName, String text, boolean isEnd) {
        com.cokus.wavelibrary.utils.Pcm2Wav pcm2wav = new com.cokus.wavelibrary.utils.Pcm2Wav();

        int voiceSpeed = Integer.parseInt(AppSettings.getInstance(mContext).getVoiceSpeed());

        // A speed of 50 skips conversion because the tempo formula below yields exactly 1.0 for
        // it.
        if (voiceSpeed != 50) {
            try {
                pcm2wav.convertAudioFiles(StoragePaths.getTtsDirectory() + fileName, StoragePaths.getTtsDirectory() + fileName + ".wav");
                // 首先在该目录下生成.wav，然后使用变速，再合并
                SoundTouch mSoundTouch = new SoundTouch();
                // Tempo examples: 50 gives 50/125 + 0.6 = 1.0, 100 gives 1.4 and 0 gives 0.6.
                mSoundTouch.changeTempo(voiceSpeed / 125.0f + 0.6f);
                mSoundTouch.processAudioFile(StoragePaths.getTtsDirectory() + fileName + ".wav", StoragePaths.getTtsDirectory() + fileName + ".speed");
                // The SoundTouch output is appended with isWav true, so its first 54 bytes are
                // skipped as header.
                appendSyncFile(new File(StoragePaths.getTtsDirectory() + fileName + ".speed"), new File(getSynthesizerPcmFilePath()), text, true);
                if (isEnd) {
                    changeFileToRawName();
                    mTotalBufferProgress = 100;
                }
            } catch (Exception ex) {
                // If conversion or appending throws, this chunk is left out of synthesizer.pcm and
                // the exception is only printed.
                ex.printStackTrace();
            }

        } else {
            try {
                // At normal speed the downloaded PCM chunk is appended byte for byte, with no
                // header skipped.
                appendSyncFile(new File(StoragePaths.getTtsDirectory() + fileName), new File(getSynthesizerPcmFilePath()), text, false);
                if (isEnd) {
                    changeFileToRawName();
                    mTotalBufferProgress = 100;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public void appendSyncFile(File f1, File f2, String text, boolean isWav) throws IOException //将f1文件连接到f2文件后面，开头的停顿标记转为静音
    {
        FileOutputStream fout = null;
        // An existing target is opened in append mode, so chunks pile up in call order.
        if (!f2.exists()) {
            f2.createNewFile();
            fout = new FileOutputStream(f2);
        } else {
            fout = new FileOutputStream(f2, true);
        }
        boolean isChecked = true;
        // Each leading marker writes its silence and is cut off; for example, "[1S][0.5S]hi"
        // writes 10 blocks, then 5, and the loop stops at "hi".
        while (isChecked) {
            if (text.startsWith(DFLAG1)) {
                addDelay(fout, 5);
                text = text.substring(6);
                isChecked = true;
            } else if (text.startsWith(DFLAG2)) {
                addDelay(fout, 10);
                text = text.substring(4);
                isChecked = true;
            } else {
                isChecked = false;
            }
        }
        FileInputStream fin = new FileInputStream(f1);

        BufferedInputStream in = new BufferedInputStream(fin);
        BufferedOutputStream out = new BufferedOutputStream(fout);
        int len = -1;
        byte[] b = new byte[5 * 1024];
        if (isWav) {
            // The first 54 bytes of a WAV input are dropped so that only sample data reaches the
            // PCM file.
            in.skip(54);
        }
        while ((len = in.read(b)) != -1) {
            out.write(b, 0, len);
        }
        out.flush();

        in.close();
        out.close();
        fout.close();
        fin.close();
    }

    // 将合成文件复制为raw文件
    public void changeFileToRawName() {
        // Copies rather than renames, so synthesizer.pcm stays in place while raw.pcm receives a
        // copy.
        String synthesizerPcmFilePath = getSynthesizerPcmFilePath();
        String rawFilePath = getRawPcmFilePath();
        File temp = new File(synthesizerPcmFilePath);
        File raw = new File(rawFilePath);
        try {
            FileUtils.copyFile(temp, raw);

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void finishWhenBufferSuccess() {
        // Runs the same finishing steps as end(), but does not call the listener.
        changeFileToRawName();
        mTtsData.duration = AudioEncoder.getPcmDuration(FileCopyUtil.readFileBytes(getRawPcmFilePath()), 16, 16000);
        LyricFileWriter.writeLyrics(getLrcFilePath(), mText, mTtsData.duration);
    }

    public void savePcmFileAndDeleteSrcFile() {
        // Without a WorkItem there are no timestamped names, so nothing is moved.
        if (mTtsData == null) {
            return;
        }
        // Target name is the cache directory, then compactTime, then "raw.pcm".
        String rawName = String.format("%s%sraw.pcm", StoragePaths.getCacheDirectory(), mTtsData.compactTime);
        String rawPcmFilePath = getRawPcmFilePath();
        if (FileCopyUtil.fileExists(rawPcmFilePath)) {
            File srcFile = new File(rawPcmFilePath);
            File desFile = new File(rawName);
            try {
                FileUtils.copyFile(srcFile, desFile);
                mTtsData.rawPcmFileName = rawName;
                // The source is deleted only after the copy succeeds, so a failed copy leaves
                // raw.pcm in place and rawPcmFileName unchanged.
                srcFile.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The mix file is copied only when background music is on, and its source is kept.
        if (AppSettings.getInstance(mContext).isBackgroundMusic()) {
            String mixName = String.format("%s%smix.pcm", StoragePaths.getCacheDirectory(), mTtsData.compactTime);
            String mixPcmFilePath = getMixPcmFilePath();
            if (FileCopyUtil.fileExists(mixPcmFilePath)) {
                File srcFile = new File(mixPcmFilePath);
                File desFile = new File(mixName);
                try {
                    FileUtils.copyFile(srcFile, desFile);
                    mTtsData.mixPcmFileName = mixName;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String lrcName = String.format("%s%slrc.lrc", StoragePaths.getCacheDirectory(), mTtsData.compactTime);
        String lrcFilePath = getLrcFilePath();
        if (FileCopyUtil.fileExists(lrcFilePath)) {
            File srcFile = new File(lrcFilePath);
            File desFile = new File(lrcName);
            try {
                FileUtils.copyFile(srcFile, desFile);
                mTtsData.lrcFileName = lrcName;
                srcFile.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void initTTSData(String text) {
        // compactTime set here later prefixes the file names that savePcmFileAndDeleteSrcFile
        // produces.
        mTtsData = new WorkItem();
        mTtsData.text = text;
        mTtsData.type = 1;
        mTtsData.textLength = text.length();
        mTtsData.voiceName = AppSettings.getInstance(mContext).getVoicePersonName();
        mTtsData.time = DateUtils.getDotDateTime();
        mTtsData.compactTime = DateUtils.getCompactTimestamp();
    }

    public void initText(String text) {
        mText = text;
    }

    // 开始启动语音合成
    public void start(final String text) {
        initTTSData(text);///开始之前要先初始化参数
        clearPcmFile();///清空缓存里的pcm文件
        initText(text);///记录所有的文本
        mStartIndex = 0;///开始的标记
        mEndIndex = 0;///文本解析到哪里的标记
        mProgressIndex = 0;///播放到哪里
        mSynthesizerCount = 0;///记录第几段
        mTotalBufferProgress = 0;
        mBufferProgress = 0;
        isWorking = true;
        isCanceled = false;
        // Text, indices and flags are reset before the worker starts, because startSynthesizer
        // reads mText and mEndIndex right away.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                startSynthesizer();
            }
        });
        t.start();
        startTTSTime = SystemClock.elapsedRealtime();
        isFirstFrame = true;
    }

    /**
     * Returns how many characters the next chunk takes from index. The whole remainder if it fits
     * in oneCount, else a length capped at oneCount; either way it cuts just before the first
     * pause marker after any leading markers, so a chunk holds markers only at its start. For
     * example, a window starting "[1S]hello[0.5S]" gives position 4 and length 9, which is
     * "[1S]hello".
     */
    public int findSynthesizerLength(String text, int index, int oneCount) {
        int length = text.length() - index;
        if (length > oneCount) {
            long count = StringUtils.parseLeadingNumber(text.substring(index, index + oneCount));

            if (count > oneCount) {
                count = oneCount;
            }
            length = (int) count;
            // A pause marker cut by the window's end goes whole to the next chunk.
            int cut = text.lastIndexOf('[', index + length - 1);
            // Example: with index 0, oneCount 100 and "[0.5S]" starting at 97, the marker would
            // end at 103, past 100, so length becomes 97; the cut > index test keeps a marker at
            // the window's very start from producing length 0.
            if (cut > index && (text.startsWith(DFLAG1, cut) && cut + DFLAG1.length() > index + length
                    || text.startsWith(DFLAG2, cut) && cut + DFLAG2.length() > index + length)) {
                length = cut - index;
            }
        }

        String temp = text.substring(index, length + index);

        int position = 0;

        // Leading markers are skipped and counted in position, so the search below finds only
        // markers after them; for example, "[0.5S][1S]ab" gives position 10.
        while (temp.startsWith(DFLAG1) || temp.startsWith(DFLAG2)) {
            if (temp.startsWith(DFLAG1)) {
                temp = temp.substring(6);
                position += 6;
            }

            if (temp.startsWith(DFLAG2)) {
                temp = temp.substring(4);
                position += 4;
            }
        }

        // Both offsets are measured from index, and the nearer marker wins; if none is found,
        // length keeps the window size from above.
        int flag1Index = -1;
        int flag2Index = -1;
        if (temp.contains(DFLAG1)) {
            flag1Index = temp.indexOf(DFLAG1) + position;
        }

        if (temp.contains(DFLAG2)) {
            flag2Index = temp.indexOf(DFLAG2) + position;
        }
        if (-1 != flag1Index && -1 != flag2Index) {
            if (flag1Index < flag2Index) {
                length = flag1Index;
            } else {
                length = flag2Index;
            }
        } else if (-1 != flag1Index) {
            length = flag1Index;
        } else if (-1 != flag2Index) {
            length = flag2Index;
        }

        return length;

    }

    /**
     * replaceAll takes a regex, so metacharacters are wrapped in brackets or escaped. If any step
     * throws, the message is returned with the replacements made up to that point.
     */
    public String getSynText(String message) {
        try {
            message = message.replaceAll("\n", ",");
            message = message.replaceAll("｀", ",");
            message = message.replaceAll("～", ",");
            message = message.replaceAll("！", ",");
            message = message.replaceAll("@", ",");
            message = message.replaceAll("＃", ",");
            message = message.replaceAll("¥", ",");
            message = message.replaceAll("％", ",");
            // The two-character ellipsis turns into a single comma.
            message = message.replaceAll("……", ",");
            message = message.replaceAll("&", ",");
            message = message.replaceAll("＊", ",");
            message = message.replaceAll("（", ",");
            message = message.replaceAll("）", ",");
            message = message.replaceAll("＋", ",");
            message = message.replaceAll("—", ",");
            message = message.replaceAll("[：]", ",");
            message = message.replaceAll("？", ",");
            message = message.replaceAll("／", ",");
            message = message.replaceAll("｜", ",");
            message = message.replaceAll("[《]", ",");
            message = message.replaceAll("[》]", ",");
            message = message.replaceAll("[；]", ",");
            message = message.replaceAll("[。]", ",");
            message = message.replaceAll("~", ",");
            message = message.replaceAll("!", ",");
            message = message.replaceAll("@", ",");
            message = message.replaceAll("#", ",");
            message = message.replaceAll("[$]", ",");
            message = message.replaceAll("%", ",");
            message = message.replaceAll("&", ",");
            message = message.replaceAll("[\\^]", ",");
            message = message.replaceAll("[:]", ",");
            message = message.replaceAll("[?]", ",");
            message = message.replaceAll("[*]", ",");
            message = message.replaceAll("[(]", ",");
            message = message.replaceAll("[)]", ",");
            message = message.replaceAll("[-]", ",");
            message = message.replaceAll("[+]", ",");
            message = message.replaceAll("[|]", ",");
            message = message.replaceAll("[<]", ",");
            message = message.replaceAll("[>]", ",");
            message = message.replaceAll("[;]", ",");
        } catch (Exception ex) {
        }
        return message;

    }

    protected void addDelay(FileOutputStream fout, int count) {
        // Writes count copies of a block built from 1600 zero bytes, so "[0.5S]" (count 5) gets
        // half the silence of "[1S]" (count 10); a null stream makes it open synthesizer.pcm
        // instead.
        byte[] buffer = new byte[1600];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        short[] buffer_short = new short[1600];
        buffer_short = ByteConverter.toShortArray(buffer, 1600, buffer_short);
        for (int i = 0; i < count; i++) {
            byte[] tempBuffer = PcmConverter.toByteArray(buffer_short);
            try {
                if (fout == null) {
                    fout = new FileOutputStream(getSynthesizerPcmFilePath());
                }
                fout.write(tempBuffer);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
