/*
 * Drives the coin screens of the app against one ReplacementServer that runs for the whole class.
 * Each test registers a new account, whose register bonus of 20 coins is the starting balance, and
 * then opens CoinMarketActivity, GiftcardWebActivity or OrderHistoryActivity through Robolectric.
 * The assertions compare three views of the same balance: the server's account record, the local
 * CoinManager count and the UserSession fields. Payment outcomes are steered through static hooks
 * on PayTask and PayPal, which tearDown clears. Asynchronous work is awaited through waitFor,
 * which polls the main looper.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.braintreepayments.api.PayPal;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.ui.usercenter.CoinMarketActivity;
import com.my.texttomp3.ui.usercenter.GiftcardWebActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.OrderHistoryActivity;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import replacement.server.ApiCommands;
import replacement.server.ReplacementServer;

/** Coins for a new account on the replacement server: market, payments, gift cards, history. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    /**
     * Started once for the class, so accounts and gift cards pile up across tests; each test works
     * only with the account it registered itself.
     */
    private static ReplacementServer server;
    /**
     * The server's record of this test's account; tests change its fields directly to act as the
     * server crediting a payment.
     */
    private ApiCommands.Account account;
    private CoinManager coins;

    /** Before the application is created, as the start (StartApp) does. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // UserSession and CoinManager are singletons that outlive a single test, so their state is
        // cleared before each registration. Zeroing the coin count matters because openMarket
        // waits for the local count to equal the server's 20, and a count left at 20 would let
        // that wait pass before any sync ran.
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        session.userId = null;
        session.coinLevel = 0;
        session.ownedKeys.clear();
        coins = CoinManager.getInstance(RuntimeEnvironment.getApplication());
        coins.setCoinCount(0);
        // register fills session.userId, which the next line uses as the key to find the new
        // account on the server, so the lookup must come after it.
        AccountTest.register(Robolectric.buildActivity(LoginActivity.class).setup().get());
        account = server.api.accounts.get(session.userId);
    }

    @After
    public void tearDown() {
        // Clears the hooks so the next test gets the default answers: with no nonce the Braintree
        // sheet answers cancel, and with no status the Alipay sheet answers unpaid.
        PayTask.testResultStatus = null;
        PayPal.testNonce = null;
    }

    /** Runs the main looper, its clock moving on, until done answers true (at most 20 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        Waits.waitFor(done, 20000, 100);
    }

    /** The market as it opens: its coin sync has brought the local balance to the server's. */
    private CoinMarketActivity openMarket() throws Exception {
        CoinMarketActivity market = Robolectric.buildActivity(CoinMarketActivity.class).setup().get();
        // Holds until the market's sync has run; on a new account both sides then read 20.
        waitFor(() -> coins.getCoinCount() == account.coins);
        return market;
    }

    private static void installAlipay(CoinMarketActivity market) {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.name = "Alipay";
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.applicationInfo = new ApplicationInfo();
        alipay.activityInfo.applicationInfo.packageName = alipay.activityInfo.packageName;
        shadowOf(market.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    private static String dialogMessage() {
        // Returns null while no alert dialog has been shown yet, so waitFor conditions that call
        // equals on a constant never throw.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void marketListsPackagesAndUnpaidPaymentsLeaveTheBalance() throws Exception {
        CoinMarketActivity market = openMarket();
        GridView grid = market.findViewById(R.id.gview);
        // Six packages are listed; the third one (index 2) sells 100 coins for $ 8.0, and it is
        // the one selected before paying.
        assertEquals(6, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(2, null, grid);
        assertEquals("100 Coins", ((TextView) row.findViewById(R.id.coins)).getText().toString());
        assertEquals("$ 8.0", ((TextView) row.findViewById(R.id.price)).getText().toString());
        grid.performItemClick(row, 2, 2);

        // PayPal: the token comes from its https:// host, the Braintree sheet answers cancel: no order.
        int orders = account.history.size();
        market.findViewById(R.id.paypal).performClick();
        // The PayPal click shows a ProgressDialog at once. The dialog closes when the token fetch
        // and the sheet's answer are done, and its last message is the cancel text.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals(market.getString(R.string.cancel), shadowOf(progress).getMessage().toString());
        assertEquals(orders, account.history.size());

        // Before installAlipay the click stops at the uninstall toast; after it, the payment runs
        // and, with no status hook set, answers unpaid with an empty toast.
        market.findViewById(R.id.alipay).performClick();
        assertEquals(market.getString(R.string.alipay_uninstall), ShadowToast.getTextOfLatestToast());
        installAlipay(market);
        market.findViewById(R.id.alipay).performClick();
        waitFor(() -> "".equals(ShadowToast.getTextOfLatestToast())); // the Alipay sheet answered unpaid
        // Index 0 holds the newest order, and its coins field carries the 8.00 price of the
        // selected package. The balance stays at the register bonus of 20 on the server and
        // locally.
        assertEquals("8.00", account.history.get(0).get("coins").getAsString());
        assertEquals(20, account.coins);
        assertEquals(20, coins.getCoinCount());
    }

    /** The dialog is drawn each frame (native graphics), so a message set off the UI thread fails as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void payPalWithANonceRecordsAnUnpaidOrderAndLeavesTheBalance() throws Exception {
        CoinMarketActivity market = openMarket();
        // With a nonce the PayPal flow gets past the sheet and records an order of type "2". The
        // server still marks that order unpaid, so the balance stays 20.
        PayPal.testNonce = "nonce-from-test";
        market.findViewById(R.id.paypal).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("The PayPal payment was not completed", shadowOf(progress).getMessage().toString());
        assertTrue(account.history.get(0).get("description").getAsString().endsWith("(unpaid)"));
        assertEquals("2", account.history.get(0).get("type").getAsString());
        assertEquals(20, account.coins);
        assertEquals(20, coins.getCoinCount());
    }

    @Test
    public void paidAlipayRunsTheSuccessPathAndTheCoinSync() throws Exception {
        // Ads start switched on, so the final assertion shows that the sync turned them off.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDelAds(false);
        CoinMarketActivity market = openMarket();
        installAlipay(market);
        // The payment notice reaches the server: it credits the account (coins, free uses, no ads, music).
        account.coins += 100;
        // These fields are set before the click, so the sync after the payment finds 20 + 100 =
        // 120 coins, 3 free uses, no ads and music 103 owned.
        account.speaker = 3;
        account.delads = true;
        account.musicids.add("103");
        // The Alipay sheet answers with status "9000", which this test expects to take the paid
        // path.
        PayTask.testResultStatus = "9000";
        market.findViewById(R.id.alipay).performClick();
        // hasPaid("103") turning true marks the end of the sync, so the checks below see every
        // synced field.
        waitFor(() -> UserSession.getInstance(market).hasPaid("103")); // the sync's last step
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertEquals(120, UserSession.getInstance(market).coinLevel);
        assertEquals(120, coins.getCoinCount());
        assertEquals(3, coins.getFreeCount());
        assertTrue(AppSettings.getInstance(market).isDelAds());
    }

    @Test
    public void giftCardAddsItsCoinsOnce() throws Exception {
        CoinMarketActivity market = openMarket();
        // The card is worth 500: the first activation shows the pay_coins message for 500 and
        // brings the balance to 20 + 500 = 520.
        server.api.addGiftCard("GIFT-0500-TEST", 500);
        ((TextView) market.findViewById(R.id.coin_edittext)).setText("GIFT-0500-TEST");
        market.findViewById(R.id.activation_btn).performClick();
        waitFor(() -> market.getString(R.string.pay_coins, 500).equals(dialogMessage()));
        waitFor(() -> coins.getCoinCount() == 520);

        // Activating the same code again is refused with the already-used message, and an unknown
        // code gets its own message; neither changes the server balance of 520.
        market.findViewById(R.id.activation_btn).performClick();
        waitFor(() -> "This gift card has already been used".equals(dialogMessage()));
        ((TextView) market.findViewById(R.id.coin_edittext)).setText("GIFT-9999-NONE");
        market.findViewById(R.id.activation_btn).performClick();
        waitFor(() -> "Unknown gift card".equals(dialogMessage()));
        assertEquals(520, account.coins);
    }

    @Test
    public void giftCardPageOpensForTheSignedInUser() throws Exception {
        CoinMarketActivity market = openMarket();
        market.findViewById(R.id.giftcard_layout).performClick();
        GiftcardWebActivity page = AccountTest.next(market, GiftcardWebActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.giftcard_webview)).getLastLoadedUrl();
        // The page is loaded with the signed-in user's id and session id as its closing query
        // parameters.
        assertTrue(url, url.endsWith("?userid=" + account.userid + "&sid=" + account.sid));
    }

    @Test
    public void orderHistoryListsTheAccountsOrdersOrTheEmptyLayout() throws Exception {
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.work_list);
        waitFor(() -> list.getAdapter() != null);
        // A new account's history holds only the register bonus, which row 0 shows as +20 with its
        // description.
        assertEquals(account.history.size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("+20", ((TextView) row.findViewById(R.id.coins)).getText().toString());
        assertEquals("Register bonus", ((TextView) row.findViewById(R.id.desc)).getText().toString());

        // With no signed-in user, the new screen shows the empty layout and the empty_bill hint in
        // place of the list, and it stays open instead of finishing.
        UserSession.getInstance(history).userId = null;
        OrderHistoryActivity empty = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                && empty.findViewById(R.id.work_list).getVisibility() == View.GONE);
        assertEquals(empty.getString(R.string.empty_bill),
                ((TextView) empty.findViewById(R.id.hint)).getText().toString());
        assertFalse(empty.isFinishing());
    }
}
