package mobi.alriro.lib.platform;

/**
 * The apps a file can be shared to, by package.
 */
public enum SharePlatform {
    YOUTUBE("com.google.android.youtube"),
    INSTAGRAM("com.instagram.android"),
    WHATSAPP("com.whatsapp"),
    WECHAT("com.tencent.mm"),
    WEIBO("com.sina.weibo"),
    YOUKU("com.youku.phone");

    public final String packageName;

    SharePlatform(String packageName) {
        this.packageName = packageName;
    }
}
