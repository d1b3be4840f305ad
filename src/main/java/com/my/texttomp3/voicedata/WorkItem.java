/*
 * Plain data record for one work that is passed between screens as a Serializable. Fields above
 * the "not persisted" marker map to stored columns, and those below are filled at run time. The
 * only behaviour is getWorksPath, which places the exported mp3 in the works directory.
 */
package com.my.texttomp3.voicedata;

import com.my.texttomp3.bl.storage.StoragePaths;

import java.io.Serializable;

/**
 * One work, draft (type 2) or recording (type 3). The persisted fields carry the TTSData column
 * names of VoiceDataHelper; file fields hold full paths.
 */
public class WorkItem implements Serializable {

    /**
     * A fixed id keeps serialized instances readable by Java serialization when compatible fields
     * are added or removed.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    /** 1 text to speech, 2 draft, 3 recording. */
    public int type;
    public String text;
    public int textLength;
    public String title;
    public String desc;
    public String rawPcmFileName;
    public String mixPcmFileName;
    public String lrcFileName;
    public String voiceName;
    public String bgMusicName;
    /** Creation time; the key of every update. */
    public String time;
    /** Milliseconds. */
    public double duration;
    public String ossMp3Url;
    public String ossLrcUrl;
    public String shareUrl;
    public boolean mp3Purchased;
    public boolean lrcPurchased;
    /** File name of the exported mp3 in the works directory. */
    public String mp3worksName;

    // not persisted
    public String defaultTitle;
    public String wavPath;
    public String mp3Path;
    public String lrc;
    public int lrcLength;
    public String lrcUrl;
    public String musicUrl;
    /** Time stamp used as the prefix of this work's file names. */
    public String compactTime;
    public String ttsInfo;
    public String mp3Url;
    public String audioUrl;
    public String audioPath;
    public boolean saved;

    public String getWorksPath() {
        // The name is appended with no separator, so the result is a proper path only when
        // getWorksDirectory ends in one and mp3worksName is already set.
        return StoragePaths.getWorksDirectory() + mp3worksName;
    }
}
