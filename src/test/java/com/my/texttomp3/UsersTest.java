package com.my.texttomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.coin.CoinCallback;
import com.my.texttomp3.bl.export.ExportBase.ExportType;
import com.my.texttomp3.bl.export.ExportHandler;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.WorkItem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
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
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A work whose mix is seconds of a 16 kHz mono tone. */
    private static WorkItem work(String title, int seconds) throws Exception {
        WorkItem work = new WorkItem();
        work.title = title;
        work.text = "A text long enough to be charged for.";
        work.textLength = work.text.length();
        work.time = title;
        work.mixPcmFileName = StoragePaths.getMixDir() + title + ".pcm";
        byte[] pcm = new byte[seconds * 32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(work.mixPcmFileName)) {
            out.write(pcm);
        }
        return work;
    }

    private static double mp3Seconds(File file) throws Exception {
        Bitstream stream = new Bitstream(new FileInputStream(file));
        Decoder decoder = new Decoder();
        long samples = 0;
        Header header;
        while ((header = stream.readFrame()) != null) {
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
            samples += buffer.getBufferLength() / buffer.getChannelCount();
            stream.closeFrame();
        }
        return samples / (double) decoder.getOutputFrequency();
    }

    @Test
    public void downloadPausesAndResumes() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance(activity);
        final DownloadTask task = new DownloadTask();
        task.key = "101";
        task.url = "http://media.voiceapp.example/music/101.mp3";
        task.savePath = StoragePaths.getDownloadDir() + "Morning Light";
        task.label = "Morning Light";
        final boolean[] paused = new boolean[1];
        manager.listener = new DownloadManager.DownloadListener() {
            public void onProgress(DownloadTask t, float progress) {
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
        assertTrue(new File(task.savePath).length() < fetch(task.url).length);

        Thread.sleep(200); // the paused download's thread ends
        manager.startTask(task);
        waitFor(() -> task.state == DownloadTask.TaskState.Finished);
        assertArrayEquals(fetch(task.url), Files.readAllBytes(new File(task.savePath).toPath()));
        assertTrue(manager.getCompletedTasks().contains(task));
        assertFalse(manager.getQueuedTasks().contains(task));
    }

    @Test
    public void exportToPhoneChargesOnceAndWritesTheMp3() throws Exception {
        CoinManager.getInstance(activity).setCoinCount(100);
        WorkItem work = work("phone", 2);
        ExportHandler handler = ExportHandler.getInstance(activity);
        handler.bindWork(work);
        handler.exportWithCoins(ExportType.ExportCardType, new CoinCallback() {});
        File mp3 = new File(StoragePaths.getWorksDirectory() + "phone.mp3");
        waitFor(mp3::exists);
        assertEquals(2.0, mp3Seconds(mp3), 0.2);
        assertEquals(100 - handler.anchorVipPrice, CoinBalance.getInstance(activity).getCoins());
        assertTrue(work.mp3Purchased);

        handler.exportWithCoins(ExportType.ExportCardType, new CoinCallback() {});
        assertEquals(100 - handler.anchorVipPrice, CoinBalance.getInstance(activity).getCoins());
    }

    @Test
    public void exportToUStorageUploadsTheMp3() throws Exception {
        CoinManager.getInstance(activity).setCoinCount(100);
        final WorkItem work = work("ustorage", 1);
        ExportHandler handler = ExportHandler.getInstance(activity);
        handler.bindWork(work);
        handler.exportWithCoins(ExportType.ExportToUStorage, new CoinCallback() {});
        waitFor(() -> work.ossMp3Url != null);
        assertArrayEquals(Files.readAllBytes(new File(work.getWorksPath()).toPath()), fetch(work.ossMp3Url));
    }

    @Test
    public void shortBalanceRefusesTheExport() throws Exception {
        CoinManager.getInstance(activity).setCoinCount(1);
        WorkItem work = work("poor", 1);
        ExportHandler handler = ExportHandler.getInstance(activity);
        handler.bindWork(work);
        handler.exportWithCoins(ExportType.ExportCardType, new CoinCallback() {});
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(StoragePaths.getWorksDirectory() + "poor.mp3").exists());
        assertEquals(1, CoinBalance.getInstance(activity).getCoins());
        assertFalse(work.mp3Purchased);
    }
}
