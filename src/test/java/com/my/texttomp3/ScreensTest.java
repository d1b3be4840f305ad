/*
 * Runs the app's screens under Robolectric against a ReplacementServer started once for the whole
 * class. launch() opens the manifest's launcher activity and answers its permission request,
 * granting or denying storage. home() then builds the HomeActivity that the launcher sent. Further
 * tests open every manifest activity with the Intent its own caller sends, and exercise the anchor
 * detail pager through the live anchor list from VoicePersonManage. The anchor tests append
 * entries to that shared list and always remove them in finally, so other tests see it unchanged.
 * Other tests cover leaving a detail screen during playback and samples that arrive after the home
 * screen closed.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.exportshare.ExportLrcActivity;
import com.my.texttomp3.ui.main.AnchorDetailActivity;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.MoreActivity;
import com.my.texttomp3.ui.main.SamplesActivity;
import com.my.texttomp3.ui.main.fragment.HomeFragment;
import com.my.texttomp3.ui.play.PlayActivity;
import com.my.texttomp3.ui.play.WorkDetailActivity;
import com.my.texttomp3.ui.tts.SpeedActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.voicedata.WorkItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared by all tests; it is started before the first test and stopped after the last one.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the manifest's launcher as Android does and answers its permission request as a user would. */
    static Activity launch(boolean grantStorage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launch Intent rather than a named class, so the test follows whatever
        // activity the manifest marks as launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The system's permission screen opens; the user answers it below.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // With grantStorage false, only WRITE_EXTERNAL_STORAGE is denied; every other
            // requested permission is still granted.
            boolean granted = grantStorage || !request.requestedPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (granted) {
                // Granting on the shadow application too means later permission checks by the app
                // see the same answer the callback reports.
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // 1.5 s of looper time lets the splash run its delayed steps, such as scheduling the home
        // screen, before callers inspect it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** The home screen the splash scheduled, built from the Intent it sent. */
    static HomeActivity home(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // setup() drives create, start and resume, so the tabs and pager exist when the test
        // clicks them.
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    @Test
    public void startReachesHomeWithItsTabsFoldersAndMusic() throws Exception {
        Activity splash = launch(true);
        assertTrue(splash.isFinishing());
        HomeActivity home = home(splash);
        ViewPager pager = home.findViewById(R.id.viewpager);
        int[] tabs = {R.id.tab_anchor, R.id.tab_user, R.id.tab_home};
        for (int i = 0; i < tabs.length; i++) {
            // The pager index follows each tab: anchor gives 1, user gives 2, home gives 0, which
            // is (i + 1) % 3 for i = 0, 1, 2.
            home.findViewById(tabs[i]).performClick();
            assertEquals((i + 1) % 3, pager.getCurrentItem());
        }
        for (String dir : new String[] {StoragePaths.getAudioDir(), StoragePaths.getTempDir(), StoragePaths.getCacheDir(),
                StoragePaths.getRecordDir(), StoragePaths.getBackgroundMusicDir(), StoragePaths.getDownloadDir()}) {
            // The directory path doubles as the failure message, so a missing folder is named in
            // the report.
            assertTrue(dir, new File(dir).isDirectory());
        }
        // 44 bytes is the size of a canonical WAV header, so a longer file carries audio data
        // beyond the header.
        assertTrue(new File(StoragePaths.getEffectDir() + "diamond.wav").length() > 44);
    }

    @Test
    public void deniedStorageShowsTheAlertAndNoHome() throws Exception {
        Activity splash = launch(false);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(splash.getString(R.string.permission_denied),
                ((TextView) alert.findViewById(R.id.confirm_dialog_message)).getText().toString());
        // With storage denied, the splash must neither start another screen nor finish, leaving
        // the alert as the only way forward.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(!splash.isFinishing());
    }

    @Test
    public void everyScreenOfTheManifestOpensAsItsCallersSendIt() throws Exception {
        HomeActivity home = home(launch(true));
        WorkItem work = new WorkItem();
        work.type = 1;
        work.title = "Hello";
        work.text = "Hello world";
        ArrayList<WorkItem> works = new ArrayList<>();
        works.add(work);
        // Each static launcher starts its screen from home; the shadow records these Intents so
        // each screen is opened with the extras its real caller puts in.
        MoreActivity.launch(home, work);
        ExportActivity.launch(home, work);
        ExportLrcActivity.start(home, work);
        TTsSettingsActivity.launch(home, work);
        WorkDetailActivity.start(works, 0, home);
        PlayActivity.start(works, 0, home);
        HelpActivity.start(home, RemoteConfig.getInstance(home).getHelpUrl());
        SpeedActivity.start(home);
        PreLoginActivity.start(home);
        LoginActivity.start(home);
        home.startActivity(new Intent(home, AnchorDetailActivity.class).putExtra("voice_id", "Salli"));
        home.startActivity(new Intent(home, SamplesActivity.class).putExtra("key_data_list", works));
        ArrayList<Intent> sent = new ArrayList<>();
        // Drains every Intent home has started, in order, until the shadow returns null.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            sent.add(i);
        }
        int opened = 0;
        for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // A screen no caller above starts is opened with a bare Intent naming only its class.
            Intent intent = new Intent().setClassName(home, info.name);
            for (Intent i : sent) {
                if (i.getComponent().getClassName().equals(info.name)) {
                    // When several sent Intents target the same class, the last one wins because
                    // each match overwrites the one before.
                    intent = i;
                }
            }
            // A screen that throws while being created, started or resumed fails the whole test.
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            opened++;
        }
        // At least 30 activities must have been opened, so a manifest losing most of its screens
        // is noticed.
        assertTrue(opened >= 30);
    }

    /** The anchor details as the app loaded them (the list the detail screen pages through). */
    private static List<AnchorDetail> anchors() throws Exception {
        VoicePersonManage voices = VoicePersonManage.instance(RuntimeEnvironment.getApplication());
        // The anchor details are filled in asynchronously at start-up, so this waits until the
        // list exists.
        Waits.waitFor(() -> voices.getAnchorsDetail() != null, 20000, 0);
        // Returns the same list object the screen pages through, so entries the tests add show up
        // as pager pages.
        return voices.getAnchorsDetail();
    }

    private static ActivityController<AnchorDetailActivity> anchorDetail(String voiceId) {
        return Robolectric.buildActivity(AnchorDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AnchorDetailActivity.class).putExtra("voice_id", voiceId)).setup();
    }

    /** The built page of the detail screen's pager that shows this anchor name, or null. */
    private static View page(Activity screen, String name) {
        ViewGroup pager = screen.findViewById(R.id.vp_main_pager);
        // Only pages the ViewPager has built are its children, so an anchor whose page is not
        // built yet yields null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (name.equals(((TextView) page.findViewById(R.id.anchor_name)).getText().toString())) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void anchorDetailOpensWhileADetailIsNotLoadedAndShowsThatPageLoading() throws Exception {
        List<AnchorDetail> anchors = anchors();
        // A null entry stands for a detail that has not loaded; it is removed again in finally so
        // other tests see the original list.
        anchors.add(null);
        try {
            // "Nobody" matches no anchor, so the screen still has to open without a matching id.
            AnchorDetailActivity screen = anchorDetail("Nobody").get();
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewPager) screen.findViewById(R.id.vp_main_pager)).setCurrentItem(anchors.size() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        } finally {
            anchors.remove(anchors.size() - 1);
        }
    }

    @Test
    public void aNamelessAnchorsPageIsFilledFromTheDetailRequestedByItsId() throws Exception {
        List<AnchorDetail> anchors = anchors();
        AnchorDetail.AnchorBean first = anchors.get(0).getAnchor();
        // The added detail carries only the first anchor's id and no name, so its page can show a
        // name only after a detail is fetched by that id.
        anchors.add(new Gson().fromJson("{\"anchor\":{\"id\":\"" + first.getId() + "\"}}", AnchorDetail.class));
        try {
            // Opens on the last real anchor, which sits next to the added entry. A ViewPager
            // builds adjacent pages by default, so the nameless page is built too.
            AnchorDetailActivity screen = anchorDetail(anchors.get(anchors.size() - 2).getAnchor().getName()).get();
            // Passes once a built page shows the first anchor's name. With more than one anchor,
            // that can only be the page filled in by id.
            Waits.waitFor(() -> page(screen, first.getName()) != null, 20000, 50);
        } finally {
            anchors.remove(anchors.size() - 1);
        }
    }

    @Test
    public void leavingAnchorDetailStopsThePagesClip() throws Exception {
        String name = anchors().get(0).getAnchor().getName();
        boolean[] playing = {false};
        // The fake media lasts 20000 ms and prepares with no delay; the event at the 1000 ms
        // offset fires only if playback reaches one second.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        info.scheduleEventAtOffset(1000, (mp, smp) -> playing[0] = true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        ActivityController<AnchorDetailActivity> screen = anchorDetail(name);
        shadowOf(Looper.getMainLooper()).idle();
        page(screen.get(), name).findViewById(R.id.play_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tearing the screen down right after play starts; the next 2000 ms of looper time would
        // pass the 1000 ms mark if the clip kept playing.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(playing[0]);
    }

    @Test
    public void samplesArrivingAfterTheHomeScreenClosedAreDropped() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeFragment fragment = null;
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            // Keeps the last HomeFragment among the added fragments; the test needs only one to
            // call.
            fragment = f instanceof HomeFragment ? (HomeFragment) f : fragment;
        }
        home.pause().stop().destroy();
        // Delivered after destroy. The test passes as long as this call completes without throwing
        // on the closed screen.
        fragment.onSamplesLoaded(new Gson().fromJson("{\"items\":[{\"id\":\"1\",\"anchorName\":\"Salli\","
                + "\"title\":\"Hello\",\"url\":\"http://media.voiceapp.example/audio/samples/1.mp3\"}]}",
                LanguageSamples.class).getItems());
    }
}
