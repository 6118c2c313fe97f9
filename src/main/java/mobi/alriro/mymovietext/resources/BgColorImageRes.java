/*
 * Background resource whose icon is a solid colour, drawn on request as a 20 by 20 ARGB bitmap
 * filled with the colour given to setColor.
 */
package mobi.alriro.mymovietext.resources;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BgColorImageRes extends BgImageRes {

    protected int color;

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(color);
        return bmp;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
