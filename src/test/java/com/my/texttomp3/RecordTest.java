/*
 * Drives the voice-recording screen end to end under Robolectric, with a shadow microphone that
 * feeds a generated tone. The private record() helper sets up the screen, starts recording, waits
 * until audio has actually been read, stops, and waits for the waveform view to appear. Each test
 * then presses one of the follow-up buttons and checks what the screen produced: a saved work with
 * loud PCM, an Intent to the settings screen carrying an MP3, the voice name chosen, or the
 * playback-position refresh ending. The shadow's audio source is static state, so it is cleared
 * after every test.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.tts.RecordActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.file.FileCopyUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Recording one's own voice: record, stop, then save it as a work or pass it on to the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @After
    public void clearSource() {
        // The source provider set in record() lives in ShadowAudioRecord's static state, so
        // without this a later test's AudioRecord would still read the tone.
        ShadowAudioRecord.clearSource();
    }

    /** Records from a microphone that gives a 440 Hz tone in real time, stops, and returns the screen. */
    private RecordActivity record() throws Exception {
        StoragePaths.init();
        // Three completed reads prove the recorder thread really pulled audio before the second
        // click stops it, so the recording cannot be empty.
        final CountDownLatch reads = new CountDownLatch(3);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index across all reads, so the sine stays continuous from one buffer
            // to the next.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // A 440 Hz sine at a 16000 Hz sample rate with amplitude 8000, which stays
                    // well inside the short range of ±32767.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
                }
                try {
                    // Sleeping size/16 ms paces reads at 16000 samples per second, so a
                    // 1600-sample read takes 100 ms, as a live microphone would.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 samples and skips the countdown.
                    return 0;
                }
                reads.countDown();
                return size;
            }
        });
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        View recordButton = activity.findViewById(R.id.record_btn);
        recordButton.performClick();
        assertTrue(reads.await(10, TimeUnit.SECONDS));
        recordButton.performClick();
        View waveform = activity.findViewById(R.id.waveview);
        // The waveform is shown from work posted to the main looper after stopping, so the looper
        // is idled between short sleeps, up to 200 × 20 ms = 4 s.
        for (int i = 0; i < 200 && waveform.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, waveform.getVisibility());
        return activity;
    }

    @Test
    public void nextSavesARecordingThatMyAudioLists() throws Exception {
        RecordActivity activity = record();
        activity.findViewById(R.id.next).performClick();

        assertEquals(WorkListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        WorkItem work = VoiceDataHelper.getInstance(activity).getWorks().get(0);
        assertEquals(3, work.type);
        // The PCM bytes are read back to check the tone itself was stored, not only that a work
        // entry exists.
        byte[] pcm = FileCopyUtil.readFileBytes(work.rawPcmFileName);
        // More than 16000 bytes, that is more than 8000 16-bit samples or half a second at 16000
        // Hz.
        assertTrue(pcm.length > 16000);
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Rebuilds each little-endian 16-bit sample: the low byte is masked to 0..255, and the
            // high byte keeps its sign through the shift.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // The tone peaks at 8000, so a peak above 7000 shows the samples were stored close to
        // unaltered.
        assertTrue(peak > 7000);
    }

    @Test
    public void yesOpensTheSettingsWithTheRecordingAsMp3() throws Exception {
        RecordActivity activity = record();
        activity.findViewById(R.id.yes).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TTsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        WorkItem work = (WorkItem) intent.getSerializableExtra("key_tts_data");
        assertNotNull(work.mp3Path);
        assertTrue(new File(work.mp3Path).length() > 0);
        // Building the settings screen from the very Intent that was sent checks it accepts that
        // extra and does not finish at once.
        TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void yesKeepsTheDefaultVoiceWhenNoLastVoiceIsSet() throws Exception {
        RecordActivity activity = record();
        // Set after record() but before the click, so the values are in place when the yes button
        // reads them.
        UserSession.getInstance(activity).lastVoicePerson = "";
        UserSession.getInstance(activity).defaultVoicePerson = "voice_b";
        activity.findViewById(R.id.yes).performClick();
        WorkItem work = (WorkItem) shadowOf(activity).getNextStartedActivity().getSerializableExtra("key_tts_data");
        assertEquals("voice_b", work.voiceName);
    }

    @Test
    public void noRefreshesThePlaybackPositionOnceAndNoMore() throws Exception {
        RecordActivity activity = record();
        activity.findViewById(R.id.no).performClick();
        // Idling one second lets any refresh task run and repost itself if it would. An empty
        // scheduler then reports zero for the next task time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
