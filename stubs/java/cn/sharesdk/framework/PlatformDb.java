// Stand-in for ShareSDK's PlatformDb: the signed-in account of a platform; as no one signs in here, it is empty.
package cn.sharesdk.framework;

public class PlatformDb {
    public String getUserName() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public String getUserGender() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }
}
