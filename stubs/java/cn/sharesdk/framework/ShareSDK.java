// Stand-in for ShareSDK's entry point: hands out the stand-in platforms by name.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /**
     * Does nothing here; in ShareSDK it makes authorizing clear cookies.
     */
    public static void removeCookieOnAuthorize(boolean remove) {
    }
}
