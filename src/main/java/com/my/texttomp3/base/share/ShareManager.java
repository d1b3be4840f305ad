/*
 * Builds and shows the ShareSDK one-key share dialog for three kinds of content: a WorkItem, a
 * music link and plain text. Each share method creates a new OnekeyShare and fills in a default
 * title, text, links and logo image. It then registers a per-platform customize callback that
 * rewrites the text and image for the platform the user picks. shareItem and shareText report
 * results through the shared platformListener, which forwards to the callback field last set by
 * shareItem; shareMusic installs its own listener bound to the callback passed in. One instance is
 * kept in a static field, and getInstance replaces its context on every call.
 */
package com.my.texttomp3.base.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.mob.MobSDK;
import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.WorkItem;

import java.util.HashMap;

public class ShareManager {
    private Context context;

    /**
     * Process-wide instance created by getInstance; the constructor is also public, and each
     * construction initializes MobSDK.
     */
    private static ShareManager instance;

    /**
     * Set by shareItem and read only when a share result arrives, so a later shareItem redirects
     * the results of an earlier dialog that is still open.
     */
    private ShareCallback callback;

    public ShareManager(Context context) {
        this.context = context;
        MobSDK.init(context);
    }

    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager(context);
        } else {
            // The stored context is replaced by the caller's, so dialogs and strings use the
            // newest one.
            instance.context = context;
        }
        return instance;
    }
    private OnekeyShare shareKit;
    private PlatformActionListener platformListener = new PlatformActionListener() {
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            if (callback != null) {
                // The success text is the share_success format filled in with the chosen
                // platform's name.
                callback.onSuccess(String.format(context.getString(R.string.share_success),
                        platform.getName()));
            }
        }

        public void onError(Platform platform, int i, Throwable throwable) {
            if (callback != null) {
                callback.onFailure(throwable.getMessage());
            }
        }

        public void onCancel(Platform platform, int i) {
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    public void shareItem(WorkItem item, String imgUrl, ShareCallback shareCallback){
        final String title = item.title, desc = item.text;
        callback = shareCallback;
        String shareUrl;
        // Items without a share URL fall back to the site's share page keyed by item id; for
        // example, id 42 gives a URL ending in ?id=42.
        if (item.shareUrl == null) {
            shareUrl = String.format("www.app-site.example/share/index.php?id=%s", item.id);
        } else {
            shareUrl = item.shareUrl;
        }
        final String musicUrl = item.musicUrl;
        String dialogTitle = title, dialogDesc = desc;
        // Title and text must both be null or empty to switch to the app name and the generic
        // description; if only one is empty, both are kept as given.
        if ((title == null || title.isEmpty()) && (desc == null || desc.isEmpty())) {
            dialogTitle = context.getString(R.string.app_name);
            dialogDesc = context.getString(R.string.share_desc);
        }
        // Copied into a final local so the customize callback below can use it.
        final String shareText = dialogDesc;
        final String shareImg = "http://oss.app-site.example/image/sharelogo.png";
        shareKit = new OnekeyShare();
        shareKit.disableSSOWhenAuthorize();
        shareKit.setCallback(platformListener);
        shareKit.setTitle(dialogTitle);
        shareKit.setTitleUrl(shareUrl);
        shareKit.setText(dialogDesc);
        shareKit.setImageUrl(shareImg);
        shareKit.setUrl(shareUrl);
        shareKit.setMusicUrl(musicUrl);
        shareKit.setComment(dialogDesc);
        shareKit.setSite(context.getString(R.string.app_name));
        shareKit.setSiteUrl("http://www.app-site.example");
        shareKit.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                String name = platform.getName();
                // Names are matched by substring, so Wechat also covers names that contain it,
                // such as WechatMoments, and QQ covers any name containing QQ. The checks run in
                // this order and the first match wins.
                if (name.contains("SinaWeibo")) {
                    paramsToShare.setImageUrl(null);
                    // Weibo gets no image and a message with the share link appended.
                    paramsToShare.setText(context.getString(R.string.shareMsg) + shareUrl);
                } else if (name.contains("Wechat")) {
                    paramsToShare.setText(shareText);
                    paramsToShare.setImageUrl(shareImg);
                } else if (name.contains("QZone") || name.contains("QQ")) {
                    paramsToShare.setText(shareText);
                    paramsToShare.setImageUrl(shareImg);
                } else {
                    // Any other platform gets the default message with the link appended, and no
                    // image.
                    paramsToShare.setText(context.getString(R.string.shareMsgDefault) + shareUrl);
                    paramsToShare.setImageUrl(null);
                }
            }
        });
        shareKit.show(context);
    }
    public void shareMusic(final String title, final String imgUrl, final String shareUrl, final String musicUrl, final ShareCallback callback) {
        shareKit = new OnekeyShare();
        shareKit.disableSSOWhenAuthorize();
        // This listener reports only success, with the unformatted share_success text; errors and
        // cancels produce no callback.
        shareKit.setCallback(new PlatformActionListener() {

            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                callback.onSuccess(context.getString(R.string.share_success));
            }

            public void onError(Platform platform, int i, Throwable throwable) {
            }

            public void onCancel(Platform platform, int i) {
            }
        });
        shareKit.setTitle(context.getString(R.string.app_name));
        shareKit.setTitleUrl(shareUrl);
        shareKit.setText(context.getString(R.string.share_desc));
        shareKit.setImageUrl("http://oss.app-site.example/image/sharelogo.png");
        shareKit.setUrl(shareUrl);
        shareKit.setMusicUrl(musicUrl);
        shareKit.setComment(context.getString(R.string.share_desc));
        shareKit.setSite(context.getString(R.string.app_name));
        shareKit.setSiteUrl("http://www.app-site.example");

        shareKit.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Matches exact platform names, unlike the substring checks in shareItem.
                if (!"SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setImageUrl(imgUrl);
                }

                // The four listed platforms get the generic description and the fixed logo; every
                // other platform gets the title followed by the share link, with no image.
                if ("Wechat".equals(platform.getName()) || "WechatMoments".equals(platform.getName())
                        || "QQ".equals(platform.getName()) || "QZone".equals(platform.getName())) {
                    paramsToShare.setText(context.getString(R.string.share_desc));
                    paramsToShare.setImageUrl("http://oss.app-site.example/image/sharelogo.png");
                } else {
                    paramsToShare.setText(title + shareUrl);
                    paramsToShare.setImageUrl(null);
                }
            }
        });
        shareKit.show(context);
    }

    /**
     * The same string is used as the share text, as the music URL and, for QQ, as the title link.
     */
    public void shareText(final String text) {
        shareKit = new OnekeyShare();
        shareKit.disableSSOWhenAuthorize();
        shareKit.setCallback(platformListener);
        shareKit.setText(text);
        shareKit.setMusicUrl(text);
        // WechatMoments, QZone and SinaWeibo are hidden from the platform list for text shares.
        shareKit.addHiddenPlatform("WechatMoments");
        shareKit.addHiddenPlatform("QZone");
        shareKit.addHiddenPlatform("SinaWeibo");
        shareKit.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // QQ shares get the app name as title, the generic description and the logo; other
                // platforms send the raw text alone with no image.
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setTitleUrl(text);
                    shareKit.setMusicUrl(text);
                    paramsToShare.setTitle(context.getString(R.string.app_name));
                    paramsToShare.setText(context.getString(R.string.share_desc));
                    paramsToShare.setImageUrl("http://oss.app-site.example/image/sharelogo.png");
                } else {
                    paramsToShare.setText(text);
                    paramsToShare.setImageUrl(null);
                }
            }
        });
        shareKit.show(context);
    }

    public interface ShareCallback {
        void onCancel();
        void onSuccess(String msg);
        void onFailure(String msg);
    }
}
