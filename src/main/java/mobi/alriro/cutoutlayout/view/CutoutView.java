/*
 * Shows a picture scaled to fit and centred, and lets the finger either draw a closed loop or drag
 * a shape mask. getResultBitmap maps that loop or shape back onto the picture's own pixels, keeps
 * the picture only where the mask covers it, and crops to the mask's bounds. layoutPicture sets
 * imageMatrix and the shape's starting rectangle whenever the picture, the shape or the view size
 * changes. onTouchEvent edits the path or shapeRect in view coordinates, and onDraw and
 * getResultBitmap both read them. The picture and shape setters and getResultBitmap share the
 * view's lock.
 */
package mobi.alriro.cutoutlayout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the picture fitted in the view, and takes either a loop drawn with the finger or a
 * shape mask that the finger moves; the result is the picture inside it, clear outside, cropped to
 * it.
 */
public class CutoutView extends View {

    /**
     * Called on every finger move, before the loop or the shape is updated.
     */
    public interface PointerMoveListener {
        void onPointerMove();
    }

    /**
     * Picture being cut; onDraw draws nothing while it is null or recycled.
     */
    private Bitmap editBitmap;
    /**
     * Mask for shape mode: where its pixels have alpha, the picture is kept, after the mask is
     * stretched into shapeRect.
     */
    private Bitmap shapeBitmap;
    /** Picture to view. */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Loop in view coordinates; it is cleared on each touch down in draw mode and on each new
     * picture.
     */
    private final Path path = new Path();
    /**
     * Points added since the last touch down; isCutoutReady needs more than two, so a cut takes at
     * least three points.
     */
    private int pathPoints;
    /**
     * Shape's place in view coordinates, moved by finger deltas in shape mode.
     */
    private final RectF shapeRect = new RectF();
    private boolean drawMode = true;
    /**
     * Position of the previous event, kept to give the shape's drag delta.
     */
    private float lastX, lastY;
    private PointerMoveListener listener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint();

    public CutoutView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.parseColor("#ff3f80"));
        // The preview shape is drawn at 160 of 255 opacity so the picture shows through;
        // getResultBitmap draws it with no paint, fully opaque.
        shapePaint.setAlpha(160);
    }

    public synchronized void setEditBitmap(Bitmap bitmap) {
        editBitmap = bitmap;
        path.reset();
        pathPoints = 0;
        layoutPicture();
    }

    public void setDraw(boolean drawMode) {
        this.drawMode = drawMode;
        invalidate();
    }

    public synchronized void setShapeBitmap(Bitmap shape) {
        shapeBitmap = shape;
        layoutPicture();
    }

    public void setOnPointerMoveListener(PointerMoveListener listener) {
        this.listener = listener;
    }

    public boolean isCutoutReady() {
        return editBitmap != null && (drawMode ? pathPoints > 2 : shapeBitmap != null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPicture();
    }

    /**
     * Fits the picture in the view and puts the shape in its middle, half its shorter side wide.
     */
    private void layoutPicture() {
        // Skipped until the view has a width; onSizeChanged runs it again once the view is laid
        // out.
        if (editBitmap != null && getWidth() > 0) {
            // Example: a 2000×1000 picture in a 1000×1000 view gives a scale of min(0.5, 1) = 0.5,
            // so it is shown 1000×500 and moved down by 250.
            float scale = Math.min(getWidth() / (float) editBitmap.getWidth(), getHeight() / (float) editBitmap.getHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - editBitmap.getWidth() * scale) / 2, (getHeight() - editBitmap.getHeight() * scale) / 2);
            // In that example, side = min(2000, 1000) × 0.5 / 2 = 250, a 250-pixel square centred
            // in the view.
            float side = Math.min(editBitmap.getWidth(), editBitmap.getHeight()) * scale / 2;
            shapeRect.set(getWidth() / 2f - side / 2, getHeight() / 2f - side / 2, getWidth() / 2f + side / 2, getHeight() / 2f + side / 2);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (drawMode) {
                path.reset();
                path.moveTo(event.getX(), event.getY());
                pathPoints = 1;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (listener != null) {
                listener.onPointerMove();
            }
            if (drawMode) {
                path.lineTo(event.getX(), event.getY());
                pathPoints++;
            } else {
                // Each move shifts the shape by the distance since the previous event; lastX and
                // lastY are set on touch down too, so the first move measures from the touch
                // point.
                shapeRect.offset(event.getX() - lastX, event.getY() - lastY);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && drawMode) {
            // Closing joins the last point to the first so the fill in getResultBitmap covers a
            // closed area.
            path.close();
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editBitmap == null || editBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(editBitmap, imageMatrix, null);
        if (drawMode) {
            canvas.drawPath(path, linePaint);
        } else if (shapeBitmap != null) {
            canvas.drawBitmap(shapeBitmap, null, shapeRect, shapePaint);
        }
    }

    /**
     * A new bitmap of the picture inside the loop or the shape, clear outside, cropped to it.
     */
    public synchronized Bitmap getResultBitmap() {
        // The inverse matrix maps view coordinates to picture pixels, so the loop or shape lands
        // on the right pixels of a result the picture's full size.
        Matrix toPicture = new Matrix();
        imageMatrix.invert(toPicture);
        Bitmap result = Bitmap.createBitmap(editBitmap.getWidth(), editBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.save();
        canvas.concat(toPicture);
        RectF bounds = new RectF();
        if (drawMode) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A default paint fills the inside of the path opaquely, which makes the mask.
            canvas.drawPath(path, fill);
            path.computeBounds(bounds, true);
        } else {
            canvas.drawBitmap(shapeBitmap, null, shapeRect, null);
            bounds.set(shapeRect);
        }
        // Dropping the inverse matrix lets the picture be drawn at its own pixels from 0,0.
        canvas.restore();
        Paint inside = new Paint();
        // SRC_IN keeps the picture's pixels only where the mask has alpha, scaled by that alpha;
        // everywhere else stays clear.
        inside.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(editBitmap, 0, 0, inside);
        // Bounds move from view to picture pixels: with scale 0.5 and a shift of 250 down, view
        // (100,300)-(300,500) becomes picture (200,100)-(600,500).
        toPicture.mapRect(bounds);
        Rect crop = new Rect();
        // roundOut widens to whole pixels so partly covered edge pixels are kept.
        bounds.roundOut(crop);
        // When the mask lies wholly outside the picture, the uncropped, all-clear result is
        // returned.
        if (!crop.intersect(0, 0, result.getWidth(), result.getHeight())) {
            return result;
        }
        Bitmap cropped = Bitmap.createBitmap(result, crop.left, crop.top, crop.width(), crop.height());
        // createBitmap may hand back the source itself when the crop covers all of it; recycling
        // it then would spoil the returned bitmap.
        if (cropped != result) {
            result.recycle();
        }
        return cropped;
    }
}
