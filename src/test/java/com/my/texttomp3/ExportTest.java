/*
 * Exercises the export and share screens for a stored work from end to end. setUp starts a new
 * ReplacementServer, writes a two-second PCM tone and a one-line LRC file, and stores a work that
 * points at them. Tests enter through MoreActivity, built with the work as its key_tts_data extra,
 * and follow the started intents into ExportActivity, ExportUStorageActivity or the share sheet.
 * Results are checked on disk, on the coin balance, on the re-read database record, and on the
 * server's share records and uploaded files, with waitFor polling the main looper while background
 * encoding and uploads finish.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.exportshare.ExportLrcActivity;
import com.my.texttomp3.ui.exportshare.ExportUStorageActivity;
import com.my.texttomp3.ui.main.MoreActivity;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;

import com.google.gson.JsonObject;
import com.google.zxing.activity.CaptureActivity;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import replacement.server.ReplacementServer;

/** Export and share of a work through its "more" sheet and the export sheet, on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * A new server per test, started in setUp and stopped in tearDown, so the share count checked
     * below counts only this test's share.
     */
    private ReplacementServer server;
    private WorkItem work;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        StoragePaths.init();
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        session.userId = "export-user";
        session.sessionId = "export-sid";
        work = new WorkItem();
        work.type = 1;
        // nanoTime makes the title unique, so each test's MP3 and LRC files and its database entry
        // never collide with earlier ones. time gets the same value, and stored() uses it as the
        // lookup key.
        work.title = "Tone" + System.nanoTime();
        work.text = "A text long enough to be charged for.";
        work.textLength = work.text.length();
        work.time = work.title;
        work.duration = 2;
        work.mixPcmFileName = StoragePaths.getMixDir() + work.title + ".pcm";
        // Holds 32000 16-bit mono samples stored low byte first: a 440 Hz sine of amplitude 8000
        // at 16000 samples per second. That gives 32000 / 16000 = 2 s, which matches duration and
        // the length the exported MP3 is checked for.
        byte[] pcm = new byte[2 * 32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        Files.write(new File(work.mixPcmFileName).toPath(), pcm);
        work.lrcFileName = StoragePaths.getMixDir() + work.title + ".lrc";
        Files.write(new File(work.lrcFileName).toPath(), "[00:00.00]A text".getBytes(StandardCharsets.UTF_8));
        VoiceDataHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord(work);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done answers true (at most 30 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 30000, 0);
    }

    private WorkItem stored() {
        // Finds the work by its unique time, so the flags and URLs that exports write back are
        // read from the database and not from the in-memory copy.
        for (WorkItem w : VoiceDataHelper.getInstance(RuntimeEnvironment.getApplication()).getWorks()) {
            if (work.time.equals(w.time)) return w;
        }
        throw new AssertionError("work not stored");
    }

    private static String latestMessage() {
        // Reads the message view of the app's confirm dialog, the latest dialog shown, where the
        // export paths and the share result appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message)).getText().toString();
    }

    private MoreActivity more() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("key_tts_data", work);
        return Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
    }

    /** "Export" on the more sheet opens the export sheet with the work. */
    private ExportActivity exportSheet() {
        MoreActivity more = more();
        // Clicking export must both start ExportActivity and finish the more sheet. The export
        // sheet is then built from that same intent, so it carries the work.
        more.findViewById(R.id.export).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(more.isFinishing());
        return Robolectric.buildActivity(ExportActivity.class, next).setup().get();
    }

    private static double mp3Seconds(File file) throws Exception {
        // Decodes every MP3 frame with JLayer and counts samples per channel (buffer length
        // divided by channel count), then divides by the output rate; 32000 samples at 16000 Hz
        // give 2.0 s.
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
    public void exportToPhoneChargesOnceAndShowsWhereTheMp3Is() throws Exception {
        // 100 coins is enough to pay. The charged amount is 100 minus the balance afterwards, and
        // the price label must contain that number.
        CoinManager.getInstance(RuntimeEnvironment.getApplication()).setCoinCount(100);
        ExportActivity export = exportSheet();
        String price = ((TextView) export.findViewById(R.id.price)).getText().toString();
        export.findViewById(R.id.export_phone).performClick();
        final File mp3 = new File(StoragePaths.getWorksDirectory() + work.title + ".mp3");
        // The export counts as done once the MP3 exists and the confirm dialog with its path is
        // showing.
        waitFor(() -> mp3.exists() && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2.0, mp3Seconds(mp3), 0.2);
        assertEquals("sdcard/texttomp3/works/" + work.title + ".mp3", latestMessage());
        int coins = CoinBalance.getInstance(export).getCoins();
        assertTrue(price, coins < 100 && price.contains(String.valueOf(100 - coins)));

        // Re-reading the record picks up the purchase saved by the first export, so the second
        // sheet shows export_payed and exporting again charges nothing.
        work = stored(); // as the work list reads it again
        ExportActivity again = exportSheet();
        assertEquals(again.getString(R.string.export_payed), ((TextView) again.findViewById(R.id.price)).getText().toString());
        again.findViewById(R.id.export_phone).performClick();
        // Idling the looper runs whatever the second click posted before the balance is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(coins, CoinBalance.getInstance(export).getCoins());
    }

    @Test
    public void shortBalanceRefusesTheExportAndWritesNoFile() throws Exception {
        // A single coin cannot pay for the export.
        CoinManager.getInstance(RuntimeEnvironment.getApplication()).setCoinCount(1);
        exportSheet().findViewById(R.id.export_phone).performClick();
        // The sleep gives background work time to start before the looper is drained. After that,
        // no MP3 exists, the coin is kept and the record is not marked purchased.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(StoragePaths.getWorksDirectory() + work.title + ".mp3").exists());
        assertEquals(1, CoinBalance.getInstance(RuntimeEnvironment.getApplication()).getCoins());
        assertFalse(stored().mp3Purchased);
    }

    @Test
    public void otherAppIsOfferedTheMp3() throws Exception {
        CoinManager.getInstance(RuntimeEnvironment.getApplication()).setCoinCount(100);
        final ExportActivity export = exportSheet();
        export.findViewById(R.id.export_other).performClick();
        final Intent[] chooser = new Intent[1];
        // The export runs in the background, so the chooser intent is polled for. It wraps an
        // ACTION_SEND whose stream URI is the path of the exported MP3.
        waitFor(() -> (chooser[0] = shadowOf(export).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(StoragePaths.getWorksDirectory() + work.title + ".mp3",
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void uStorageUploadsTheMp3AndClosesOnTheServersAnswer() throws Exception {
        CoinManager.getInstance(RuntimeEnvironment.getApplication()).setCoinCount(100);
        final ExportActivity export = exportSheet();
        export.findViewById(R.id.export_u_storage).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(export).getNextStartedActivity()) != null);
        assertEquals(ExportUStorageActivity.class.getName(), next[0].getComponent().getClassName());
        // The upload stores its URL on the record, and fetching that URL must return the same
        // bytes as the local MP3.
        String url = stored().ossMp3Url;
        assertArrayEquals(Files.readAllBytes(new File(StoragePaths.getWorksDirectory() + work.title + ".mp3").toPath()), Waits.fetch(url));

        // Camera permission is granted up front so the scan button goes straight to
        // CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ExportUStorageActivity uStorage = Robolectric.buildActivity(ExportUStorageActivity.class, next[0]).setup().get();
        uStorage.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(uStorage).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A page the server does not know (404): the error shows and the screen stays.
        shadowOf(uStorage).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://pc.app.example/receive?pc=7"));
        waitFor(() -> uStorage.getString(R.string.export_us_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(uStorage.isFinishing());
        // Without the query the server accepts the page, and the screen finishes on that answer.
        shadowOf(uStorage).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://pc.app.example/receive"));
        waitFor(uStorage::isFinishing);
    }

    @Test
    public void shareRegistersTheWorkAndShowsTheSheet() throws Exception {
        MoreActivity more = more();
        more.findViewById(R.id.share).performClick();
        // The sheet counts as shown once its list view exists. By then the work has been uploaded
        // and registered as one share on the server.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sheet.isShowing());
        assertEquals(7, shadowOf(sheet).getItems().length);
        assertEquals(1, server.api.shares.size());
        JsonObject share = server.api.shares.values().iterator().next();
        WorkItem saved = stored();
        // The share record points at the uploaded MP3 and LRC, and the share page served at
        // shareUrl embeds the MP3 URL.
        assertEquals(saved.ossMp3Url, share.get("audiourl").getAsString());
        assertArrayEquals(Files.readAllBytes(new File(work.lrcFileName).toPath()), Waits.fetch(share.get("lrcurl").getAsString()));
        assertTrue(new String(Waits.fetch(saved.shareUrl), StandardCharsets.UTF_8).contains(saved.ossMp3Url));

        // The chosen platform takes the content and answers shared: the result shows, its button closes the screen.
        shadowOf(sheet).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(more.getString(R.string.share_success), latestMessage());
        assertFalse(more.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_ok).performClick();
        assertTrue(more.isFinishing());
    }

    @Test
    public void lyricsAreSavedBesideTheWorksAndSharedAsALink() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportLrcActivity.class).putExtra("key_tts_data", work);
        ExportLrcActivity lrc = Robolectric.buildActivity(ExportLrcActivity.class, intent).setup().get();
        // Saving the lyrics copies the LRC byte for byte into the works directory and shows that
        // path in the confirm dialog.
        lrc.findViewById(R.id.sendcard_btn).performClick();
        assertArrayEquals(Files.readAllBytes(new File(work.lrcFileName).toPath()),
                Files.readAllBytes(new File(StoragePaths.getWorksDirectory() + work.title + ".lrc").toPath()));
        assertEquals("sdcard/texttomp3/works/" + work.title + ".lrc", latestMessage());

        // Sharing as a link uploads the LRC to ossLrcUrl and opens a sheet with four items.
        lrc.findViewById(R.id.sendlink_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertArrayEquals(Files.readAllBytes(new File(work.lrcFileName).toPath()), Waits.fetch(stored().ossLrcUrl));
    }
}
