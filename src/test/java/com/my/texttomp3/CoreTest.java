/*
 * Checks the app's local building blocks without a server: the VoiceDataHelper work and draft
 * records together with their files, the persisted UserSession, the CacheStore, a refused coin
 * charge and the StringUtils text-splitting rules. StoragePaths.init runs before each test so the
 * cache and mix directory paths are set before files are made in them. The tests share the
 * VoiceDataHelper and UserSession singletons, so each test removes what it inserts or resets the
 * singleton itself.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.coin.CoinCallback;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.CacheStore;
import com.my.util.text.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StoragePaths.init();
    }

    /**
     * Creates an empty file at path and returns the path, so a record can point at real files
     * whose removal deleteRecord must then prove.
     */
    private static String touch(String path) throws Exception {
        new File(path).createNewFile();
        return path;
    }

    @Test
    public void workIsSavedRenamedAndDeleted() throws Exception {
        VoiceDataHelper db = VoiceDataHelper.getInstance(context);
        WorkItem work = new WorkItem();
        work.type = 1;
        work.text = "Hello world.";
        work.textLength = work.text.length();
        work.voiceName = "Salli";
        work.time = "2024.01.02 03:04:05";
        work.duration = 1500;
        work.rawPcmFileName = touch(StoragePaths.getCacheDirectory() + "1raw.pcm");
        work.mixPcmFileName = touch(StoragePaths.getMixDir() + "1mix.pcm");
        work.lrcFileName = touch(StoragePaths.getCacheDirectory() + "1lrc.lrc");
        db.insertRecord(work);

        // Exactly one work is expected back, the one just inserted, with every stored field read
        // back unchanged.
        List<WorkItem> works = db.getWorks();
        assertEquals(1, works.size());
        WorkItem saved = works.get(0);
        assertEquals("Hello world.", saved.text);
        assertEquals("Salli", saved.voiceName);
        assertEquals(work.rawPcmFileName, saved.rawPcmFileName);
        assertEquals(work.mixPcmFileName, saved.mixPcmFileName);
        assertEquals(work.lrcFileName, saved.lrcFileName);
        assertEquals(work.time, saved.time);
        assertEquals(1500, saved.duration, 0);

        saved.title = "Renamed";
        // updateRecord writes the edited title back to the same row, and getWorks reads it again
        // from the database.
        db.updateRecord(saved);
        assertEquals("Renamed", db.getWorks().get(0).title);

        // Deleting the record also deletes its raw PCM, mixed PCM and lyric files from disk.
        db.deleteRecord(saved);
        assertTrue(db.getWorks().isEmpty());
        assertFalse(new File(work.rawPcmFileName).exists());
        assertFalse(new File(work.mixPcmFileName).exists());
        assertFalse(new File(work.lrcFileName).exists());
    }

    @Test
    public void draftKeepsTextVoiceAndMusic() {
        WorkItem draft = new WorkItem();
        // Type 2 records come back through getDrafts; the draft is deleted at the end so later
        // reads of the shared database do not see it.
        draft.type = 2;
        draft.text = "draft text";
        draft.voiceName = "Joanna";
        draft.bgMusicName = "Diamond";
        draft.time = "2024.01.02 03:04:06";
        VoiceDataHelper.getInstance(context).insertRecord(draft);

        WorkItem saved = VoiceDataHelper.getInstance(context).getDrafts().get(0);
        assertEquals("draft text", saved.text);
        assertEquals("Joanna", saved.voiceName);
        assertEquals("Diamond", saved.bgMusicName);
        VoiceDataHelper.getInstance(context).deleteRecord(saved);
    }

    @Test
    public void userSessionIsPersisted() throws Exception {
        // Clearing the private static instance by reflection makes the next getInstance build a
        // new session. The second read must therefore come from what save stored, not from the
        // live object.
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserSession session = UserSession.getInstance(context);
        session.userId = "42";
        session.sessionId = "sid-1";
        session.save();

        instance.set(null, null);
        // The reload passes a null context and still expects the saved user id and session id,
        // with isLoggedIn true.
        UserSession loaded = UserSession.getInstance(null);
        assertEquals("42", loaded.userId);
        assertEquals("sid-1", loaded.sessionId);
        assertTrue(loaded.isLoggedIn());
    }

    @Test
    public void cacheStoreKeepsTtsText() {
        // A value put under tts_text is read back through a second getInstance call.
        CacheStore.getInstance(context).put("tts_text", "kept");
        assertEquals("kept", CacheStore.getInstance(context).getString("tts_text"));
    }

    @Test
    public void chargeAboveBalanceIsRefused() {
        CoinManager.getInstance(context).setCoinCount(5);
        // A two-slot array records which callback ran, because the anonymous class can only write
        // through an effectively final local. The asserts right after deduct show that the
        // callback has run before deduct returns.
        final boolean[] answer = new boolean[2];
        // Charging 10 against a balance of 5 calls only onFailure and leaves the 5 untouched; the
        // balance set through CoinManager is the one CoinBalance reads.
        CoinBalance.getInstance(context).deduct(10, new CoinCallback() {
            @Override
            public void onSuccess() {
                answer[0] = true;
            }

            @Override
            public void onFailure() {
                answer[1] = true;
            }
        }, "subject", null);
        assertFalse(answer[0]);
        assertTrue(answer[1]);
        assertEquals(5, CoinBalance.getInstance(context).getCoins());
    }

    @Test
    public void chunkAndLyricLineRules() {
        // a chunk ends after the last sentence end of its window
        assertEquals(12, StringUtils.parseLeadingNumber("Hello world. How are"));
        // the dot of a pause marker is no sentence end; the chunk stops at the last space
        assertEquals(15, StringUtils.parseLeadingNumber("wait[0.5S]then go"));
        // "Hello world." is 12 characters, so the first chunk ends right after its dot. In
        // "wait[0.5S]then go" the last space is at index 14, which gives 15. "abcdef" has neither
        // break and is taken whole.
        assertEquals(6, StringUtils.parseLeadingNumber("abcdef"));
        // a lyric line ends at the first clause or sentence end, else takes the rest
        assertEquals(3, StringUtils.getTokenLength("你好，世界。"));
        // "你好，" is 3 characters, so the line includes the full-width comma. With no break, all 9
        // characters of "no breaks" are taken, and an empty string gives 0.
        assertEquals(9, StringUtils.getTokenLength("no breaks"));
        assertEquals(0, StringUtils.getTokenLength(""));
    }
}
