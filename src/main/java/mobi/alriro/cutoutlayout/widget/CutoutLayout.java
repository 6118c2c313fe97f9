package mobi.alriro.cutoutlayout.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import mobi.alriro.cutoutlayout.view.CutoutView;
import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * The layout that holds the cut-out view and hands on to it.
 */
public class CutoutLayout extends FrameLayout {
    private final CutoutView cutoutView;

    public CutoutLayout(Context context) {
        this(context, null);
    }

    public CutoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cutoutView = new CutoutView(context);
        addView(cutoutView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEditBitmap(Bitmap bitmap) {
        cutoutView.setEditBitmap(bitmap);
    }

    /**
     * True to cut by a drawn loop, false by the shape.
     */
    public void setDraw(boolean drawMode) {
        cutoutView.setDraw(drawMode);
    }

    public boolean isCutoutReady() {
        return cutoutView.isCutoutReady();
    }

    public Bitmap getResultBitmap() {
        return cutoutView.getResultBitmap();
    }

    public void setOnPointerMoveListener(CutoutView.PointerMoveListener listener) {
        cutoutView.setOnPointerMoveListener(listener);
    }

    /**
     * The view takes its touches in its own coordinates, so it needs nothing of the window.
     */
    public void setLocationParam(Activity activity) {
    }

    public void setShapeBitmap(Bitmap shape, int shapeIndex) {
        cutoutView.setShapeBitmap(shape);
    }

    public void setShapeBitmap(String assetPath, int shapeIndex) {
        cutoutView.setShapeBitmap(BitmapUtil.loadAssetBitmap(getContext(), assetPath, 1));
    }
}
