/*
 * Builds every path the app stores files under, inside texttomp3/ on external storage. Each getter
 * works out the path again on every call, and several getters are aliases for the same directory,
 * so callers that use different names still share one place. init creates all the directories, and
 * it is harmless to run again because mkdirs ignores directories that already exist. Apart from
 * init, nothing here touches the disk.
 */
package com.my.texttomp3.bl.storage;

import android.os.Environment;

import com.my.util.Md5Utils;

import java.io.File;

/**
 * Every place the app keeps files, under <external storage>/texttomp3/. Each directory is
 * absolute and ends with '/'. Names that callers use for one place return that one place.
 */
public class StoragePaths {

    private static String root() {
        // Recomputed on each call, so a change in the external storage directory shows up in every
        // later path.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/texttomp3/";
    }

    /** Creates every directory below (HomeActivity creates some of them again). */
    public static void init() {
        String[] dirs = {getAudioDir(), getEffectDir(), getTempDir(), getCacheDir(), getRecordDir(),
                getBackgroundMusicDir(), getDownloadDir(), getBannerDir(), getDataDir(), getExportDir(),
                getMixDir(), getWorksDirectory()};
        for (String dir : dirs) {
            // The result of mkdirs is ignored, so a directory that can't be created only shows up
            // later, when a file is written there.
            new File(dir).mkdirs();
        }
    }

    public static String getBaseDir() {
        return root();
    }

    /** Audio files of saved text-to-speech works. */
    public static String getAudioDir() {
        return root() + "audio/";
    }

    /**
     * Same directory as getAudioDir.
     */
    public static String getCacheDirectory() {
        return getAudioDir();
    }

    /** Built-in music (diamond.wav). */
    public static String getEffectDir() {
        return root() + "effect/";
    }

    /**
     * Same directory as getEffectDir.
     */
    public static String getMusicDir() {
        return getEffectDir();
    }

    /** Recordings and their mixes. */
    public static String getTempDir() {
        return root() + "temp/";
    }

    /** Synthesizer chunks and synthesizer.pcm; emptied before each synthesis. */
    public static String getCacheDir() {
        return root() + "cache/";
    }

    /**
     * getTtsDirectory and getTtsCacheDir both return the cache directory.
     */
    public static String getTtsDirectory() {
        return getCacheDir();
    }

    public static String getTtsCacheDir() {
        return getCacheDir();
    }

    /** The recorder's working files; emptied by RecordActivity. */
    public static String getRecordDir() {
        return root() + "record/";
    }

    /**
     * Same directory as getRecordDir.
     */
    public static String getWorkDir() {
        return getRecordDir();
    }

    public static String getBackgroundMusicDir() {
        return root() + "bgmusic/";
    }

    public static String getDownloadDir() {
        return root() + "download/";
    }

    public static String getBannerDir() {
        return root() + "banner/";
    }

    public static String getDataDir() {
        return root() + "data/";
    }

    /**
     * Same directory as getDataDir.
     */
    public static String getDirectory() {
        return getDataDir();
    }

    public static String getSampleFilePath() {
        return getDataDir() + "samples.xml";
    }

    public static String getDataFilePath() {
        return getDataDir() + "anchors.data";
    }

    public static String getExportDir() {
        return root() + "export/";
    }

    /** Mixes of text-to-speech works with music. */
    public static String getMixDir() {
        return root() + "mix/";
    }

    /** Exported mp3 files (sdcard/texttomp3/works/). */
    public static String getWorksDirectory() {
        return root() + "works/";
    }

    /** Local cache file of a played audio URL. */
    public static String getLocalPath(String url) {
        // The name is the MD5 of the URL with no extension, so the same URL always maps to the
        // same cached file.
        return getDownloadDir() + Md5Utils.md5(url);
    }

    /**
     * Same file as getLocalPath.
     */
    public static String getAudioPath(String url) {
        return getLocalPath(url);
    }
}
