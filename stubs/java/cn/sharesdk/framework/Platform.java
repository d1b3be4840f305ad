// Stand-in for ShareSDK's Platform (Mob's SDK is not served; sign-in and sharing are outside services):
// showUser signs in one plain, stable user of this platform (the same one each time for a platform
// name), fills the PlatformDb with it and answers onComplete.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Always false here; ShareSDK reports whether a stored authorization is still valid.
     */
    public boolean isAuthValid() {
        return false;
    }

    public void removeAccount(boolean removeCookie) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        // No network call: a fixed user built from the platform name is stored and onComplete gets
        // an empty map, unlike ShareSDK.
        String key = name.toLowerCase(Locale.US);
        db.userId = key + "-user-1";
        db.userName = name + " User";
        db.userGender = "m";
        db.userIcon = "http://avatar.signin.example/" + key + ".png";
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onComplete(this, ACTION_USER_INFOR, new HashMap<>());
            }
        });
    }

    /** What is shared to one platform; the share sheet fills it and lets the app change it. */
    public static class ShareParams {
        String title, text, titleUrl, imageUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
