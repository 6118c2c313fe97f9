package mobi.alriro.lib.resource;

/**
 * A cut-out shape: a mask picture in the assets.
 */
public class ShapeRes extends BaseRes {
    private String assetPath;

    public String getAssetPath() {
        return assetPath;
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }
}
