/*
 * Keeps records of imported local music that is still to be paid for, in a private
 * SharedPreferences file named "localmusic" with one entry per task key. A single instance, built
 * on the application context, is shared by every caller.
 */
package com.my.texttomp3.bl.music;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.texttomp3.download.DownloadTask;

/**
 * Records of imported local music still to be paid for, keyed by the task key.
 */
public class LocalMusicDao {
    private static LocalMusicDao instance;
    private SharedPreferences prefs;

    private LocalMusicDao(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("localmusic", Context.MODE_PRIVATE);
    }

    public static synchronized LocalMusicDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMusicDao(context);
        }
        return instance;
    }

    public void deleteMusic(DownloadTask task) {
        // apply writes the removal in the background; a key that isn't present leaves the file
        // unchanged.
        prefs.edit().remove(task.key).apply();
    }
}
