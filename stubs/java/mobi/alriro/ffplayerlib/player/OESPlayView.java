package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.View;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;
import mobi.alriro.lib.filter.gpu.display.surface.TextureListener;

/**
 * Stand-in for the OpenGL view that draws the player's frames from an external texture through
 * the filters, which the JVM host cannot run. It draws the player's current frame as a plain
 * bitmap, laid out as set, with no filter, and gives the code the texture callback that it waits
 * for once it is attached.
 */
public class OESPlayView extends View implements FrameListener {
    public final OESPlayView renderView = this;
    private volatile Bitmap frame;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int videoWidth, videoHeight, rotation;
    private float boxWidth, boxHeight, widthScale = 1, heightScale = 1;
    private boolean flipH, flipV;

    public OESPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OESPlayView getRenderer() {
        return this;
    }

    /**
     * Lets the texture go, as the surface does when the screen pauses.
     */
    public void release() {
        frame = null;
    }

    public void setTextureListener(final TextureListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onTextureCreated(1, new SurfaceTexture(1));
            }
        });
    }

    @Override
    public void onFrameAvailable(Bitmap frame) {
        this.frame = frame;
        postInvalidate();
    }

    public void setValidWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    public void setValidHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    public void setDisplayLayout(int videoWidth, int videoHeight, float boxWidth, float boxHeight,
                                 int rotation, int extraRotation, boolean flipH, boolean flipV) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.rotation = rotation + extraRotation;
        this.flipH = flipH;
        this.flipV = flipV;
        postInvalidate();
    }

    public void setVideoFilter(GpuEffectFilter filter) {
    }

    public void setEffectFilter(GpuEffectFilter filter) {
    }

    public void setUseVignetteFilter(boolean vignette) {
    }

    /**
     * The shown part of the frame, flipped and turned, fitted inside the box at the middle of the
     * view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap shown = frame;
        if (shown == null || boxWidth <= 0 || boxHeight <= 0) {
            return;
        }
        boolean turned = rotation % 180 != 0;
        float w = videoWidth * widthScale, h = videoHeight * heightScale;
        float shownWidth = turned ? h : w, shownHeight = turned ? w : h;
        float scale = Math.min(boxWidth / shownWidth, boxHeight / shownHeight);
        matrix.setTranslate(-videoWidth / 2f, -videoHeight / 2f);
        matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.save();
        canvas.clipRect((getWidth() - shownWidth * scale) / 2, (getHeight() - shownHeight * scale) / 2,
                (getWidth() + shownWidth * scale) / 2, (getHeight() + shownHeight * scale) / 2);
        canvas.drawBitmap(shown, matrix, paint);
        canvas.restore();
    }
}
