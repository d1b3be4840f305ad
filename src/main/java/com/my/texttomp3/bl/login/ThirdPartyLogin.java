/*
 * Runs third-party sign-in through ShareSDK for Twitter, Facebook and WeChat, then passes the
 * profile the platform returns to the app's own login service. Each loginWith method logs a start
 * event, removes any stored account for that platform, registers a PlatformActionListener and
 * calls showUser. On completion, that listener posts the Platform to the shared handler with a
 * code: 1 for WeChat, 2 for Facebook, 3 for Twitter. The handler calls ThirdPartyLoginApi with the
 * matching channel tag and reports the server's answer to the listener held in the shared field,
 * syncing pay info on success. Errors and cancels end inside the platform listener and send the
 * login-complete action to UserFragment.
 */
package com.my.texttomp3.bl.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.MobSDK;
import com.my.util.log.DebugLog;
import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.ThirdPartyLoginApi;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.ui.main.fragment.UserFragment;

import java.util.HashMap;

public class ThirdPartyLogin {

    /**
     * Overwritten by every loginWith call and read by the handler only when the server answers, so
     * the result goes to whichever listener was set last.
     */
    private LoginListener listener;
    /**
     * Kept from the first getInstance call only; later callers' contexts are not stored. It is
     * used for MobSDK, event logging, string lookup and the API and pay-info calls.
     */
    private Context context;

    private static ThirdPartyLogin instance;

    /**
     * Private, so getInstance alone builds the object, which makes MobSDK.init run only once, when
     * the singleton is first created.
     */
    private ThirdPartyLogin(Context context) {
        this.context = context;
        //注册应用
        MobSDK.init(this.context);
    }


    /**
     * Synchronized lazy creation: the first caller's context is stored, and the same object is
     * returned afterwards whatever context is passed.
     */
    public static synchronized ThirdPartyLogin getInstance(Context context) {
        if (instance == null) {
            instance = new ThirdPartyLogin(context);
        }


        return instance;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first calls getInstance, and handleMessage runs there rather than on whatever thread
     * ShareSDK delivers onComplete on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always the Platform put there by one of the onComplete callbacks; its db
            // holds the profile that showUser fetched.
            final Platform platForm = (Platform) msg.obj;
            // A new API object is made per message; the callbacks read the listener field at reply
            // time, not when the login started.
            ThirdPartyLoginApi logic = new ThirdPartyLoginApi(context);
            switch (msg.what) {
                // Code 1 comes from loginWithWechat. The arguments are the channel tag, the
                // platform user name, the user id, the user name again, the gender, four empty
                // strings and the icon.
                case 1:
                    logic.thirdPartyLogin(new ThirdPartyLoginApi.ThirdPartyLoginCallback() {
                                              @Override
                                              public void onSuccess(String str) {
                                                  // The listener is told before syncPayInfo is called.
                                                  // On failure the server's message is passed through
                                                  // unchanged, and no login-complete action is sent
                                                  // from here.
                                                  listener.onSuccess();
                                                  PayInfoManager.getInstance(context).syncPayInfo();
                                              }

                                              @Override
                                              public void onFailure(String str) {
                                                  listener.onFailure(str);
                                              }
                                          },
                            "weixin", platForm.getDb().getUserName(),
                            platForm.getDb().getUserId(), platForm.getDb().getUserName(), platForm
                                    .getDb().getUserGender(), "",
                            "", "", "", platForm.getDb().getUserIcon());
                    break;
                // Code 2 comes from loginWithFacebook; it sends the same arguments with the
                // facebook tag.
                case 2:
                    logic.thirdPartyLogin(new ThirdPartyLoginApi.ThirdPartyLoginCallback() {
                                              @Override
                                              public void onSuccess(String str) {
                                                  listener.onSuccess();
                                                  PayInfoManager.getInstance(context).syncPayInfo();
                                              }

                                              @Override
                                              public void onFailure(String str) {
                                                  listener.onFailure(str);
                                              }
                                          },
                            "facebook", platForm.getDb().getUserName(),
                            platForm.getDb().getUserId(), platForm.getDb().getUserName(), platForm
                                    .getDb().getUserGender(), "",
                            "", "", "", platForm.getDb().getUserIcon());
                    break;
                // Code 3 comes from loginWithTwitter; it sends the same arguments with the twitter
                // tag.
                case 3:
                    logic.thirdPartyLogin(new ThirdPartyLoginApi.ThirdPartyLoginCallback() {
                                              @Override
                                              public void onSuccess(String str) {
                                                  listener.onSuccess();
                                                  PayInfoManager.getInstance(context).syncPayInfo();
                                              }

                                              @Override
                                              public void onFailure(String str) {
                                                  listener.onFailure(str);
                                              }
                                          },
                            "twitter", platForm.getDb().getUserName(),
                            platForm.getDb().getUserId(), platForm.getDb().getUserName(), platForm
                                    .getDb().getUserGender(), "",
                            "", "", "", platForm.getDb().getUserIcon());
                    break;
                // Other codes are ignored; none of the senders in this class uses them.
                default:
                    break;
            }
        }
    };

    /**
     * Starts the Twitter sign-in. The listener later gets onSuccess or onFailure, or no call at
     * all if the user cancels.
     */
    public void loginWithTwitter(final LoginListener listener) {

        this.listener = listener;

        // The event name is thirdLoginStart, the current locale, a space and the platform name;
        // the matching end event adds the elapsed time.
        EventLogger.logEvent(context, "thirdLoginStart" + com.my.util.LocaleFlags.getCurrentLocale() + " " + Twitter
                .NAME);
        // elapsedRealtime is monotonic, so the duration logged in onComplete is unaffected by
        // wall-clock changes; for example, a start at 12000 and completion at 15500 logs 3500 ms.
        final  long startTime = SystemClock.elapsedRealtime();

        // Removing the stored account first means showUser cannot reuse the previous account's
        // saved credentials.
        this.logoutTwitter();

        Platform platform = ShareSDK.getPlatform(Twitter.NAME);

        // Must be set before showUser, which reports its outcome through this listener.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                EventLogger.logEvent(context, "thirdLoginFailure" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Twitter.NAME + " Error: " + throwable.getMessage());
                // The throwable reaches only the event log; the listener always gets the generic
                // network_error string.
                listener.onFailure(context.getString(R.string.network_error));
                // Sent on error and on cancel; after onComplete, the handler path reports through
                // the listener instead.
                UserFragment.sendAction("texttomp3_login_complete");
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // No space is put before Spend time, so the name ends like TwitterSpend time:
                // 3500.
                EventLogger.logEvent(context, "thirdLoginEnd" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Twitter.NAME + "Spend time: " + (SystemClock.elapsedRealtime() -
                        startTime));
                DebugLog.info("ThirdPartLogin", "UserName:" + platform.getDb().getUserName() +
                        "UserId:" + platform.getDb().getUserId() + "UserIcon:" + platform.getDb().getUserIcon() +
                        "UserGender:" + platform.getDb().getUserGender());
                // Hands the Platform to the handler with code 3, so the server login runs on the
                // handler's thread.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = platform;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // The listener is not called on cancel; only the completion action goes out.
                DebugLog.info("ThirdPartLogin", "onCancel");
                UserFragment.sendAction("texttomp3_login_complete");
            }
        });
        platform.showUser(null);
    }

    /**
     * Same flow as loginWithTwitter, with code 2 and an extra cleanup step before authorizing.
     */
    public void loginWithFacebook(final LoginListener listener) {
        EventLogger.logEvent(context, "thirdLoginStart" + com.my.util.LocaleFlags.getCurrentLocale() + " " +
                Facebook.NAME);
        final  long startTime = SystemClock.elapsedRealtime();

        DebugLog.debug("ThirdPartLogin", "enter");
        this.listener = listener;
        this.logoutFacebook();
        Platform platform = ShareSDK.getPlatform(Facebook.NAME);
        // Even after logoutFacebook, a still-valid authorization has its account removed again,
        // and ShareSDK is asked to clear cookies on authorization so the web login does not reuse
        // an earlier session.
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
            ShareSDK.removeCookieOnAuthorize(true);
        }
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                EventLogger.logEvent(context, "thirdLoginFailure" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Facebook.NAME + " Error: " + throwable.getMessage());
                listener.onFailure(context.getString(R.string.network_error));
                UserFragment.sendAction("texttomp3_login_complete");
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                EventLogger.logEvent(context, "thirdLoginEnd" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Facebook.NAME + "Spend time: " + (SystemClock.elapsedRealtime() -
                        startTime));
                DebugLog.debug("ThirdPartLogin", "UserName:" + platform.getDb().getUserName() +
                        "UserId:" + platform.getDb().getUserId() + "UserIcon:" + platform.getDb()
                        .getUserIcon());
                Message msg = new Message();
                // Code 2 routes the Platform to the handler's facebook branch.
                msg.what = 2;
                msg.obj = platform;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                DebugLog.debug("ThirdPartLogin", "onCancel");
                UserFragment.sendAction("texttomp3_login_complete");
            }
        });
        platform.showUser(null);
    }

    /**
     * Same flow as loginWithTwitter, sending code 1 to the handler.
     */
    public void loginWithWechat(final LoginListener listener) {
        EventLogger.logEvent(context, "thirdLoginStart" + com.my.util.LocaleFlags.getCurrentLocale() + " " + Wechat.NAME);
        final  long startTime = SystemClock.elapsedRealtime();

        this.listener = listener;
        this.logoutWechat();
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);

        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                EventLogger.logEvent(context, "thirdLoginFailure" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Wechat.NAME + " Error: " + throwable.getMessage());
                listener.onFailure(context.getString(R.string.network_error));
                UserFragment.sendAction("texttomp3_login_complete");
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                EventLogger.logEvent(context, "thirdLoginEnd" + com.my.util.LocaleFlags.getCurrentLocale() +
                        " " + Wechat
                        .NAME + "Spend time: " + (SystemClock.elapsedRealtime() -
                        startTime));
                DebugLog.debug("ThirdPartLogin", "UserName:" + platform.getDb().getUserName() +
                        "UserId:" + platform.getDb().getUserId() + "UserIcon:" + platform.getDb()
                        .getUserIcon());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = platform;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Unlike the other two platforms, nothing is logged on cancel here; only the
                // completion action is sent.
                UserFragment.sendAction("texttomp3_login_complete");
            }
        });

        platform.showUser(null);
    }

    /**
     * Each logout removes that platform's stored account through ShareSDK; the loginWith methods
     * call these before authorizing.
     */
    public void logoutTwitter() {
        ShareSDK.getPlatform(Twitter.NAME).removeAccount(true);
    }

    public void logoutFacebook() {
        ShareSDK.getPlatform(Facebook.NAME).removeAccount(true);
    }

    public void logoutWechat() {
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
    }


    /**
     * Receives the app-level login result: onSuccess after the server accepts the profile, or
     * onFailure with either the server's message or the network_error string.
     */
    public interface LoginListener {

        public void onSuccess();

        public void onFailure(String str);

    }
}
