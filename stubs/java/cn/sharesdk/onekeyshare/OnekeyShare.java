// Stand-in for ShareSDK's OnekeyShare share sheet (Mob's SDK is not served; the platforms are outside services):
// show() lists the platforms not hidden; choosing one hands it the content, and the platform answers
// that it was shared (onComplete).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare {
    private final List<String> platforms = new ArrayList<>(Arrays.asList(
            "Wechat", "WechatMoments", "QQ", "QZone", "SinaWeibo", "Facebook", "Twitter"));
    private final Platform.ShareParams params = new Platform.ShareParams();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void disableSSOWhenAuthorize() {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void addHiddenPlatform(String name) {
        platforms.remove(name);
    }

    public void setTitle(String title) {
        params.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        params.setTitleUrl(titleUrl);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setImageUrl(String imageUrl) {
        params.setImageUrl(imageUrl);
    }

    /**
     * This and the next four setters keep nothing in this stub; OnekeyShare passes them on to the
     * platforms.
     */
    public void setUrl(String url) {
    }

    public void setMusicUrl(String musicUrl) {
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        final String[] names = platforms.toArray(new String[0]);
        new AlertDialog.Builder(context).setItems(names, (dialog, which) -> {
            Platform platform = ShareSDK.getPlatform(names[which]);
            if (customizeCallback != null) {
                customizeCallback.onShare(platform, params);
            }
            // Reports success without sending anything, unlike OnekeyShare, where the chosen
            // platform shares and then answers.
            if (callback != null) {
                callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<>());
            }
        }).show();
    }
}
