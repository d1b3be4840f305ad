/*
 * Queries MediaStore's external audio table for the path, title, display name and size of every
 * track, sorted by title, and copies each row into an AudioFileInfo. A missing storage permission
 * ends in an empty or partial list rather than an exception.
 */
package com.my.texttomp3.bl.localmusic;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's audio files through MediaStore.
 */
public class LocalMusicRepository {
    public static List<AudioFileInfo> getAudioFiles(Context context) {
        List<AudioFileInfo> items = new ArrayList<AudioFileInfo>();
        // The cursor is read by position, so the order of these columns must match the getString
        // and getLong indexes below.
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Audio.Media.TITLE);
            // A null cursor from the resolver ends the loop at once and leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                AudioFileInfo item = new AudioFileInfo();
                item.path = cursor.getString(0);
                item.title = cursor.getString(1);
                item.name = cursor.getString(2);
                item.size = cursor.getLong(3);
                items.add(item);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in every case, including after a SecurityException.
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }
}
