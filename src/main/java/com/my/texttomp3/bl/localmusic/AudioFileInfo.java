/*
 * Holds the path, title, display name and size in bytes of one device audio file, as MediaStore
 * reports them.
 */
package com.my.texttomp3.bl.localmusic;

/**
 * An audio file on the device.
 */
public class AudioFileInfo {
    public String path;
    public String title;
    public String name;
    public long size;
}
