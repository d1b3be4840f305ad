/*
 * Drives the background-music screens under Robolectric against a replacement server that is
 * started and stopped around every test. The tests cover the online track list, downloads through
 * DownloadManager, local MediaStore tracks, clearing the choice, and behaviour after the screen is
 * torn down. Tests build activities, click real views, and call waitFor to spin the main looper
 * until a background condition holds, because downloads finish off the main thread. Results travel
 * between activities the Android way: the editor's started intent opens the picker, and the
 * picker's result code and intent are fed back through receiveResult.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.texttomp3.ui.bgmusic.BgMusicAdapter;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;
import com.my.texttomp3.voicedata.WorkItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BgMusicTest {
    /**
     * A new server per test, so no download state on the server side carries over between tests.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        // Must run before the tests ask for the temp, download or mix directories.
        StoragePaths.init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done answers true (at most 20 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 20000, 50);
    }

    @Test
    public void onlineTrackIsListedDownloadedChosenShownInTheEditorAndMixed() throws Exception {
        // setup drives the activity through create, start and resume, so its views are live and
        // clickable.
        TTSActivity editor = Robolectric.buildActivity(TTSActivity.class).setup().get();
        editor.findViewById(R.id.tts_music).performClick();
        // The music button is expected to start an activity for a result; its intent is reused to
        // build the picker, so the picker sees the same extras and the result can be routed back.
        Intent sent = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class, sent).setup().get();
        ExpandableListView list = onlineList(screen);
        // The online list has two groups; the second child of the first group is the track checked
        // by title.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Quiet Lake", ((TextView) row.findViewById(R.id.music_title)).getText().toString());

        // Clicking the row downloads the track and finishes the screen with result code 1001 once
        // the download is done.
        row.findViewById(R.id.music_item).performClick();
        waitFor(screen::isFinishing);
        assertEquals(1001, shadowOf(screen).getResultCode());
        String url = "http://media.voiceapp.example/music/102.mp3";
        DownloadTask task = DownloadManager.getInstance(screen).findTaskByUrl(url);
        assertEquals(DownloadTask.TaskState.Finished, task.state);
        // The saved file must match a fresh fetch of the same URL byte for byte.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(task.savePath).toPath()));
        }

        // The result is delivered to the editor, then the main looper is idled so posted work runs
        // before the label is read.
        shadowOf(editor).receiveResult(sent, 1001, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Lake", ((TextView) editor.findViewById(R.id.tts_music_name)).getText().toString());

        // The settings screen mixes the chosen track under a second of silent speech.
        WorkItem work = new WorkItem();
        work.type = 1;
        work.text = "Hello";
        work.compactTime = "bgmusic";
        work.rawPcmFileName = StoragePaths.getTempDir() + "bgmusic.pcm";
        // 32000 zero bytes are 16000 zero samples, so any amplitude in the mix can only come from
        // the music.
        Files.write(new File(work.rawPcmFileName).toPath(), new byte[32000]);
        // Makes StatFs queries on external storage report free blocks instead of zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TTsSettingsActivity.launch(editor, work);
        // launch starts the settings screen from the editor; its started intent is used to build
        // that activity with the work item it carries.
        TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.bot_layout).performClick();
        // The test treats the progress layout becoming visible as the sign that mixing has
        // finished.
        waitFor(() -> settings.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
        // The downloaded track must have been decoded to PCM beside the download, under the same
        // path plus ".pcm".
        assertTrue(new File(task.savePath + ".pcm").length() > 0);
        byte[] mix = Files.readAllBytes(new File(StoragePaths.getMixDir() + "bgmusicmix.pcm").toPath());
        int peak = 0;
        // Scans the mix as little-endian 16-bit samples for the largest absolute value; above 500
        // shows the music is actually present.
        for (int i = 0; i < mix.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((mix[i] & 0xff) | mix[i + 1] << 8)));
        }
        assertTrue("music in the mix", peak > 500);
    }

    @Test
    public void localMusicIsListedAndItsImportStopsAtTheEmptiedTarget() throws Exception {
        // Inserts a MediaStore audio row and writes 2048 bytes of content to it, so the local list
        // has exactly one entry with a readable file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Home Song");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "home.mp3");
        values.put(MediaStore.Audio.Media.SIZE, 2048);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new byte[2048]);
        }
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.localbgmusic_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Home Song", ((TextView) row.findViewById(R.id.localmusic_title)).getText().toString());

        // The completed-download count is recorded first, so the check after the failed import
        // compares against it rather than assuming zero.
        int chosen = DownloadManager.getInstance(screen).getCompletedCount();
        row.performClick();
        // Tapping the local row opens a confirmation dialog titled with the display name, not the
        // title.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("home.mp3", ((TextView) dialog.getWindow().findViewById(R.id.titleId)).getText().toString());
        dialog.getWindow().findViewById(R.id.okBtn).performClick();
        // The copy target is an emptied format string, so the copy fails and nothing is chosen.
        assertEquals(screen.getString(R.string.export_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(chosen, DownloadManager.getInstance(screen).getCompletedCount());
    }

    @Test
    public void noMusicClearsTheChoice() throws Exception {
        // A name is preset so that clearing it is observable.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusicName("Morning Light");
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        screen.findViewById(R.id.no_music).performClick();
        assertTrue(screen.isFinishing());
        // Clearing uses the same result code, 1001, as choosing a track; only the stored name, now
        // empty, tells the two apart.
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertEquals("", AppSettings.getInstance(screen).getBackgroundMusicName());
    }

    /** Opens the music screen and waits for the online list. */
    private static ExpandableListView onlineList(SelectMusicActivity screen) throws Exception {
        ExpandableListView list = screen.findViewById(R.id.exp_list);
        // The adapter is set only after the online list has loaded, so its absence means the list
        // is not ready yet.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    @Test
    public void tappingAPausedTrackStartsItWithNoQueueFull() throws Exception {
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        ExpandableListView list = onlineList(screen);
        DownloadManager manager = DownloadManager.getInstance(screen);
        // A paused task for key 201 is added beforehand; the test takes the first child of the
        // second group to be that same track.
        DownloadTask task = new DownloadTask();
        task.key = "201";
        task.url = "http://media.voiceapp.example/music/201.mp3";
        task.savePath = StoragePaths.getDownloadDir() + "Sunny Walk";
        task.label = "Sunny Walk";
        task.state = DownloadTask.TaskState.Paused;
        manager.addTask(task);
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // A dynamic proxy records the name of every listener method called; both branches of the
        // conditional yield null, so every call returns null.
        manager.listener = (DownloadManager.DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownloadManager.DownloadListener.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.music_item).performClick();
        // The recorded call names go into the failure message, so a failing run shows which
        // callbacks fired.
        assertFalse(calls.toString(), calls.contains("onQueueFull"));
        // Resuming must still carry the download through to Finished.
        waitFor(() -> task.state == DownloadTask.TaskState.Finished);
    }

    @Test
    public void aRecycledRowShowsNoProgressOfTheTrackItShowedBefore() throws Exception {
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        ExpandableListView list = onlineList(screen);
        BgMusicAdapter adapter = (BgMusicAdapter) list.getExpandableListAdapter();
        // Passing the first row as the convertView makes the adapter rebind that same view for
        // child 2, as a recycled list row.
        View row = adapter.getChildView(0, 0, false, null, list);
        adapter.getChildView(0, 2, false, row, list);
        TextView action = row.findViewById(R.id.storemusic_rightbtn_title);
        String shown = action.getText().toString();
        DownloadTask task = new DownloadTask();
        task.key = "101";
        task.progress = 512;
        task.totalSize = 1024;
        // Key 101 belongs to the track of the first child, the one this row showed before it was
        // recycled, so this update must leave the row's text unchanged.
        adapter.updateProgress(task);
        assertEquals(shown, action.getText().toString());
    }

    @Test
    public void aDownloadFinishingAfterTheScreenIsLeftCrashesNothing() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced so exceptions thrown on background threads are collected
        // instead of escaping; the finally block restores it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<SelectMusicActivity> screen = Robolectric.buildActivity(SelectMusicActivity.class).setup();
            ExpandableListView list = onlineList(screen.get());
            list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.music_item).performClick();
            DownloadTask task = DownloadManager.getInstance(screen.get()).findTaskByUrl("http://media.voiceapp.example/music/101.mp3");
            // The activity is torn down while the download it started is still running.
            screen.pause().stop().destroy();
            // Stops at the first collected crash rather than waiting for the download to finish.
            waitFor(() -> task.state == DownloadTask.TaskState.Finished || !crashes.isEmpty());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    @Test
    public void aLocalPreviewStopsWhenTheMusicScreenCloses() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Home Song");
        values.put(MediaStore.Audio.Media.SIZE, 2048);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        boolean[] playing = {false};
        // The fake media lasts 20000 ms and prepares with no delay; an event 1000 ms into playback
        // sets the flag, so it is set only if playback runs that long.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        info.scheduleEventAtOffset(1000, (mp, smp) -> playing[0] = true);
        // Every data source gets the same media info, whatever URI the preview uses.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        ActivityController<SelectMusicActivity> screen = Robolectric.buildActivity(SelectMusicActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.localbgmusic_listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.localmusic_img).performClick();
        // Idling lets the preview's preparation and start run before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        // Advances the main looper clock by 2 s, past the 1000 ms event, so a preview still
        // playing would set the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(playing[0]);
    }
}
