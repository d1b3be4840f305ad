/*
 * Robolectric tests of the saved-works screens and their players. Works are saved through
 * VoiceDataHelper with PCM and lyric files in the temp directory. The list, More, delete-list,
 * detail and player activities are then driven by clicks, and results are read back from the
 * database, started intents, toasts and views. Local playback is observed through a
 * ShadowAudioTrack listener that counts the bytes written and sleeps for as long as that audio
 * would play, so timing checks follow real playing time. Remote works instead use
 * ShadowMediaPlayer media info on a cached file. Activities that play are opened through open() so
 * that tearDown can shut them down before the next test.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.my.lrcview.LrcView;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.ui.main.DeleteListActivity;
import com.my.texttomp3.ui.main.MoreActivity;
import com.my.texttomp3.ui.main.SamplesActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.play.PlayActivity;
import com.my.texttomp3.ui.play.WorkDetailActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import replacement.server.ReplacementServer;

/** My Audio: the list, rename, edit, delete, multi-delete, the work player with its modes, and the sample player. */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    private Context ctx;
    /**
     * Controllers of the activities that may be playing; tearDown walks this list to end them.
     */
    private final ArrayList<ActivityController<?>> players = new ArrayList<>();
    /** Bytes the players wrote to the AudioTrack, and the last sample value written. */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * The sample value identifies the source being played: save writes 100 into raw PCM and 1000
     * into mix PCM, and the sample test uses 1000.
     */
    private final AtomicInteger lastSample = new AtomicInteger();
    /** Makes the AudioTrack take as long as real playback (16 kHz mono 16-bit: 32 bytes a ms). */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        // Bytes are counted before the sleep, so a waiting test can see them while the write is
        // still "playing".
        played.addAndGet(data.length);
        // Reads the first 16-bit little-endian sample only; pcm() fills a file with one value, so
        // this identifies the whole file.
        lastSample.set((short) ((data[0] & 0xff) | (data[1] << 8)));
        try {
            // At 32 bytes a ms, a 3200-byte write blocks the playing thread for 100 ms, so pausing
            // and seeking are tested against real time.
            Thread.sleep(data.length / 32);
        } catch (InterruptedException ignored) {
        }
    };

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Field instance = VoiceDataHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static instance by reflection, so the next getInstance(ctx) builds a helper
        // for this test's application instead of returning the one kept from an earlier test.
        instance.set(null, null);
        // This must run before file() or save(), which build paths from getTempDir.
        StoragePaths.init();
        // The listener is registered statically, so it is removed in tearDown to stop it counting
        // writes in later tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> player : players) {
            // Follows the lifecycle order, so each player's own pause and stop handling runs
            // before it is destroyed.
            player.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Returns the full path written. A name that starts with "../" lands one level above the temp
     * directory, as the sample test needs.
     */
    private static String file(String name, byte[] data) throws Exception {
        String path = StoragePaths.getTempDir() + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }

    private static byte[] pcm(int ms, int value) {
        // Each ms of 16 kHz 16-bit mono is 16 samples of 2 bytes, which is 32 bytes. For example,
        // pcm(2, 1000) gives 64 bytes of the pair 0xE8, 0x03, since 1000 is 0x03E8 written low
        // byte first.
        byte[] b = new byte[ms * 32];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) value;
            b[i + 1] = (byte) (value >> 8);
        }
        return b;
    }

    /** Saves a work of ms milliseconds as the synthesizer does: raw PCM (samples 100), mix (samples 1000) if asked, lyrics. */
    private WorkItem save(String title, String time, int ms, boolean mix) throws Exception {
        WorkItem w = new WorkItem();
        w.type = 1;
        w.title = title;
        w.text = title + " is read aloud";
        w.textLength = w.text.length();
        w.voiceName = "Salli";
        // The list orders works by this timestamp text, newest first, so tests pick the time to
        // choose each work's row.
        w.time = time;
        // The list shows the duration as m:ss; for example, 65000 ms is 65 s, shown as 1:05.
        w.duration = ms;
        w.rawPcmFileName = file(title + "raw.pcm", pcm(ms, 100));
        w.mixPcmFileName = mix ? file(title + "mix.pcm", pcm(ms, 1000)) : null;
        w.lrcFileName = file(title + ".lrc", "[00:00.00]First line\n[00:00.40]Second line\n".getBytes());
        VoiceDataHelper.getInstance(ctx).insertRecord(w);
        return w;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 1000 rounds of 20 ms, about 20 s of sleeping. It sleeps before idling so
        // that playback threads can write, then runs what they posted to the main looper.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Calls done one last time, so the test fails here with an assertion if the condition
        // never came true.
        assertTrue(done.call());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean showsPlay(android.app.Activity a) {
        // True when the play button shows the play icon, which is how the tests tell that playback
        // is not running.
        return shadowOf(((ImageView) a.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId() == R.drawable.btn_play_black;
    }

    private static View row(android.app.Activity a, int position) {
        ListView list = a.findViewById(R.id.work_list);
        // Asks the adapter for a new row at that position, so clicks reach the listeners the
        // adapter attaches, without depending on the ListView having laid out rows.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the work at pos in My Audio and opens the player it starts. */
    private WorkDetailActivity detail(int pos) {
        // The list itself is not kept in players; only the detail activity it starts is, since
        // that is what plays.
        WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
        row(list, pos).findViewById(R.id.work_info).performClick();
        return open(WorkDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, so the activity is already playing or preparing
        // when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        players.add(controller);
        return controller.get();
    }

    @Test
    public void myAudioShowsTheEmptyLayoutThenWorksNewestFirstAndOpensOne() throws Exception {
        ActivityController<WorkListActivity> controller = Robolectric.buildActivity(WorkListActivity.class).setup();
        WorkListActivity list = controller.get();
        // With no works saved yet, the empty layout is shown in place of the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.work_list).getVisibility());

        save("Older", "2024.01.01 08:00:00", 65000, false);
        save("Newer", "2024.01.02 09:00:00", 900, true);
        // The works were saved after the list was built, so only the pause and resume makes it
        // reread them.
        controller.pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.work_list).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(2, ((ListView) list.findViewById(R.id.work_list)).getAdapter().getCount());
        // Newer was saved second but has the later time, so it is row 0.
        assertEquals("Newer", ((TextView) row(list, 0).findViewById(R.id.work_name)).getText().toString());
        // Older's row shows its time, two spaces, then 65000 ms as 1:05.
        assertEquals("2024.01.01 08:00:00  1:05", ((TextView) row(list, 1).findViewById(R.id.tts_info)).getText().toString());

        row(list, 1).findViewById(R.id.work_info).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped position travels as "pos", and the whole list travels as "data", so the
        // player can step to the other works.
        assertEquals(1, intent.getIntExtra("pos", -1));
        assertEquals("Older", ((ArrayList<WorkItem>) intent.getSerializableExtra("data")).get(1).title);
    }

    @Test
    public void moreRenamesTheWork() throws Exception {
        save("Draft name", "2024.01.01 08:00:00", 500, false);
        WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
        row(list, 0).findViewById(R.id.more).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), intent.getComponent().getClassName());
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();

        more.findViewById(R.id.rename).performClick();
        // The rename button opens a dialog; the newest dialog is the one whose fields are filled
        // in here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.getWindow().findViewById(R.id.titleId)).setText("Final name");
        ((TextView) dialog.getWindow().findViewById(R.id.descId)).setText("For the radio");
        dialog.getWindow().findViewById(R.id.okBtn).performClick();
        // Confirming the rename finishes More, and the database row holds both the new title and
        // the description.
        assertTrue(more.isFinishing());
        WorkItem saved = VoiceDataHelper.getInstance(ctx).getWorks().get(0);
        assertEquals("Final name", saved.title);
        assertEquals("For the radio", saved.desc);
    }

    @Test
    public void moreEditOpensTheEditorWithTheText() throws Exception {
        AppSettings.getInstance(ctx).setClipboardEnable(false);
        WorkItem work = save("Greeting", "2024.01.01 08:00:00", 500, false);
        WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
        MoreActivity.launch(list, VoiceDataHelper.getInstance(ctx).getWorks().get(0));
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        more.findViewById(R.id.edit).performClick();
        assertEquals(TTSActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        // The text reaches the editor through the CacheStore key "tts_text", not through an intent
        // extra.
        assertEquals(work.text, CacheStore.getInstance(ctx).getString("tts_text"));
    }

    @Test
    public void deleteRemovesTheWorkAndItsFiles() throws Exception {
        WorkItem gone = save("Gone", "2024.01.01 08:00:00", 500, true);
        save("Kept", "2024.01.02 08:00:00", 500, false);
        WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
        // Row 1 is Gone, because its older time sorts it last.
        row(list, 1).findViewById(R.id.delete).performClick();
        ArrayList<WorkItem> works = VoiceDataHelper.getInstance(ctx).getWorks();
        assertEquals(1, works.size());
        assertEquals("Kept", works.get(0).title);
        assertFalse(new File(gone.rawPcmFileName).exists());
        // Deleting removes the raw and mix PCM files along with the database record.
        assertFalse(new File(gone.mixPcmFileName).exists());
        assertEquals(1, ((ListView) list.findViewById(R.id.work_list)).getAdapter().getCount());
    }

    @Test
    public void editListDeletesTheCheckedWorksAfterYesAndNoDeletesNone() throws Exception {
        save("First", "2024.01.01 08:00:00", 500, false);
        save("Second", "2024.01.02 08:00:00", 500, false);
        WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
        list.findViewById(R.id.next).performClick();
        // The edit button starts the delete list for a result, which the list later receives.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(DeleteListActivity.class.getName(), intent.getComponent().getClassName());

        // The same intent starts two delete lists, one answered No and one answered Yes, so both
        // see the same two works.
        DeleteListActivity no = Robolectric.buildActivity(DeleteListActivity.class, intent).setup().get();
        // Row 0 is Second, the newer work.
        row(no, 0).findViewById(R.id.checkbox).performClick();
        no.findViewById(R.id.next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(no.isFinishing());
        // Answering No finishes the screen and leaves both works stored.
        assertEquals(2, VoiceDataHelper.getInstance(ctx).getWorks().size());

        DeleteListActivity yes = Robolectric.buildActivity(DeleteListActivity.class, intent).setup().get();
        row(yes, 0).findViewById(R.id.checkbox).performClick();
        yes.findViewById(R.id.next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Yes, the screen reports 1003 and only First remains, so the checked row was the
        // one deleted.
        assertEquals(1003, shadowOf(yes).getResultCode());
        assertEquals("First", VoiceDataHelper.getInstance(ctx).getWorks().get(0).title);
        // Handing the result back to the list makes it reload, dropping to one row.
        shadowOf(list).receiveResult(intent, 1003, null);
        assertEquals(1, ((ListView) list.findViewById(R.id.work_list)).getAdapter().getCount());
    }

    @Test
    public void detailPlaysTheMixWithLyricsPausesSeeksAndEdits() throws Exception {
        // Play type 1 stops at the end of a work, as the once-mode test shows, so nothing else
        // starts during this test.
        AppSettings.getInstance(ctx).setPlayType(1);
        AppSettings.getInstance(ctx).setClipboardEnable(false);
        save("Morning", "2024.01.01 08:00:00", 1000, true);
        WorkDetailActivity a = detail(0);
        assertEquals("Morning", text(a, R.id.head_tv));
        assertEquals("Salli", text(a, R.id.anchor_name));
        LrcView lrc = a.findViewById(R.id.lrcview);
        waitFor(() -> lastSample.get() == 1000 && lrc.getCurrentLine() == 0 && !showsPlay(a));

        a.findViewById(R.id.play_btn).performClick();
        assertTrue(showsPlay(a));
        // The 500 ms lets a write already in progress finish its sleep; then 300 ms with no new
        // bytes shows that output stopped.
        Thread.sleep(500);
        int paused = played.get();
        Thread.sleep(300);
        assertEquals(paused, played.get());
        a.findViewById(R.id.play_btn).performClick();
        waitFor(() -> lrc.getCurrentLine() == 1 && showsPlay(a));
        // 32000 bytes is one second of audio, so the one-second work must total less than twice
        // its length across the pause and resume.
        assertTrue(played.get() < 32000 * 2);

        SeekBar bar = a.findViewById(R.id.dur_bar);
        bar.setProgress(700);
        int before = played.get();
        // setProgress does not call the touch callbacks, so the release of the thumb is delivered
        // by calling onStopTrackingTouch directly.
        a.onStopTrackingTouch(bar);
        waitFor(() -> played.get() > before && showsPlay(a));
        // Less than half a second of audio (16000 bytes) follows the seek, whereas playing the
        // whole one-second work would be 32000 bytes. So playback carried on from later in the
        // work rather than from the start.
        assertTrue(played.get() - before < 32000 / 2);

        a.findViewById(R.id.work_edit).performClick();
        assertEquals(TTSActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Morning is read aloud", CacheStore.getInstance(ctx).getString("tts_text"));
    }

    @Test
    public void theEndOfAWorkMovesToTheNextInOrderMode() throws Exception {
        // In mode 2, reaching the end moves to the next work. First, the newer work at position 0,
        // has a mix (1000); Second has raw PCM only (100).
        AppSettings.getInstance(ctx).setPlayType(2);
        save("Second", "2024.01.01 08:00:00", 400, false);
        save("First", "2024.01.02 08:00:00", 400, true);
        WorkDetailActivity a = detail(0);
        waitFor(() -> lastSample.get() == 1000);
        // After First's mix plays, the title becomes Second and its raw samples (100) are written.
        waitFor(() -> "Second".equals(text(a, R.id.head_tv)) && lastSample.get() == 100);
    }

    @Test
    public void theEndOfAWorkStopsInOnceMode() throws Exception {
        AppSettings.getInstance(ctx).setPlayType(1);
        save("Second", "2024.01.01 08:00:00", 400, false);
        save("First", "2024.01.02 08:00:00", 400, true);
        WorkDetailActivity a = detail(0);
        waitFor(() -> played.get() > 0 && showsPlay(a));
        // The sleep and the looper run give a next work time to start if the once mode failed to
        // stop.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 400 ms × 32 = 12800 bytes: First played once, and nothing from Second.
        assertEquals(400 * 32, played.get());
        assertEquals("First", text(a, R.id.head_tv));
    }

    @Test
    public void playModesCycleAreKeptAndNextPreviousFollowThem() throws Exception {
        AppSettings.getInstance(ctx).setPlayType(1);
        // Five-second works make sure no work ends while the buttons are being pressed.
        save("Second", "2024.01.01 08:00:00", 5000, false);
        save("First", "2024.01.02 08:00:00", 5000, false);
        WorkDetailActivity a = detail(0);
        a.findViewById(R.id.play_order).performClick();
        // One press moves from type 1 to 2, saves it and shows the order-play toast.
        assertEquals(2, AppSettings.getInstance(ctx).getPlayType());
        assertEquals(ctx.getString(R.string.order_play), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.play_next).performClick();
        assertEquals("Second", text(a, R.id.head_tv));
        a.findViewById(R.id.play_pre).performClick();
        assertEquals("First", text(a, R.id.head_tv));
        // Further presses go to random and then single play, which is stored as 0.
        a.findViewById(R.id.play_order).performClick();
        assertEquals(ctx.getString(R.string.random_play), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.play_order).performClick();
        assertEquals(ctx.getString(R.string.single_play), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.play_next).performClick();
        // In single mode, next stays on the current work.
        assertEquals("First", text(a, R.id.head_tv));
        assertEquals(0, AppSettings.getInstance(ctx).getPlayType());
    }

    @Test
    public void downloadSavesARemoteWork() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        try {
            WorkItem remote = new WorkItem();
            remote.title = "Welcome";
            remote.audioUrl = "http://cdn.sample-host.example/audio/samples/1.mp3";
            // The media info gives the remote URL a 3000 ms duration with no prepare delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.audioUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
            ArrayList<WorkItem> works = new ArrayList<>();
            works.add(remote);
            WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
            WorkDetailActivity.start(works, 0, list);
            WorkDetailActivity a = open(WorkDetailActivity.class, shadowOf(list).getNextStartedActivity());
            a.findViewById(R.id.download).performClick();
            // The download is saved in the works directory under the title plus ".mp3".
            String path = StoragePaths.getWorksDirectory() + "Welcome.mp3";
            // The download only signals completion through the toast that names the saved path, so
            // the test waits for that exact text.
            waitFor(() -> ctx.getString(R.string.download_saved, path).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(new File(path).length() > 1000);
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running into later tests.
            server.stop();
        }
    }

    @Test
    public void samplesOpenThePlayerWhichPlaysTheSampleWithItsLyrics() throws Exception {
        AppSettings.getInstance(ctx).setPlayType(1);
        WorkItem sample = new WorkItem();
        // With id 7, the lyric file is written as "7lrc.lrc" one level above the temp directory,
        // where the sample player is expected to find it.
        sample.id = 7;
        sample.title = "Sample";
        // The sample's audio URL is a local PCM path of 800 ms at value 1000.
        sample.audioUrl = file("sample.pcm", pcm(800, 1000));
        file("../7lrc.lrc", "[00:00.00]Hello\n[00:00.50]World\n".getBytes());
        ArrayList<WorkItem> samples = new ArrayList<>();
        samples.add(sample);
        SamplesActivity list = Robolectric.buildActivity(SamplesActivity.class,
                new Intent(ctx, SamplesActivity.class).putExtra("key_data_list", samples)).setup().get();
        ListView listView = list.findViewById(R.id.work_list);
        // The row is built by the adapter, so the click goes through the ListView's item-click
        // listener.
        listView.performItemClick(row(list, 0), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());

        PlayActivity play = open(PlayActivity.class, intent);
        assertEquals("Sample", text(play, R.id.title));
        LrcView lrc = play.findViewById(R.id.lrcview);
        waitFor(() -> lrc.getCurrentLine() == 0 && lastSample.get() == 1000);
        // The second lyric starts at 500 ms, and the play icon returns once the 800 ms sample
        // ends.
        waitFor(() -> lrc.getCurrentLine() == 1 && showsPlay(play));
        // 800 × 32 = 25600 bytes: the sample played once, in full.
        assertEquals(800 * 32, played.get());
    }

    // Remote works played by MediaPlayer, the delete list's checks.

    /** A remote work as the players keep it: audio (or mp3 only) URL, cached file, prepared after prepareMs. */
    private static WorkItem remote(String title, boolean mp3Only, int prepareMs) throws Exception {
        WorkItem w = new WorkItem();
        w.title = title;
        String url = "http://cdn.sample-host.example/audio/" + title + ".mp3";
        // mp3Only fills mp3Url instead of audioUrl, so each player is tested with the field it
        // reads.
        if (mp3Only) w.mp3Url = url; else w.audioUrl = url;
        // The player is expected to read from the cached file, so media info is registered on that
        // path, with a 3000 ms duration and a prepareMs delay.
        String cached = StoragePaths.getAudioPath(url);
        new File(cached).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[100]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, prepareMs));
        return w;
    }

    private <T extends android.app.Activity> T play(Class<T> screen, WorkItem... items) {
        ArrayList<WorkItem> works = new ArrayList<>(java.util.Arrays.asList(items));
        // Passes the same "data" and "pos" extras the list sends, starting at the first work.
        return open(screen, new Intent(ctx, screen).putExtra("data", works).putExtra("pos", 0));
    }

    /** Next, then previous, pressed while the work is still preparing; each press plays the work it names. */
    private void nextAndPreviousWhilePreparing(android.app.Activity a, int titleId) {
        a.findViewById(R.id.play_next).performClick();
        // The title follows each press at once, even while the first work's 1000 ms prepare is
        // still pending.
        assertEquals("Two", text(a, titleId));
        a.findViewById(R.id.play_pre).performClick();
        assertEquals("One", text(a, titleId));
        // 1500 ms is longer than One's 1000 ms prepare, so One must be playing by the end, not
        // left stopped by the earlier presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(showsPlay(a));
    }

    @Test
    public void detailNextAndPreviousWhileAWorkPreparesPlayTheOtherWork() throws Exception {
        // Order mode is used so that next moves from One to Two.
        AppSettings.getInstance(ctx).setPlayType(2);
        WorkDetailActivity a = play(WorkDetailActivity.class, remote("One", false, 1000), remote("Two", false, 1000));
        nextAndPreviousWhilePreparing(a, R.id.head_tv);
    }

    @Test
    public void playerNextAndPreviousWhileATrackPreparesPlayTheOtherTrack() throws Exception {
        AppSettings.getInstance(ctx).setPlayType(2);
        PlayActivity a = play(PlayActivity.class, remote("One", true, 1000), remote("Two", true, 1000));
        nextAndPreviousWhilePreparing(a, R.id.title);
    }

    /** The audio cannot be opened at first; once it can, a press of play plays it. */
    private void playsOnceTheAudioOpens(Class<? extends android.app.Activity> screen, boolean mp3Only) throws Exception {
        WorkItem w = remote("Later", mp3Only, 0);
        String url = mp3Only ? w.mp3Url : w.audioUrl;
        // With no cached file, the player has to open the URL itself, which fails with the
        // exception registered below.
        new File(StoragePaths.getAudioPath(url)).delete();
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        android.app.Activity a = play(screen, w);
        // Recreating the cache and media info makes the audio openable, so the next press of play
        // must start it rather than stay failed.
        remote("Later", mp3Only, 0);
        a.findViewById(R.id.play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsPlay(a));
    }

    @Test
    public void detailPlaysAWorkWhoseAudioFailedToOpenBefore() throws Exception {
        playsOnceTheAudioOpens(WorkDetailActivity.class, false);
    }

    @Test
    public void playerPlaysATrackWhoseAudioFailedToOpenBefore() throws Exception {
        playsOnceTheAudioOpens(PlayActivity.class, true);
    }

    @Test
    public void deleteListRowsReusedForAnotherWorkShowItsOwnCheck() throws Exception {
        save("First", "2024.01.01 08:00:00", 500, false);
        save("Second", "2024.01.02 08:00:00", 500, false);
        // Built without an intent, the delete list loads the stored works itself.
        DeleteListActivity a = Robolectric.buildActivity(DeleteListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.work_list);
        View view = list.getAdapter().getView(0, null, list);
        android.widget.CheckBox box = view.findViewById(R.id.checkbox);
        box.performClick();
        // Reusing the checked row's view for position 1 must show position 1's own unchecked
        // state, not keep the previous check.
        list.getAdapter().getView(1, view, list);
        assertFalse(box.isChecked());
        list.getAdapter().getView(0, view, list);
        // Binding position 0 again restores its check, so each check belongs to the work, not to
        // the view.
        assertTrue(box.isChecked());
        a.findViewById(R.id.next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", VoiceDataHelper.getInstance(ctx).getWorks().get(0).title);
        // Only the checked row 0, Second, is deleted, leaving First.
        assertEquals(1, VoiceDataHelper.getInstance(ctx).getWorks().size());
    }
}
