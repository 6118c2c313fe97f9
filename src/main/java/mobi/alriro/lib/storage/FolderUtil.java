package mobi.alriro.lib.storage;

/**
 * Names the app's folder on external storage.
 */
public class FolderUtil {

    /**
     * The last part of the package name, e.g. "mymovietext" for "mobi.alriro.mymovietext".
     */
    public static String getFolderName(String packageName) {
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
