/*
 * Turns one plain colour into a background bitmap.
 */
package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;

/**
 * A background of one colour.
 */
public class StickerIndexRes extends FfResource {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public Bitmap getBitmap() {
        // A new 4 by 4 bitmap filled with the colour is made on every call, so the caller owns it
        // and may recycle it.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
