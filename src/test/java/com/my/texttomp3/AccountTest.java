/*
 * Robolectric tests that walk the User tab of HomeActivity and the account screens it opens,
 * checking both what the screens show and what the ReplacementServer records in api.accounts. Each
 * screen is reached by a click, and the Intent that click started is used to build that activity
 * (next). Asynchronous answers are awaited by polling toasts, views or balances through waitFor.
 * UserSession and CoinManager are process-wide singletons, so setUp resets them and tests log out
 * by setting userId to null in memory.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.texttomp3.ui.usercenter.AboutActivity;
import com.my.texttomp3.ui.usercenter.FindpasswordActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.InputRecommendActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.MyRecommendActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.ui.usercenter.RecommendActivity;
import com.my.texttomp3.ui.usercenter.RecommendWebActivity;
import com.my.texttomp3.ui.usercenter.RegisterActivity;
import com.my.texttomp3.ui.usercenter.SettingsActivity;
import com.my.texttomp3.ui.usercenter.UserInfoActivity;
import com.my.texttomp3.ui.usercenter.UserInoComppleteActivity;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import replacement.server.ReplacementServer;

/** The account screens from the User tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own.
     */
    private ReplacementServer server;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        // Only the in-memory singleton is reset and nothing is saved; isLoggedIn is false from
        // here on.
        session.userId = null;
        session.userName = null;
        session.coinLevel = 0;
        // The local balance is committed as 0, so a later balance wait passes only once a sync has
        // written the server's value.
        CoinManager.getInstance(RuntimeEnvironment.getApplication()).setCoinCount(0);
        // setup() drives create, start and resume, so the activity is on screen before any click.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Every test starts on the User tab.
        home.get().findViewById(R.id.tab_user).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done answers true (at most 20 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 20000, 0);
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so the wait ends as soon as that toast has the text,
        // even if it was shown earlier.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen that from started last, built from the Intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric removes the Intent from its queue, so each started screen is taken once; if
        // nothing was started, the Intent is null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The same Intent is passed so the screen gets the extras it was started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Registers a new account on the register screen; the session then holds it. */
    static String register(Activity login) throws Exception {
        // nanoTime makes each address unique, so repeated registrations never hit an existing
        // account.
        String email = "reader" + System.nanoTime() + "@mail.example";
        login.findViewById(R.id.next).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.input_mail, email);
        type(register, R.id.input_pd, "secret1");
        type(register, R.id.confirm_pd, "secret1");
        register.findViewById(R.id.confirm).performClick();
        // A finishing register screen is taken as a completed registration.
        waitFor(register::isFinishing);
        return email;
    }

    private LoginActivity openLogin() {
        // While logged out this button starts LoginActivity; when logged in it starts
        // UserInfoActivity, which the profile test relies on.
        home.get().findViewById(R.id.login_btn).performClick();
        return next(home.get(), LoginActivity.class);
    }

    @Test
    public void registerCompletesTheProfileAndTheUserTabShowsIt() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.next).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        // Validation runs before any request, so the toast is checked without waiting.
        register.findViewById(R.id.confirm).performClick();
        assertEquals(register.getString(R.string.email_null), ShadowToast.getTextOfLatestToast());
        type(register, R.id.input_mail, "ada" + System.nanoTime() + "@mail.example");
        type(register, R.id.input_pd, "secret1");
        // A different confirmation makes the password error toast come next.
        type(register, R.id.confirm_pd, "secret2");
        register.findViewById(R.id.confirm).performClick();
        assertEquals(register.getString(R.string.password_err), ShadowToast.getTextOfLatestToast());
        type(register, R.id.confirm_pd, "secret1");
        register.findViewById(R.id.confirm).performClick();
        waitFor(register::isFinishing);

        // After registering, the register screen starts the profile completion screen.
        UserInoComppleteActivity complete = next(register, UserInoComppleteActivity.class);
        type(complete, R.id.input_username, "Ada");
        type(complete, R.id.input_phonenm, "555-0100");
        type(complete, R.id.input_wx, "ada_wx");
        complete.findViewById(R.id.confirm).performClick();
        waitFor(complete::isFinishing);
        String userId = UserSession.getInstance(complete).userId;
        // The profile fields reach the server account as name and weixin.
        assertEquals("Ada", server.api.accounts.get(userId).name);
        assertEquals("ada_wx", server.api.accounts.get(userId).weixin);
        // The tab follows the coin sync's broadcast: the server's register bonus is the balance.
        String coins = home.get().getString(R.string.coin_count, server.api.accounts.get(userId).coins);
        // The expected label is built from the server's balance, and the wait covers the sync that
        // arrives after registration.
        waitFor(() -> coins.equals(text(home.get(), R.id.coin_count)));
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.logined_layout).getVisibility());
        assertEquals("Ada", text(home.get(), R.id.username));
        assertEquals(home.get().getString(R.string.user_id, userId), text(home.get(), R.id.user_id));
        // 20 is the server's register bonus, the same value the login test waits for.
        assertEquals(20, server.api.accounts.get(userId).coins);
    }

    @Test
    public void emailLoginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        LoginActivity login = openLogin();
        String email = register(login);
        String userId = UserSession.getInstance(login).userId;
        // Logged out in memory only, so the login screen can be opened again.
        UserSession.getInstance(login).userId = null;

        login = openLogin();
        // Empty fields are checked in order: e-mail first, then password.
        login.findViewById(R.id.confirm).performClick();
        assertEquals(login.getString(R.string.input_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_email, email);
        login.findViewById(R.id.confirm).performClick();
        assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_pd, "wrong");
        login.findViewById(R.id.confirm).performClick();
        waitForToast("Wrong password");
        // A refused login leaves the session logged out.
        assertNull(UserSession.getInstance(login).userId);
        assertFalse(login.isFinishing()); // the screen stays for another try, the e-mail kept
        assertEquals(email, text(login, R.id.input_email));

        type(login, R.id.input_pd, "secret1");
        login.findViewById(R.id.confirm).performClick();
        waitForToast("Logged in");
        assertTrue(login.isFinishing());
        assertEquals(userId, UserSession.getInstance(login).userId);
        // After login, the coin sync brings the local balance to the account's 20.
        waitFor(() -> CoinManager.getInstance(home.get()).getCoinCount() == 20);
    }

    @Test
    public void thirdPartySignInLogsInAPlatformsAccountAndTheUserTabShowsIt() throws Exception {
        // Installs a package under this name in the shadow package manager, so the app sees it as
        // present.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(home.get().getPackageManager()).installPackage(facebook);
        String[] ids = new String[2];
        // Two rounds show that signing in again with the same platform account reaches the same
        // server account.
        for (int round = 0; round < 2; round++) { // the second time, after a log-out: the same account
            home.get().findViewById(R.id.login_btn).performClick();
            PreLoginActivity preLogin = next(home.get(), PreLoginActivity.class);
            // Pausing home first lets the resume() below act as the return from the sign-in.
            home.pause();
            preLogin.findViewById(R.id.sign_facebook_btn).performClick();
            assertTrue(preLogin.isFinishing());
            // Runs the work the click posted to the main looper before home resumes.
            shadowOf(Looper.getMainLooper()).idle();
            home.resume(); // back from the sign-in: the progress shows until the account is in
            // Once home is back, the latest dialog shown is the progress dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            // Both conditions must hold together, so the wait ends only when loading is over and
            // the tab is refreshed.
            waitFor(() -> !progress.isShowing() && "Facebook User".equals(text(home.get(), R.id.username)));
            ids[round] = UserSession.getInstance(home.get()).userId;
            assertEquals(home.get().getString(R.string.user_id, ids[round]), text(home.get(), R.id.user_id));
            // Logged out in memory so the next round signs in again.
            UserSession.getInstance(home.get()).userId = null;
        }
        assertEquals(ids[0], ids[1]);
        assertEquals("facebook", server.api.accounts.get(ids[0]).authtype);

        // Built directly, not through home, to reach the other sign-in options.
        PreLoginActivity preLogin = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        preLogin.findViewById(R.id.sign_other_btn).performClick();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(preLogin).getNextStartedActivity()).setup();
        login.get().findViewById(R.id.wechat).performClick();
        // Pause and resume stand in for the return from the WeChat sign-in.
        login.pause().resume();
        waitFor(login.get()::isFinishing);
        String weChatId = UserSession.getInstance(home.get()).userId;
        // WeChat signs in an account different from the Facebook one.
        assertFalse(ids[0].equals(weChatId));
        assertEquals("Wechat User", server.api.accounts.get(weChatId).weixin);
        // The tab refreshes its user fields when home resumes.
        home.pause().resume();
        assertEquals("Wechat User", text(home.get(), R.id.username));
    }

    @Test
    public void forgotPasswordAnswersForTheEmail() throws Exception {
        LoginActivity login = openLogin();
        String email = register(login);
        login.findViewById(R.id.forget_pd).performClick();
        FindpasswordActivity find = next(login, FindpasswordActivity.class);
        // An empty e-mail is refused before any request.
        find.findViewById(R.id.confirm).performClick();
        assertEquals(find.getString(R.string.input_register_email), ShadowToast.getTextOfLatestToast());
        type(find, R.id.input_mail, email);
        find.findViewById(R.id.confirm).performClick();
        waitForToast("A temporary password has been sent to " + email);
        // An address with no account gets the server's refusal.
        type(find, R.id.input_mail, "nobody@mail.example");
        find.findViewById(R.id.confirm).performClick();
        waitForToast("Unknown e-mail");
    }

    @Test
    public void userInfoSavesTheProfileAndSkipLogsOutOnlyWhenCoinsAgree() throws Exception {
        register(openLogin());
        String userId = UserSession.getInstance(home.get()).userId;
        // Now logged in, so this button opens the user info screen instead of the login screen.
        home.get().findViewById(R.id.login_btn).performClick();
        UserInfoActivity info = next(home.get(), UserInfoActivity.class);
        type(info, R.id.username, "Grace");
        info.findViewById(R.id.confirm).performClick();
        waitForToast("Profile saved");
        assertEquals("Grace", server.api.accounts.get(userId).name);

        // A local 5 against the server's 20 makes the balances disagree.
        CoinManager.getInstance(info).setCoinCount(5); // spent here, not yet synced
        // Skip is refused with the network error toast while the balances differ, and the user
        // stays logged in.
        info.findViewById(R.id.skip).performClick();
        assertEquals(info.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(UserSession.getInstance(info).isLoggedIn());
        // A sync puts the server's 20 back into the local balance.
        waitFor(() -> CoinManager.getInstance(info).getCoinCount() == 20);
        // With the balances equal, skip logs out, finishes the screen and clears the local balance
        // to 0.
        info.findViewById(R.id.skip).performClick();
        assertTrue(info.isFinishing());
        assertFalse(UserSession.getInstance(info).isLoggedIn());
        assertEquals(0, CoinManager.getInstance(info).getCoinCount());
        // Resuming home refreshes the tab into its logged-out layout.
        home.pause().resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.unlogin_layout).getVisibility());
        assertEquals(home.get().getString(R.string.login_hint), text(home.get(), R.id.username));
    }

    @Test
    public void settingsTogglesAreKept() {
        home.get().findViewById(R.id.settings).performClick();
        SettingsActivity settings = next(home.get(), SettingsActivity.class);
        CheckBox clipboard = settings.findViewById(R.id.clipboard_btn);
        CheckBox autoSave = settings.findViewById(R.id.auto_save_cb);
        boolean clip = clipboard.isChecked(), save = autoSave.isChecked();
        // Each click flips a setting that AppSettings holds at once, while the screen is still
        // open.
        clipboard.performClick();
        autoSave.performClick();
        assertEquals(!clip, AppSettings.getInstance(settings).isClipboardEnable());
        assertEquals(!save, AppSettings.getInstance(settings).isAutoSaveDraftEnable());
        // The title names the new state, so a switch that was on now reads closed.
        assertEquals(settings.getString(clip ? R.string.clipboard_closed : R.string.clipboard_open),
                text(settings, R.id.clipboard_sw_title));
        // A new screen reads the stored values, showing that they outlive the old screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(!clip, ((CheckBox) settings.findViewById(R.id.clipboard_btn)).isChecked());
        assertEquals(!save, ((CheckBox) settings.findViewById(R.id.auto_save_cb)).isChecked());
    }

    @Test
    public void aboutShowsVersionAndContacts() {
        home.get().findViewById(R.id.about).performClick();
        AboutActivity about = next(home.get(), AboutActivity.class);
        // The version line starts with the prefix and a space; the version itself is not fixed.
        assertTrue(text(about, R.id.textView2).startsWith(about.getString(R.string.about_ver_prefix) + " "));
        // The contact lines come from RemoteConfig, not from fixed strings.
        assertEquals(RemoteConfig.getInstance(about).getAboutContact1(), text(about, R.id.textView3));
        assertEquals(RemoteConfig.getInstance(about).getAboutContact2(), text(about, R.id.textView4));
    }

    @Test
    public void aboutWeChatProfileJumpIsSilentWithoutWeChat() {
        home.get().findViewById(R.id.about).performClick();
        AboutActivity about = next(home.get(), AboutActivity.class);
        about.findViewById(R.id.barcode).performClick();
        // Without WeChat installed, the click starts nothing, shows no toast and keeps the screen
        // open.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(about.isFinishing());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once a package with WeChat's name is present, the same click starts an activity in it.
        shadowOf(about.getPackageManager()).installPackage(weChat);
        about.findViewById(R.id.barcode).performClick();
        assertEquals("com.tencent.mm", shadowOf(about).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void helpShowsTheHelpPageWithTheLoadingWheel() {
        home.get().findViewById(R.id.help).performClick();
        HelpActivity help = next(home.get(), HelpActivity.class);
        // The help page address comes from RemoteConfig, and the loading layout is visible right
        // after opening.
        assertEquals(RemoteConfig.getInstance(help).getHelpUrl(),
                shadowOf((android.webkit.WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, help.findViewById(R.id.loading_layout).getVisibility());
        assertNotNull(help.findViewById(R.id.progress_wheel));
    }

    @Test
    public void feedbackOpensAMailChooser() {
        home.get().findViewById(R.id.feedback).performClick();
        Intent chooser = shadowOf(home.get()).getNextStartedActivity();
        // Feedback wraps the mail intent in a chooser instead of starting a mail app directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // While logged out, the mail body carries a null user id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID: null"));
    }

    @Test
    public void recommendCodeIsSentAndItsAnswerShown() throws Exception {
        register(openLogin());
        // The first account becomes the recommender; the second, registered after a logout, is the
        // current user.
        String recommender = UserSession.getInstance(home.get()).userId;
        UserSession.getInstance(home.get()).userId = null;
        register(openLogin());
        String userId = UserSession.getInstance(home.get()).userId;
        // Nothing in the app starts the recommend screen; it opens as the manifest allows.
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        recommend.findViewById(R.id.input_recommend).performClick();
        InputRecommendActivity input = next(recommend, InputRecommendActivity.class);
        // An empty code is refused with a toast before any request.
        input.findViewById(R.id.confirm).performClick();
        assertEquals("请输入您的推荐码", ShadowToast.getTextOfLatestToast());
        type(input, R.id.input_code, userId);
        input.findViewById(R.id.confirm).performClick();
        // The server refuses the user's own id as a code.
        waitForToast("You cannot use your own recommend code");
        input = Robolectric.buildActivity(InputRecommendActivity.class).setup().get();
        type(input, R.id.input_code, recommender);
        input.findViewById(R.id.confirm).performClick();
        waitForToast("You got 50 coins");
        assertTrue(input.isFinishing());
        // The current user gets 50 on top of the register bonus: 20 + 50 = 70.
        waitFor(() -> CoinManager.getInstance(home.get()).getCoinCount() == 70);
        // The recommender's server balance is also 20 + 50.
        assertEquals(70, server.api.accounts.get(recommender).coins);

        input = Robolectric.buildActivity(InputRecommendActivity.class).setup().get();
        type(input, R.id.input_code, recommender);
        input.findViewById(R.id.confirm).performClick();
        // A second code for the same user is refused.
        waitForToast("You have already used a recommend code");

        recommend.findViewById(R.id.recommend_other).performClick();
        MyRecommendActivity mine = next(recommend, MyRecommendActivity.class);
        // A user's recommend code is their userId.
        assertEquals(userId, text(mine, R.id.code));
        mine.findViewById(R.id.myrecommendcout).performClick();
        RecommendWebActivity web = next(mine, RecommendWebActivity.class);
        // The web page address carries the user id and the session id as query parameters.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl()
                .endsWith("?userid=" + userId + "&sid=" + UserSession.getInstance(web).sessionId));
    }

    @Test
    public void aMalformedAvatarAddressLoadsNoImage() {
        UserFragment tab = null;
        // Keeps the last UserFragment among the home screen's fragments.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            tab = f instanceof UserFragment ? (UserFragment) f : tab;
        }
        // A string that is not a valid address yields no bitmap.
        assertNull(tab.loadBitmap("avatar.png"));
    }
}
