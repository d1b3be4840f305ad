/*
 * Exercises the app's own request classes and start-up loaders over HTTP against the in-process
 * ReplacementServer. The server is shared by the class and is told before start-up that a newer
 * version is on offer. Asynchronous callbacks are collected through Reply, whose latch lets each
 * test block until exactly one callback came. Accounts use emails made unique with
 * System.nanoTime(), so tests never trip over users left by earlier tests on the shared server.
 * Several tests rely on UserSession state that registering or logging in writes. The music-list
 * test briefly redirects the http.proxyPort system property to a second, failing server, then
 * restores it.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.business.bizinterface.GiftCardRequest;
import com.my.texttomp3.business.bizinterface.MusicListApi;
import com.my.texttomp3.business.bizinterface.UpdateCoinsInfoApi;
import com.my.texttomp3.business.bizinterface.UpdateUserInfoApi;
import com.my.texttomp3.business.bizinterface.UserLoginApi;
import com.my.texttomp3.business.bizinterface.UserRegisterApi;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.voicedata.UserSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import replacement.server.ApiCommands;
import replacement.server.ReplacementServer;

/** The app's own request classes against the replacement server (stubs/server), started in-process. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Started once before all tests; its api object is also used to change served data, such as
     * config values and gift cards.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start();
        // A newer version on offer, before the app's start-up reads the remote config.
        server.api.config.addProperty("newversioncode", "2");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** One reply of a request: which callback came and what it carried. */
    static class Reply implements UserRegisterApi.UserRegisterCallback, UserLoginApi.UserLoginCallback,
            UpdateUserInfoApi.UpdateUserInfoCallback, GiftCardRequest.GiftCardCallback,
            UpdateCoinsInfoApi.UpdateCoinsInfoCallback {
        /**
         * Counted down once by whichever callback arrives first; a second callback would still
         * overwrite ok and text.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        boolean ok;
        String text;

        public void onSuccess(String descInfo) {
            end(true, descInfo);
        }

        /**
         * An int result is turned into text so every callback type reports through the same field.
         */
        public void onSuccess(int value) {
            end(true, String.valueOf(value));
        }

        /**
         * Of the five values, only coins is kept, because that is the one the tests compare.
         */
        public void onSuccess(String delAds, String coins, String musicIds, String speaker, String index) {
            end(true, coins);
        }

        public void onFailure(String descInfo) {
            end(false, descInfo);
        }

        private void end(boolean ok, String text) {
            // The fields are written before countDown, so a thread returning from await() is sure
            // to see them.
            this.ok = ok;
            this.text = text;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails with "no reply" after 20 s instead of hanging when no callback ever comes.
            assertTrue("no reply", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private static Reply register(String email, String password) throws InterruptedException {
        Reply reply = new Reply();
        new UserRegisterApi(RuntimeEnvironment.getApplication()).userRegister(reply, "email", email, password);
        return reply.await();
    }

    private static Reply login(String email, String password) throws InterruptedException {
        Reply reply = new Reply();
        new UserLoginApi(RuntimeEnvironment.getApplication()).userLogin(reply, "email", email, password);
        return reply.await();
    }

    private static Reply coins() throws InterruptedException {
        Reply reply = new Reply();
        // Only the callback's text is read from this request; the gift-card test parses it as the
        // current coin count.
        new UpdateCoinsInfoApi(RuntimeEnvironment.getApplication()).updateCoinsInfo(reply, "", "0", "", "", "", "0", null, null);
        return reply.await();
    }

    @Test
    public void registerThenLoginReturnsTheStoredProfile() throws Exception {
        String email = "reader" + System.nanoTime() + "@mail.example";
        assertTrue(register(email, "secret1").ok);
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        // Captures the id that registering stored in the session, so login can later be checked
        // against the same account.
        String userId = session.userId;
        session.qq = "12345";
        session.sex = 2;
        session.email = email;
        Reply saved = new Reply();
        new UpdateUserInfoApi(RuntimeEnvironment.getApplication()).updateUserInfo(saved);
        // The server's reply text is the failure message, so a refusal explains itself.
        assertTrue(saved.await().text, saved.ok);

        // Clearing the session first means every value asserted below must have been written by
        // the login reply, not left over.
        session.userId = null;
        session.qq = null;
        session.sex = 0;
        session.email = null;
        assertTrue(login(email, "secret1").ok);
        assertEquals(userId, session.userId);
        assertEquals("12345", session.qq);
        assertEquals(2, session.sex);
        assertEquals(email, session.email);
    }

    @Test
    public void wrongPasswordOrUnknownEmailIsRefused() throws Exception {
        String email = "writer" + System.nanoTime() + "@mail.example";
        assertTrue(register(email, "secret2").ok);
        // Cleared so the null check after the failed login shows the refusal did not write a user
        // id.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).userId = null;

        Reply wrong = login(email, "secret3");
        assertFalse(wrong.ok);
        assertNotNull(wrong.text);
        assertEquals(null, UserSession.getInstance(RuntimeEnvironment.getApplication()).userId);
        // A fresh, never-registered email must be refused as well, even with a password that works
        // for another account.
        assertFalse(login("nobody" + System.nanoTime() + "@mail.example", "secret2").ok);
    }

    @Test
    public void remoteConfigReadsTheServerConfig() throws Exception {
        // Reads the same file the server serves, so the expected values follow the served data
        // instead of being fixed in the test.
        JsonObject served = JsonParser.parseReader(new FileReader("stubs/server/data/config.json")).getAsJsonObject();
        RemoteConfig config = new RemoteConfig(RuntimeEnvironment.getApplication());
        // The config fetches in the background; this polls up to 200 × 50 ms = 10 s until the
        // description arrives.
        for (int i = 0; i < 200 && config.getNewVersionDesc().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(served.get("newversiondesc").getAsString(), config.getNewVersionDesc());
        assertEquals(served.get("AboutContact1").getAsString(), config.getAboutContact1());
        assertEquals(served.get("RecordPrice").getAsInt(), config.getRecordPrice());
        assertEquals(served.get("TtsEngineType").getAsInt(), config.getTtsEngineType());
        // The served string "1" maps to true, and any other value to false.
        assertEquals(served.get("ChargeWhenSave").getAsString().equals("1"), config.isChargeWhenSave());
    }

    @Test
    public void startUpLoadFillsAnchorsAndSamples() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        final AtomicReference<List<AnchorDetail>> anchors = new AtomicReference<>();
        final AtomicReference<List<LanguageSamples.ItemsBean>> samples = new AtomicReference<>();
        // Counted down once by the anchor listener and once by the samples listener, so the wait
        // covers both loads.
        final CountDownLatch done = new CountDownLatch(2);
        app.loadAnchors(new MyApplication.AnchorLoadListener() {
            @Override
            public void onAnchorLoadComplete(List<AnchorDetail> anchorsDetail) {
                anchors.set(anchorsDetail);
                done.countDown();
            }
        });
        app.registerAppEventListener(new MyApplication.AppEventListener() {
            @Override
            public void onAppStart() {
            }

            @Override
            public void onSamplesLoaded(List<LanguageSamples.ItemsBean> items) {
                samples.set(items);
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));

        Set<String> names = new HashSet<>();
        for (AnchorDetail detail : anchors.get()) {
            assertNotNull(detail.getAnchor().getPrice());
            names.add(detail.getAnchor().getName());
        }
        assertFalse(samples.get().isEmpty());
        for (LanguageSamples.ItemsBean sample : samples.get()) {
            // Every sample must name an anchor that was loaded, which ties the two start-up loads
            // together.
            assertTrue(sample.getAnchorName(), names.contains(sample.getAnchorName()));
            assertTrue(sample.getUrl().startsWith("http://"));
        }
    }

    /** A refresh the server answers with an error status keeps the music list read before. */
    @Test
    public void musicListErrorKeepsTheCachedList() throws Exception {
        final AtomicReference<List<BgMusics.ItemsBean>> items = new AtomicReference<>();
        MusicListApi.MusicListCallback reply = new MusicListApi.MusicListCallback() {
            public void onSuccess(List<BgMusics.ItemsBean> list) {
                items.set(list);
            }

            public void onError() {
                items.set(null);
            }
        };
        StoragePaths.init();
        // Waits until the remote config reports online music, so the first query below has
        // something to list.
        Waits.waitFor(() -> RemoteConfig.getInstance(RuntimeEnvironment.getApplication()).getOnlineMusicCount() > 0, 20000, 0);
        MusicListApi api = new MusicListApi();
        api.queryOnlineMusic(true, reply, RuntimeEnvironment.getApplication());
        // The first query fills items synchronously here; its size is the count the final query
        // must match.
        int types = items.get().size();
        // The reply body is built with the server's own ApiCommands.encrypt, so the app decodes it
        // as a real reply carrying a non-zero status.
        final byte[] busy = ApiCommands.encrypt("{\"status\":\"1\",\"descinfo\":\"Busy\"}", "1018").getBytes("UTF-8");
        // Port 0 lets the system pick a free port. This server answers every path with the same
        // status 200 reply.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(200, busy.length);
            ex.getResponseBody().write(busy);
            ex.close();
        });
        failing.start();
        // Pointing the proxy port at the failing server sends the app's next request there instead
        // of to the replacement server.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        try {
            api.queryOnlineMusic(true, reply, RuntimeEnvironment.getApplication());
        } finally {
            // Restored in finally so later tests reach the replacement server again, even if the
            // query throws.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            failing.stop(0);
        }
        // A null here means onError ran for the failing reply.
        assertNull(items.get());
        api.queryOnlineMusic(false, reply, RuntimeEnvironment.getApplication());
        // The query with false still yields as many items as before the error, so the failed
        // refresh did not replace the stored list.
        assertEquals(types, items.get().size());
    }

    @Test
    public void giftCardAddsCoinsOnce() throws Exception {
        assertTrue(register("buyer" + System.nanoTime() + "@mail.example", "secret4").ok);
        // A brand-new account is used so no earlier activation has already changed its coin count.
        int before = Integer.parseInt(coins().text);
        // The card exists on the server only from this point, and only for this test run.
        server.api.addGiftCard("GIFT-0100-TEST", 100);

        Reply card = new Reply();
        new GiftCardRequest(RuntimeEnvironment.getApplication()).activateGiftCard(card, "GIFT-0100-TEST");
        assertTrue(card.await().text, card.ok);
        Reply again = new Reply();
        new GiftCardRequest(RuntimeEnvironment.getApplication()).activateGiftCard(again, "GIFT-0100-TEST");
        // Activating the same code a second time must be refused.
        assertFalse(again.await().ok);
        // The final total equals the starting coins plus the amount the first activation reported,
        // so coins were added exactly once.
        assertEquals(before + Integer.parseInt(card.text), Integer.parseInt(coins().text));
    }

    @Test
    public void updateDownloadsTheServersFileAndTheSignatureCheckRefusesIt() throws Exception {
        // The home screen offers an update only once the config shows the newer version code set
        // in startServer().
        Waits.waitFor(() -> "2".equals(RemoteConfig.getInstance(RuntimeEnvironment.getApplication()).getNewVersionCode()), 20000, 0);
        // The download is written to external storage, so it is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.find_new_version), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After accepting the offer, the newest dialog is the download progress dialog, and its
        // bar is read once the dialog closes.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = progress.findViewById(R.id.update_progress);
        Waits.waitFor(() -> !progress.isShowing(), 20000, 0);
        // A progress of 99 or more shows the whole served file was transferred, not cut short.
        assertTrue("the whole file came", bar.getProgress() >= 99);
        // The downloaded file has been removed and no install screen was started, which is how the
        // refused signature check shows.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/tmp.apk").exists());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
