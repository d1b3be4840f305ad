/*
 * Checks that a download can be paused part-way and then resumed to a complete file. The listener
 * pauses the task on its first positive progress report, and the test waits for onTaskPaused. It
 * then checks that the saved file is shorter than the whole resource, restarts the task, and waits
 * for the Finished state. At that point the file must match a fresh fetch of the same URL byte for
 * byte. StoragePaths.init must run in setUp before getDownloadDir is used, and the server started
 * for each test is stopped in tearDown.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import replacement.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    private ReplacementServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        StoragePaths.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done answers true (at most 30 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 30000, 0);
    }

    @Test
    public void downloadPausesAndResumes() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(activity);
        final DownloadTask task = new DownloadTask();
        task.key = "101";
        task.url = "http://media.voiceapp.example/music/101.mp3";
        task.savePath = StoragePaths.getDownloadDir() + "Morning Light";
        task.label = "Morning Light";
        // A one-element array lets the anonymous listener set a flag that the test's lambdas can
        // read, since captured locals must be effectively final.
        final boolean[] paused = new boolean[1];
        manager.listener = new DownloadManager.DownloadListener() {
            public void onProgress(DownloadTask t, float progress) {
                // pauseTask can be called on every progress report that arrives before
                // onTaskPaused sets the flag; after that, further progress is ignored.
                if (progress > 0 && !paused[0]) manager.pauseTask(t);
            }
            public void onTaskDetails(DownloadTask t, int size, String url, String type) {}
            public void onTaskFinished(DownloadTask t) {}
            public void onQueueFull() {}
            public void onTaskFailed(DownloadTask t) {}
            public void onTaskPaused(DownloadTask t) {
                paused[0] = true;
            }
        };
        manager.downloadNow(task);
        waitFor(() -> paused[0]);
        assertEquals(DownloadTask.TaskState.Paused, task.state);
        // A partial file shorter than the full resource shows that the pause happened
        // mid-transfer, not after the download had finished.
        assertTrue(new File(task.savePath).length() < Waits.fetch(task.url).length);

        Thread.sleep(200); // the paused download's thread ends
        manager.startTask(task);
        waitFor(() -> task.state == DownloadTask.TaskState.Finished);
        // Comparing every byte with a second fetch shows that the resumed transfer left a
        // complete, correct file. Whether it appended to the partial file or restarted is not
        // checked.
        assertArrayEquals(Waits.fetch(task.url), Files.readAllBytes(new File(task.savePath).toPath()));
        assertTrue(manager.getCompletedTasks().contains(task));
        // A finished task must move from the queued list to the completed list, not sit in both.
        assertFalse(manager.getQueuedTasks().contains(task));
    }
}
