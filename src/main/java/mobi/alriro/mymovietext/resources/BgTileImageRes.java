/*
 * Background resource whose icon is a square filled with the asset image repeated in both
 * directions. The square is 600 pixels on small screens and 800 otherwise. The asset is loaded at
 * full size, painted through a repeating BitmapShader, and then recycled, so only the new square
 * is returned.
 */
package mobi.alriro.mymovietext.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class BgTileImageRes extends BgImageRes {

    public BgTileImageRes() {
    }

    @Override
    public Bitmap getIconBitmap() {
        int size = MyMovieApplication.isSmallScreen ? 600 : 800;

        Bitmap bm = BitmapUtil.loadAssetBitmap(getContext(), iconFileName);

        Bitmap resultBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // If the asset failed to load or is already recycled, the square is still made and is
        // filled with a plain paint that has no pattern.
        if (bm != null && !bm.isRecycled()) {
            BitmapShader bitmapShader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(bitmapShader);
        }
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(resultBmp);
        canvas.drawPaint(paint);

        paint.setShader(null);
        // Drawing has copied the tiles into resultBmp, so the source bitmap can be freed at once.
        if (bm != null && !bm.isRecycled())
            bm.recycle();

        return resultBmp;
    }
}
