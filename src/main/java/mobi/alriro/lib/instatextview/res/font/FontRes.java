/*
 * Names a font by its asset path and builds its Typeface from the app's assets on request.
 */
package mobi.alriro.lib.instatextview.res.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A font kept in the app's assets.
 */
public class FontRes {
    private final String assetPath;

    public FontRes(String assetPath) {
        this.assetPath = assetPath;
    }

    /**
     * A new Typeface is built on every call.
     */
    public Typeface getTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }
}
