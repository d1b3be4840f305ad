/*
 * Keeps the locally stored coin count, free count, ad-removal flag and session token in step with
 * the server for the logged-in user. Both sync methods send the current local values through
 * UpdateCoinsInfoApi. On success they overwrite UserSession, CoinManager and AppSettings from the
 * reply, save the session and send a user-info update action; syncPayInfoForOrder also passes an
 * order number and order info. verifyPayStatus compares the session's coin level with CoinBalance
 * and then either resets local values or starts a sync. One shared instance keeps the first
 * context given to getInstance.
 */
package com.my.texttomp3.bl.payment;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.business.bizinterface.UpdateCoinsInfoApi;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.util.log.DebugLog;

public class PayInfoManager {
    private static PayInfoManager instance;
    private Context context;
    UpdateCoinsInfoApi payClient;

    public interface PayInfoCallback {
        void onFailure(String message);

        void onSuccess();
    }

    private PayInfoManager(Context context) {
        this.context = context;
        this.payClient = new UpdateCoinsInfoApi(this.context);
    }

    /**
     * The first context is kept for the singleton's lifetime; later arguments are ignored.
     */
    public static synchronized PayInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new PayInfoManager(context);
        }
        return instance;
    }

    /**
     * Does nothing unless a user is logged in. The request sends the account, the token and the
     * local coin level, coin count, free count and ad flag, with null order fields.
     */
    public void syncPayInfo() {
        if (!UserSession.getInstance(this.context).isLogin()) {
            return;
        }
        this.payClient.updateCoinsInfo(new UpdateCoinsInfoApi.UpdateCoinsInfoCallback() {
            @Override
            public void onFailure(String message) {
                // Failures are only logged and leave local values unchanged.
                DebugLog.log("PayInfoManage", "onFailed");
            }

            @Override
            public void onSuccess(String delAds, String coins, String extraInfo, String freeCount, String token) {
                DebugLog.log("PayInfoManage", "onSuccess");
                // The token is set before parsing, so a non-numeric coins or freeCount throws
                // NumberFormatException after the token has changed but before anything is saved.
                UserSession.getInstance(PayInfoManager.this.context).sessionToken = token;
                UserSession.getInstance(PayInfoManager.this.context).coinLevel = Integer.parseInt(coins);
                CoinManager.getInstance(PayInfoManager.this.context).setCoinCount(Integer.parseInt(coins));
                CoinManager.getInstance(PayInfoManager.this.context).setFreeCount(Integer.parseInt(freeCount));
                // Only "1" turns ad removal on; any other reply leaves the stored flag as it is,
                // so these syncs never clear it.
                if (delAds.equals("1")) {
                    AppSettings.getInstance(PayInfoManager.this.context).setDelAds(true);
                }
                UserSession.getInstance(PayInfoManager.this.context).setExtraInfo(extraInfo);
                // The session is saved only after every field is set, and then the update action
                // is sent through UserFragment.sendAction.
                UserSession.getInstance(PayInfoManager.this.context).save();
                UserFragment.sendAction("texttomp3_user_info_update");
            }
        }, UserSession.getInstance(this.context).getAccount(), UserSession.getInstance(this.context).sessionToken, String.format("", Integer.valueOf(UserSession.getInstance(this.context).coinLevel)), String.format("", Integer.valueOf(CoinManager.getInstance(this.context).getCoinCount())), String.format("", Integer.valueOf(CoinManager.getInstance(this.context).getFreeCount())), String.format("", Integer.valueOf(AppSettings.getInstance(this.context).isDelAds() ? 1 : 0)), null, null);
    }

    /**
     * Same request and reply handling as syncPayInfo, except that orderNo and orderInfo fill the
     * last two arguments and failure logs include the message.
     */
    public void syncPayInfoForOrder(String orderNo, String orderInfo) {
        if (!UserSession.getInstance(this.context).isLogin()) {
            return;
        }
        this.payClient.updateCoinsInfo(new UpdateCoinsInfoApi.UpdateCoinsInfoCallback() {
            @Override
            public void onFailure(String message) {
                DebugLog.log("PayInfoManage", "onFailed " + message);
            }

            @Override
            public void onSuccess(String delAds, String coins, String extraInfo, String freeCount, String token) {
                DebugLog.log("PayInfoManage", "onSuccess");
                UserSession.getInstance(PayInfoManager.this.context).sessionToken = token;
                UserSession.getInstance(PayInfoManager.this.context).coinLevel = Integer.parseInt(coins);
                CoinManager.getInstance(PayInfoManager.this.context).setCoinCount(Integer.parseInt(coins));
                CoinManager.getInstance(PayInfoManager.this.context).setFreeCount(Integer.parseInt(freeCount));
                if (delAds.equals("1")) {
                    AppSettings.getInstance(PayInfoManager.this.context).setDelAds(true);
                }
                UserSession.getInstance(PayInfoManager.this.context).setExtraInfo(extraInfo);
                UserSession.getInstance(PayInfoManager.this.context).save();
                UserFragment.sendAction("texttomp3_user_info_update");
            }
        }, UserSession.getInstance(this.context).getAccount(), UserSession.getInstance(this.context).sessionToken, String.format("", Integer.valueOf(UserSession.getInstance(this.context).coinLevel)), String.format("", Integer.valueOf(CoinManager.getInstance(this.context).getCoinCount())), String.format("", Integer.valueOf(CoinManager.getInstance(this.context).getFreeCount())), String.format("", Integer.valueOf(AppSettings.getInstance(this.context).isDelAds() ? 1 : 0)), orderNo, orderInfo);
    }

    public void verifyPayStatus(PayInfoCallback payInfoCallback) {
        // When the session's coin level equals CoinBalance's level, the local coin and free counts
        // go to zero, ad removal is turned off and the callback succeeds at once.
        if (UserSession.getInstance(this.context).coinLevel == CoinBalance.getInstance(this.context).getLevel()) {
            CoinManager.getInstance(this.context).setCoinCount(0);
            CoinManager.getInstance(this.context).setFreeCount(0);
            AppSettings.getInstance(this.context).setDelAds(false);
            payInfoCallback.onSuccess();
            return;
        }
        // Otherwise a sync starts, and the callback gets the network-error string at once without
        // waiting for the sync's outcome.
        getInstance(this.context).syncPayInfo();
        payInfoCallback.onFailure(this.context.getString(R.string.network_error));
    }
}
