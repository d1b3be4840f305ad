// Stand-in for ShareSDK's PlatformDb: the signed-in account of a platform, filled by Platform.showUser.
package cn.sharesdk.framework;

public class PlatformDb {
    String userId, userName, userGender, userIcon;

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserGender() {
        return userGender;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
