/*
 * Drives the text-to-speech screens under Robolectric against a fresh local server for each test:
 * the editor and its full-screen twin, the voice list and voice detail, the speed scale, preview
 * playback, drafts, and the settings screen that mixes speech with music and saves a charged work.
 * Each test opens the screen a click starts by reading the next started intent and building that
 * activity with it. Results travel back only when the test hands them over with receiveResult.
 * Audio written through AudioTrack is counted and slowed to real time, and MediaPlayer sources are
 * registered before a player opens them. setUp resets voice, speed and music so every test starts
 * alike.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.bgmusic.SelectMusicActivity;
import com.my.texttomp3.ui.main.AnchorDetailActivity;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.tts.LanguageChooseActivity;
import com.my.texttomp3.ui.tts.SpeedActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;
import com.my.texttomp3.ui.tts.TextInputActivity;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.CacheStore;
import com.my.util.LocaleFlags;
import com.my.util.file.FileCopyUtil;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import replacement.server.ReplacementServer;

/** The text-to-speech editor, voices, speed, preview, settings, save and drafts, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    /**
     * The saved work's text is compared with this string after synthesis and save.
     */
    private static final String TEXT = "Hello there. This is the text that the editor speaks.";
    private ReplacementServer server;
    private Application app;
    /** Bytes the app has played through AudioTrack; each write takes its real time at 16 kHz mono. */
    private final AtomicLong played = new AtomicLong();
    /**
     * Registered in setUp and removed in tearDown. Sleeping data.length / 32 ms means 32 bytes per
     * millisecond, so 32000 bytes take 1000 ms and a stop can be seen in the middle of a stream.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played.addAndGet(data.length);
        SystemClock.sleep(data.length / 32);
    };

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test, stopped in tearDown.
        server = ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        // Storage paths are set up before the settings and files that use them. The mounted state
        // and the registered stats, 100000 blocks total, free and available, let storage checks on
        // the external directory pass.
        StoragePaths.init();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Same starting settings for every test: no clipboard, the default voice at speed 50, and
        // background music on with the Diamond track, whose wav the preview tests serve from the
        // music directory.
        AppSettings settings = AppSettings.getInstance(app);
        settings.setClipboardEnable(false);
        settings.setVoicePersonName("Salli");
        settings.setVoiceSpeed(50);
        settings.setBackgroundMusic(true);
        settings.setBackgroundMusicName("Diamond");
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        SynthesizerManage.instance(app).cancel(); // as a closed editor leaves it
        // Removed so this instance's counter stops receiving writes once the test is over.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.stop();
    }

    /** Runs the main looper, its clock moving with real time, until done answers true (at most 60 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 60000, 50);
    }

    /** The server answers url with audio, which the media player then plays. */
    private static void served(String url, boolean[] started) throws Exception {
        // An http source must download as more than 1000 bytes, and anything else is a local path
        // whose file must be longer than 44 bytes, so a test fails early when the audio is
        // missing.
        if (url.startsWith("http:")) {
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(url, in.readAllBytes().length > 1000);
            }
        } else {
            assertTrue(url, new File(url).length() > 44);
        }
        // Registers a 20000 ms clip with no preparation delay under the same data source the app
        // will open. At 100 ms into playback it sets started[0], which tests poll to know playback
        // really began.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        info.scheduleEventAtOffset(100, (mp, smp) -> started[0] = true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Consumes the next started intent, so a second call sees the one after it. The class
        // check fails the test when the click opened another screen, and setup runs the activity
        // through create, start and resume with that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // Reports which drawable resource the image was created from, so tests compare button
        // states by resource id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Home "text_sync" opens the editor. */
    private static ActivityController<TTSActivity> editor() {
        HomeActivity home = home();
        home.findViewById(R.id.text_sync).performClick();
        return next(home, TTSActivity.class);
    }

    private static ActivityController<TTSActivity> editor(String text) {
        ActivityController<TTSActivity> editor = editor();
        ((EditText) editor.get().findViewById(R.id.content)).setText(text);
        return editor;
    }

    /** The voice's row of a voice list, as the list shows it. */
    private static View voiceRow(ExpandableListView list, String name, int[] flat) {
        // The indexes found here are used directly as the list's group and child, so the manager's
        // order of languages and anchors must match the adapter's.
        VoicePersonManage voices = VoicePersonManage.instance(list.getContext());
        for (int g = 0; g < voices.getLanguageAll().size(); g++) {
            for (int c = 0; c < voices.getLanguageAll().get(g).getAnchors().size(); c++) {
                if (name.equals(voices.getLanguageAll().get(g).getAnchors().get(c).mName)) {
                    // Expands the group first so the child has a flat position, and flat[0]
                    // carries that position back for performItemClick.
                    list.expandGroup(g);
                    flat[0] = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // A fresh child view built with no convertView, not the one on screen. Clicks
                    // on it reach the listeners the adapter sets while building it.
                    return list.getExpandableListAdapter().getChildView(g, c, false, null, list);
                }
            }
        }
        // No language has an anchor of that name.
        throw new AssertionError(name);
    }

    private static void setField(Class<?> type, String name, Object owner, Object value) throws Exception {
        // Reflection on a field declared by the given class; a null owner sets a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The remote config and the anchor prices as the app loads them from the server. */
    private void loadConfigAndPrices() throws Exception {
        // Clearing the static instance makes the next getInstance build a new config, which loads
        // from this test's server. The wait lasts until the charge flag is on and the default
        // voice has a price.
        setField(RemoteConfig.class, "instance", null, null);
        waitFor(() -> RemoteConfig.getInstance(app).isChargeWhenSave()
                && VoicePersonManage.instance(app).getAnchorPriceByName("Salli", 10) != null);
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling afterwards runs whatever the click posted to the main looper, such as the next
        // dialog.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorKeepsTheTextInsertsPausesAndTakesTheFullScreenEditorsText() throws Exception {
        ActivityController<TTSActivity> editor = editor("Hello world");
        EditText content = editor.get().findViewById(R.id.content);
        // The cursor sits after "Hello". Inserting [0.5S] (6 characters) and then [1S] (4) moves
        // it to 5 + 6 + 4 = 15, and the reopened editor must restore both that text and that
        // cursor.
        content.setSelection(5);
        editor.get().findViewById(R.id.delay_0_5).performClick();
        editor.get().findViewById(R.id.delay_1).performClick();
        assertEquals("Hello[0.5S][1S] world", content.getText().toString());
        editor.pause().stop().destroy();

        // A new editor built after the old one was destroyed still shows the text and cursor, so
        // both outlive the activity.
        editor = editor();
        content = editor.get().findViewById(R.id.content);
        assertEquals("Hello[0.5S][1S] world", content.getText().toString());
        assertEquals(15, content.getSelectionStart());

        // Tapping the text opens the full-screen editor. The intent is peeked first because next
        // consumes it and receiveResult still needs it.
        content.performClick();
        Intent sent = shadowOf(editor.get()).peekNextStartedActivity();
        TextInputActivity full = next(editor.get(), TextInputActivity.class).get();
        EditText fullContent = full.findViewById(R.id.content);
        assertEquals("Hello[0.5S][1S] world", fullContent.getText().toString());
        assertEquals(15, fullContent.getSelectionStart());
        fullContent.append(" again");
        fullContent.setSelection(fullContent.length());
        full.findViewById(R.id.ok).performClick();
        // Robolectric does not pass results between activities, so the full editor's result code
        // and data are fed to the editor by hand.
        shadowOf(editor.get()).receiveResult(sent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(101, shadowOf(full).getResultCode());
        // The editor takes the appended text and puts its cursor at the end, where the full editor
        // left it.
        assertEquals("Hello[0.5S][1S] world again", content.getText().toString());
        assertEquals(content.length(), content.getSelectionStart());
    }

    @Test
    public void flagOpensTheVoiceListWhereASamplePlaysAndAVoiceIsChosen() throws Exception {
        // Speed 80 is set before the editor opens, yet after a voice is chosen the editor is
        // expected to show 1.0X.
        AppSettings.getInstance(app).setVoiceSpeed(80);
        TTSActivity editor = editor(TEXT).get();
        editor.findViewById(R.id.tts_anchor_icon).performClick();
        Intent sent = shadowOf(editor).peekNextStartedActivity();
        LanguageChooseActivity voices = next(editor, LanguageChooseActivity.class).get();
        ExpandableListView list = voices.findViewById(R.id.language_listview);
        int[] flat = new int[1];
        View row = voiceRow(list, "Brian", flat);
        assertEquals("Brian", ((TextView) row.findViewById(R.id.anchor_name)).getText().toString());

        boolean[] started = {false};
        // The sample's address must be registered before the tap, or the shadow player has no
        // media info for it.
        served("http://cdn.sample-host.example/audio/voicepersion/sample_en_gb_brian.mp3", started);
        row.findViewById(R.id.play_layout).performClick();
        waitFor(() -> started[0]);
        // While the sample plays, the row shows anchor_play.
        assertEquals(R.drawable.anchor_play, image(row.findViewById(R.id.play_btn)));

        // Choosing the row finishes the list with result 1000, which is then handed to the editor
        // by hand.
        list.performItemClick(row, flat[0], 0);
        assertEquals(1000, shadowOf(voices).getResultCode());
        shadowOf(editor).receiveResult(sent, 1000, shadowOf(voices).getResultIntent());
        assertEquals("Brian", text(editor, R.id.anchor_name));
        // The voice icon becomes the circle flag for the chosen voice's en-GB locale.
        assertEquals(LocaleFlags.getCircleFlagResource("en-GB"), image(editor.findViewById(R.id.tts_anchor_icon)));
        assertEquals("1.0X", text(editor, R.id.speed_tv));
        assertEquals("Brian", AppSettings.getInstance(app).getVoicePersonName());
    }

    @Test
    public void anchorTabMakesWithTheSampleTextAndItsRowOpensTheDetailWhoseSelectOpensTheEditor() throws Exception {
        // Waits for the config and prices first, because the detail screen's price rows are
        // checked below.
        loadConfigAndPrices();
        HomeActivity home = home();
        home.findViewById(R.id.tab_anchor).performClick();
        ExpandableListView list = home.findViewById(R.id.language_listview);
        int[] flat = new int[1];
        // The row's make button opens the editor filled with that voice's sample text and set to
        // that voice.
        voiceRow(list, "Joanna", flat).findViewById(R.id.make).performClick();
        TTSActivity editor = next(home, TTSActivity.class).get();
        assertEquals(app.getString(R.string.sample_en_us_joanna), text(editor, R.id.content));
        assertEquals("Joanna", text(editor, R.id.anchor_name));

        // A plain tap on a row opens the voice's detail instead.
        list.performItemClick(voiceRow(list, "Salli", flat), flat[0], 0);
        AnchorDetailActivity detail = next(home, AnchorDetailActivity.class).get();
        // The sample list's adapter appears once the detail's data is in, so its presence marks
        // the screen as loaded.
        waitFor(() -> ((ListView) detail.findViewById(R.id.sample_list)).getAdapter() != null);
        assertEquals(VoicePersonManage.instance(app).getAnchorDetailByName("Salli").getAnchor().getDesc(),
                text(detail, R.id.introduction));
        ListView prices = detail.findViewById(R.id.price);
        // Four price tiers, each row a map whose range entry for the first row reads 0-1000
        // followed by the words label.
        assertEquals(4, prices.getAdapter().getCount());
        assertEquals("0-1000 " + app.getString(R.string.words), ((java.util.Map<?, ?>) prices.getAdapter().getItem(0)).get("range"));
        assertEquals(1, ((ListView) detail.findViewById(R.id.sample_list)).getAdapter().getCount());
        // Select makes the voice current and opens the editor.
        detail.findViewById(R.id.select).performClick();
        assertEquals(TTSActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Salli", AppSettings.getInstance(app).getVoicePersonName());
    }

    @Test
    public void anchorDetailWaitsForTheAnchorsInsteadOfFailing() throws Exception {
        VoicePersonManage voices = VoicePersonManage.instance(app);
        // Clearing the manager's loaded anchors and prices puts the detail screen in the state
        // where its data has not yet arrived.
        setField(VoicePersonManage.class, "mAnchorsDetail", voices, null);
        setField(VoicePersonManage.class, "mPriceMap", voices, null);
        AnchorDetailActivity detail = Robolectric.buildActivity(AnchorDetailActivity.class,
                new Intent(app, AnchorDetailActivity.class).putExtra("voice_id", "Brian")).setup().get();
        // The loading layout shows, and 3 s of looper time pass with the screen still alive and
        // waiting.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        voices.getAnchorPriceByName("Brian", 10); // the app's own reload of the anchors
        // Once the data returns, the introduction fills and the loading layout hides.
        waitFor(() -> text(detail, R.id.introduction).length() > 0);
        assertEquals(View.GONE, detail.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(voices.getAnchorDetailByName("Brian").getAnchor().getDesc(), text(detail, R.id.introduction));
    }

    @Test
    public void speedIsSetOnTheScaleAndTheEditorShowsIt() throws Exception {
        ActivityController<TTSActivity> editor = editor(TEXT);
        editor.get().findViewById(R.id.tts_speed).performClick();
        // The speed screen is started for result with request code 1003, and it also returns 1003
        // as its result code.
        assertEquals(1003, shadowOf(editor.get()).peekNextStartedActivityForResult().requestCode);
        SpeedActivity speed = next(editor.get(), SpeedActivity.class).get();
        View scale = speed.findViewById(R.id.speed);
        // Down, move and up at the same point, three quarters of the scale's width plus 10 px, set
        // the speed to 75.
        float x = scale.getWidth() * 0.75f + 10;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            scale.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
        }
        speed.findViewById(R.id.ok).performClick();
        assertEquals(1003, shadowOf(speed).getResultCode());
        assertEquals("75", AppSettings.getInstance(app).getVoiceSpeed());
        // The editor reads the speed again on resume, where 75 shows as 1.20X.
        editor.pause().resume();
        assertEquals("1.20X", text(editor.get(), R.id.speed_tv));
    }

    @Test
    public void playSpeaksTheTextOverTheMusicAndASecondPressStopsIt() throws Exception {
        TTSActivity editor = editor(TEXT).get();
        boolean[] music = {false};
        // Serving the Diamond wav lets the background music start in the media player, while the
        // speech goes through AudioTrack and is counted in played.
        served(StoragePaths.getMusicDir() + "diamond.wav", music);
        editor.findViewById(R.id.tts_play).performClick();
        waitFor(() -> played.get() > 0);
        assertTrue(music[0]);
        assertEquals(editor.getString(R.string.tts_pause), text(editor, R.id.tts_play_tv));
        assertEquals(R.drawable.tts_pause, image(editor.findViewById(R.id.tts_play_btn)));

        editor.findViewById(R.id.tts_play).performClick();
        assertEquals(editor.getString(R.string.try_play), text(editor, R.id.tts_play_tv));
        // The pause lets any write already under way finish. After that, a further second must add
        // no bytes, which shows that playback stopped and not only the label changed.
        Thread.sleep(300);
        long stopped = played.get();
        Thread.sleep(1000);
        assertEquals(stopped, played.get());
    }

    @Test
    public void nextSynthesizesThenTheSettingsMixPreviewAndSaveAChargedWorkThatMyAudioLists() throws Exception {
        // With charging on and 10 coins, the save later costs 3 and leaves 7.
        loadConfigAndPrices();
        CoinManager.getInstance(app).setCoinCount(10);
        TTSActivity editor = editor(TEXT).get();
        editor.findViewById(R.id.next).performClick();
        // Next shows a synthesizing dialog and, once speech is ready, starts the settings screen
        // with the work under key_tts_data.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent sent = shadowOf(editor).peekNextStartedActivity();
        WorkItem work = (WorkItem) sent.getSerializableExtra("key_tts_data");
        TTsSettingsActivity settings = next(editor, TTsSettingsActivity.class).get();
        long speech = new File(work.rawPcmFileName).length();
        // More than 32000 bytes means more than 1 s of speech.
        assertTrue(speech > 32000);

        // These clicks set the repeat count, the gap, the music lead and the music tail that the
        // mix lengths below check.
        settings.findViewById(R.id.text_loop_time_plus).performClick();
        for (int i = 0; i < 9; i++) {
            settings.findViewById(R.id.text_intvl_time_minus).performClick();
        }
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.text_offset_time_minus).performClick();
            settings.findViewById(R.id.bgm_dur_time_minus).performClick();
        }
        // The mix is written to the mix directory under the work's compact time followed by
        // mix.pcm.
        File mix = new File(StoragePaths.getMixDir() + work.compactTime + "mix.pcm");
        settings.findViewById(R.id.bot_layout).performClick();
        // The play progress layout turns visible once the mix is built and the preview starts.
        waitFor(() -> settings.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
        // 1 s of music, the speech twice 1 s apart, 1 s of music after
        assertEquals(3 * 32000 + 2 * speech, mix.length(), 16000);
        byte[] pcm = FileCopyUtil.readFileBytes(mix.getPath());
        int peak = 0;
        for (int i = 0; i < 32000; i += 2) {
            // Each sample is two bytes, low byte first. Masking the low byte, shifting the high
            // one into place and casting to short gives the signed value, and only the first 32000
            // bytes, the 1 s lead, are scanned.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
        }
        // A peak above 500 shows that the lead holds music, not silence.
        assertTrue("music in the lead", peak > 500);

        settings.findViewById(R.id.bgmusic_sw_btn).performClick(); // music off: lead and tail go
        settings.findViewById(R.id.bot_layout).performClick();
        waitFor(() -> settings.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
        // Without music only the 1 s gap between the two repeats remains.
        assertEquals(32000 + 2 * speech, mix.length(), 16000);

        settings.findViewById(R.id.next_step).performClick();
        // The first dialog asks to confirm the charge, and the second takes the work's title.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) note.getWindow().findViewById(R.id.titleId)).setText("My first work");
        note.getWindow().findViewById(R.id.okBtn).performClick();
        // 10 coins less the charge of 3.
        assertEquals(7, CoinManager.getInstance(app).getCoinCount());
        assertTrue(settings.isFinishing());

        WorkListActivity myAudio = next(settings, WorkListActivity.class).get();
        // The save opens My Audio, whose list shows every stored work, with the new one first at
        // index 0.
        assertEquals(VoiceDataHelper.getInstance(app).getWorks().size(),
                ((ListView) myAudio.findViewById(R.id.work_list)).getAdapter().getCount());
        WorkItem saved = VoiceDataHelper.getInstance(app).getWorks().get(0);
        assertEquals("My first work", saved.title);
        assertEquals(TEXT, saved.text);
        // The saved mix is the music-off version, the last one built.
        assertEquals(2 * speech + 32000, new File(saved.mixPcmFileName).length(), 16000);
        assertTrue(new File(saved.rawPcmFileName).exists());
        assertTrue(new File(saved.lrcFileName).length() > 0);
    }

    @Test
    public void shortBalanceRefusesThePaidSave() throws Exception {
        loadConfigAndPrices();
        // One coin is below the charge, so confirming must leave the balance, the screen and the
        // stored works unchanged.
        CoinManager.getInstance(app).setCoinCount(1);
        WorkItem work = new WorkItem();
        work.type = 1;
        work.text = TEXT;
        work.textLength = TEXT.length();
        work.voiceName = "Salli";
        work.time = "2024.01.01 10:00:00";
        work.compactTime = "20240101100000";
        // A 1 s silent raw file, so the screen has audio to save.
        work.rawPcmFileName = StoragePaths.getCacheDirectory() + "20240101100000raw.pcm";
        try (FileOutputStream out = new FileOutputStream(work.rawPcmFileName)) {
            out.write(new byte[32000]);
        }
        TTsSettingsActivity settings = Robolectric.buildActivity(TTsSettingsActivity.class,
                new Intent(app, TTsSettingsActivity.class).putExtra("key_tts_data", work)).setup().get();
        int works = VoiceDataHelper.getInstance(app).getWorks().size();
        settings.findViewById(R.id.next_step).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Half a second of real time followed by idling lets any charge request and its answer run
        // before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CoinManager.getInstance(app).getCoinCount());
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(works, VoiceDataHelper.getInstance(app).getWorks().size());
    }

    @Test
    public void emptyTextIsRefusedWithItsToast() throws Exception {
        // An empty editor refuses both next and play, each with its own toast, opens no screen,
        // and closes on back without a draft dialog.
        TTSActivity editor = editor("").get();
        editor.findViewById(R.id.next).performClick();
        assertEquals(editor.getString(R.string.input_text_hint), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.tts_play).performClick();
        assertEquals(editor.getString(R.string.toast_input_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        editor.findViewById(R.id.back).performClick();
        assertTrue(editor.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backSavesADraftThatTheDraftListShowsRestoresAndDeletes() throws Exception {
        // Counts the drafts already stored, so the test holds when earlier ones remain.
        int before = VoiceDataHelper.getInstance(app).getDrafts().size();
        for (String text : new String[] {"First draft text.", "Second draft text."}) {
            TTSActivity editor = editor(text).get();
            editor.findViewById(R.id.back).performClick();
            // Confirming the dialog on back saves the text as a draft with the current voice and
            // music.
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(editor.isFinishing());
            // Changing voice and music after the first save means the restored first draft must
            // bring back its own voice and music, not the current settings.
            AppSettings.getInstance(app).setVoicePersonName("Brian");
            AppSettings.getInstance(app).setBackgroundMusicName("");
            Thread.sleep(1100); // drafts are told apart by their time, in seconds
        }
        HomeActivity home = home();
        home.findViewById(R.id.draft).performClick();
        DraftListActivity drafts = next(home, DraftListActivity.class).get();
        ListView list = drafts.findViewById(R.id.work_list);
        assertEquals(before + 2, list.getAdapter().getCount());
        // Row 0 is the newest draft, the second one, and deleting it removes it from both the list
        // and storage.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.delete).performClick();
        assertEquals(before + 1, list.getAdapter().getCount());
        assertEquals(before + 1, VoiceDataHelper.getInstance(app).getDrafts().size());

        // Opening a draft removes it from storage and starts the editor with it, so the count
        // drops back to where it began.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(before, VoiceDataHelper.getInstance(app).getDrafts().size());
        TTSActivity editor = next(drafts, TTSActivity.class).get();
        assertEquals("First draft text.", text(editor, R.id.content));
        assertEquals("Salli", text(editor, R.id.anchor_name));
        assertEquals("Diamond", text(editor, R.id.tts_music_name));
    }

    // The settings screen's save and preview, and the editor's preview and voice list.

    /** A settings screen for a work of 1 s of silence, as the editor or the recorder hands it on. */
    private ActivityController<TTsSettingsActivity> settingsFor(int type, String text, String time) throws Exception {
        // Writes 32000 zero bytes, 1 s of silence, as the raw file and names a lyrics file beside
        // it under the same time.
        WorkItem work = new WorkItem();
        work.type = type;
        work.text = text;
        work.voiceName = "Salli";
        work.time = "2024.01.01 10:00:00";
        work.compactTime = time;
        work.rawPcmFileName = StoragePaths.getCacheDirectory() + time + "raw.pcm";
        work.lrcFileName = StoragePaths.getCacheDirectory() + time + "lrc.lrc";
        try (FileOutputStream out = new FileOutputStream(work.rawPcmFileName)) {
            out.write(new byte[32000]);
        }
        // Returns the controller so a test can pause and destroy the screen itself.
        return Robolectric.buildActivity(TTsSettingsActivity.class,
                new Intent(app, TTsSettingsActivity.class).putExtra("key_tts_data", work)).setup();
    }

    private static void waitForMix() throws Exception {
        // Takes whichever dialog is newest at the call, so it must come straight after the click
        // that shows the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void aCancelledSaveLeavesPreviewPlayingAndSaveAfterPreviewStores() throws Exception {
        loadConfigAndPrices();
        // With the config's values emptied, next_step leads straight to the dialog with okBtn,
        // with no charge prompt before it.
        setField(RemoteConfig.class, "configMap", RemoteConfig.getInstance(app), new HashMap<String, String>());
        AppSettings.getInstance(app).setBackgroundMusicName(""); // music on, no track chosen
        ActivityController<TTsSettingsActivity> screen = settingsFor(1, TEXT, "20240101110000");
        TTsSettingsActivity settings = screen.get();
        settings.findViewById(R.id.next_step).performClick();
        waitForMix();
        // Cancelling the title dialog must leave the screen usable, so the preview that follows
        // still starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();

        settings.findViewById(R.id.bot_layout).performClick();
        waitForMix();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.play_pb_layout).getVisibility());

        int works = VoiceDataHelper.getInstance(app).getWorks().size();
        settings.findViewById(R.id.next_step).performClick();
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.okBtn);
        assertNotNull("save dialog", ok);
        ok.performClick();
        // After a preview the save stores one more work and closes the screen.
        assertEquals(works + 1, VoiceDataHelper.getInstance(app).getWorks().size());
        assertTrue(settings.isFinishing());
        screen.pause().stop().destroy(); // stops the preview
    }

    @Test
    public void aChargedRecordingIsOfferedAtTheRecordingsPrice() throws Exception {
        loadConfigAndPrices();
        // Type 3 with no text is a recording, and its charge message uses the recording hint with
        // the first price from the default voice's price array.
        TTsSettingsActivity settings = settingsFor(3, null, "20240101120000").get();
        settings.findViewById(R.id.next_step).performClick();
        int price = VoicePersonManage.instance(app).getAnchorPriceByName("Salli", 0)[0];
        assertEquals(app.getString(R.string.charge_hint_record, price),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The full-screen editor's play button, which speaks the text without the synthesizing dialog. */
    private static void playFromFullEditor(TTSActivity editor) {
        // Tapping the text opens the full editor; the intent is peeked for receiveResult before
        // next consumes it.
        editor.findViewById(R.id.content).performClick();
        Intent sent = shadowOf(editor).peekNextStartedActivity();
        TextInputActivity full = next(editor, TextInputActivity.class).get();
        full.findViewById(R.id.play_btn).performClick();
        shadowOf(editor).receiveResult(sent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
    }

    @Test
    public void musicChosenWhileAFullEditorPreviewBuffersLeavesTheEditorRunning() throws Exception {
        AppSettings.getInstance(app).setBackgroundMusicName("");
        TTSActivity editor = editor(TEXT).get();
        playFromFullEditor(editor);
        // The lyrics path comes from the synthesizer, which writes that file at the end of
        // buffering.
        File lyrics = new File(SynthesizerManage.instance(app).getLrcFilePath());
        // A plain sleep loop with its own 60 s limit that never idles the main looper.
        long end = System.currentTimeMillis() + 60000;
        while (!lyrics.exists()) { // written after the last buffer progress, which waits on the UI thread
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Picking music while the preview buffers must open the music picker and put the play
        // label back to its idle text.
        editor.findViewById(R.id.tts_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelectMusicActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(editor.getString(R.string.try_play), text(editor, R.id.tts_play_tv));
    }

    @Test
    public void leavingTheEditorDuringTheMusicLeadInPlaysNoSpeech() throws Exception {
        ActivityController<TTSActivity> editor = editor(TEXT);
        boolean[] music = {false};
        served(StoragePaths.getMusicDir() + "diamond.wav", music);
        editor.get().findViewById(R.id.tts_play).performClick();
        // Waits until the music has begun, inside the lead before any speech, so destroying the
        // editor now must keep the speech from ever starting.
        waitFor(() -> music[0]);
        editor.pause().stop().destroy();
        // 4 s of looper time plus 1 s of real time give any queued speech the chance to play, yet
        // played must stay at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(1000);
        assertEquals(0, played.get());
    }

    @Test
    public void aVoiceFromTheVoiceListIsSpokenOnNextInsteadOfTheOldAudio() throws Exception {
        AppSettings.getInstance(app).setBackgroundMusicName("");
        TTSActivity editor = editor("Hello.").get();
        playFromFullEditor(editor);
        File raw = new File(SynthesizerManage.instance(app).getRawPcmFilePath());
        // Waits until the first preview has spoken, its raw audio exists and the label is idle
        // again, so earlier audio is on hand.
        waitFor(() -> played.get() > 0 && raw.exists()
                && editor.getString(R.string.try_play).equals(text(editor, R.id.tts_play_tv)));

        editor.findViewById(R.id.tts_anchor_icon).performClick();
        Intent sent = shadowOf(editor).peekNextStartedActivity();
        LanguageChooseActivity voices = next(editor, LanguageChooseActivity.class).get();
        ExpandableListView list = voices.findViewById(R.id.language_listview);
        int[] flat = new int[1];
        // Picks a different voice and returns it with result 1000.
        list.performItemClick(voiceRow(list, "Brian", flat), flat[0], 0);
        shadowOf(editor).receiveResult(sent, 1000, shadowOf(voices).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        editor.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        WorkItem work = (WorkItem) shadowOf(editor).getNextStartedActivity().getSerializableExtra("key_tts_data");
        // The work handed on carries the new voice, so next synthesized again instead of reusing
        // the earlier raw audio.
        assertEquals("Brian", work.voiceName);
    }

    // The audio players.

    @Test
    public void aSampleThePlayerCannotOpenEndsAndItsRowShowsThePlayButtonAgain() throws Exception {
        TTSActivity editor = editor(TEXT).get();
        editor.findViewById(R.id.tts_anchor_icon).performClick();
        ExpandableListView list = next(editor, LanguageChooseActivity.class).get().findViewById(R.id.language_listview);
        View row = voiceRow(list, "Brian", new int[1]);
        // Any open of this source now throws, so the sample ends at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://cdn.sample-host.example/audio/voicepersion/sample_en_gb_brian.mp3"),
                new java.io.IOException("cannot open"));
        row.findViewById(R.id.play_layout).performClick();
        // The button stays visible with anchor_pause, the drawable other than the anchor_play
        // shown while a sample plays.
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_btn).getVisibility());
        assertEquals(R.drawable.anchor_pause, image(row.findViewById(R.id.play_btn)));
    }

    @Test
    public void streamPlayerPlaysASecondQuickPlayAfterTheFirstNotOverIt() throws Exception {
        // 3200 bytes is a tenth of a second at 32000 bytes a second.
        File pcm = new File(app.getCacheDir(), "tenth-second.pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(new byte[3200]);
        }
        java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger most = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger ended = new java.util.concurrent.atomic.AtomicInteger();
        // running counts plays between start and end, most keeps its highest value, and ended
        // counts ends, with an interruption counted as an end.
        com.my.texttomp3.base.audio.StreamPlayer player = new com.my.texttomp3.base.audio.StreamPlayer(
                new com.my.texttomp3.base.audio.StreamPlayer.StreamCallback() {
                    public void onStarted() {
                        most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    }
                    public void onError(String msg) {
                    }
                    public void onInterrupted() {
                        onFinished();
                    }
                    public void onFinished() {
                        running.decrementAndGet();
                        ended.incrementAndGet();
                    }
                }, app);
        // Ten rounds of two back-to-back plays, each round waiting until both have ended, two more
        // ends per round.
        for (int round = 1; round <= 10; round++) {
            player.play(pcm.getPath());
            player.play(pcm.getPath());
            // Copied to a local that is never reassigned so the lambda can capture it.
            int expected = 2 * round;
            waitFor(() -> ended.get() == expected);
        }
        // Never more than one play ran at a time: the second started only after the first had
        // ended or been interrupted.
        assertEquals(1, most.get());
    }
}
