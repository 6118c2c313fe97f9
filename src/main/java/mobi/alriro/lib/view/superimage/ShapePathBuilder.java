/*
 * Builds android.graphics.Path outlines that fit a given Rect. buildPath chooses a shape from the
 * shape field and reads its numbers from originalValues. When interpolate is set, those numbers
 * are blended toward targetValues by progress, then scaled by scaleX and scaleY. A missing
 * parameter, mismatched arrays or an exception inside the shape code makes it return a plain
 * rectangle covering the rect. Mode "test" returns a triangle instead of any of these.
 */
package mobi.alriro.lib.view.superimage;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShapePathBuilder {
    private float scaleY;
    private float scaleX;
    private float progress;
    private float[] targetValues;
    private int dstHeight;
    private int dstWidth;
    /**
     * srcWidth/srcHeight and dstWidth/dstHeight use -1 to mean unknown; with -1 the LINE shape
     * skips mapping points relative to the rect.
     */
    private int srcHeight;
    private int srcWidth;
    private String[] keys = new String[0];
    private float[] originalValues;
    private ShapeType shape;
    private boolean interpolate;
    /**
     * The value "test" makes buildPath return the triangle from createTrianglePath.
     */
    private String mode = "";

    private enum ShapeType {
        NONE,
        ARC,
        CIRCLE,
        OVAL,
        ROUNDRECT,
        LINE
    }

    /**
     * Apex at the top centre, base along the bottom edge; Rect(0,0,100,50) gives the points
     * (50,0), (0,50) and (100,50).
     */
    public Path createTrianglePath(Rect rect) {
        Path tPath = new Path();
        tPath.moveTo(rect.exactCenterX(), rect.top);
        tPath.lineTo(rect.left, rect.bottom);
        tPath.lineTo(rect.right, rect.bottom);
        tPath.lineTo(rect.exactCenterX(), rect.top);
        tPath.close();

        return tPath;
    }

    /**
     * 根据不同的形状类型来获取不同的Path
     *
     * @param rect 矩形图片的边框位置
     * @return 返回对应的Path对象
     */
    public Path buildPath(Rect rect) {
        Path shapePath = new Path();
        // A null rect yields an empty path rather than the rectangle fallback.
        if (rect == null) return shapePath;
        if (mode.equals("test")) {//测试，根据区域给出一个三角型
            return createTrianglePath(rect);
        }
        // Rectangle over the whole rect, returned whenever a shape cannot be built.
        Path defPath = new Path();
        RectF defRectF = new RectF(rect);
        defPath.addRect(defRectF, Path.Direction.CW);
        defPath.close();

        // The per-shape count checks below test keys.length, not the length of the value arrays.
        if (keys.length == 0) {
            return defPath;
        }
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        // Cloned so that the blend writes into params and leaves originalValues unchanged for the
        // next call.
        float[] params = originalValues.clone();
        if (interpolate) {
            if (originalValues.length != targetValues.length) {
                return defPath;
            }
            for (int i = 0; i < keys.length; i ++) {
                // Linear blend: progress 0 keeps the original and 1 reaches the target; original
                // 10, target 30, progress 0.25 gives 10 - (-20 * 0.25) = 15.
                params[i] = originalValues[i]-(originalValues[i]-targetValues[i])*progress;
            }
        }
        try {
            if (shape == ShapeType.ARC) {

            }
            // Params are centre x, centre y and radius; the radius is scaled by scaleX only.
            if (shape == ShapeType.CIRCLE) {
                if (keys.length < 3) return defPath;
                shapePath.addCircle(params[0] * scaleX,
                        params[1] * scaleY,
                        params[2] * scaleX, Path.Direction.CW);
            }
            // Params are left, top, width and height, used without scaling or rect offset.
            if (shape == ShapeType.OVAL) {
                if (keys.length < 4) return defPath;
                RectF rectF = new RectF();
                rectF.left = params[0];
                rectF.top = params[1];
                rectF.right = rectF.left + params[2];
                rectF.bottom = rectF.top + params[3];
                shapePath.addOval(rectF, Path.Direction.CW);
            }
            if (shape == ShapeType.ROUNDRECT) {
                // Eight values form four (x, y) radius pairs in addRoundRect corner order:
                // top-left, top-right, bottom-right, bottom-left; the rect itself supplies the
                // bounds.
                if (keys.length < 8) return defPath;
                float x0 = params[0] * scaleX;
                float y0 = params[1] * scaleY;
                float x1 = params[2] * scaleX;
                float y1 = params[3] * scaleY;
                float x2 = params[4] * scaleX;
                float y2 = params[5] * scaleY;
                float x3 = params[6] * scaleX;
                float y3 = params[7] * scaleY;
                float[] radiiArray = new float[8];
                radiiArray[0] = x0;
                radiiArray[1] = y0;
                radiiArray[2] = x1;
                radiiArray[3] = y1;
                radiiArray[4] = x2;
                radiiArray[5] = y2;
                radiiArray[6] = x3;
                radiiArray[7] = y3;
                shapePath.addRoundRect(new RectF(rect), radiiArray, Path.Direction.CW);
            }
            if (shape == ShapeType.LINE) {
                if (keys.length < 4) return defPath;
                int i = 2;
                // Adding 0.9 before truncation rounds most fractions up: 10.2 becomes 11 and 10.05
                // stays 10.
                int x = (int) (params[0] * scaleX + 0.9f) + rect.left;
                int y = (int) (params[1] * scaleY + 0.9f) + rect.top;
                // With a known source size, a point becomes a fraction of that size stretched over
                // the rect; x 50 of srcWidth 200 is 0.25, and for width 400 that gives (int)100.4
                // = 100, plus rect.left.
                if (srcWidth != -1 && srcHeight != -1) {
                    if (dstWidth!=-1 && dstHeight!=-1) {
                        float cx = originalValues[0] / srcWidth;
                        // With a destination size as well, the fraction moves from
                        // original/srcWidth toward target/dstWidth; 0.25 toward 150/300 = 0.5 at
                        // progress 0.5 gives 0.375 of the width.
                        x = (int)(((cx-(cx-(targetValues[0])/dstWidth)*progress)*width + 0.4d)) + rect.left;
                        float cy = originalValues[1] / srcHeight;
                        y = (int)(((cy-(cy-(targetValues[1])/dstHeight)*progress)*height + 0.4d)) + rect.top;

                    } else {
                        x = (int) (((originalValues[0] / srcWidth) * width + 0.4d)) + rect.left;
                        y = (int) (((originalValues[1] / srcHeight) * height + 0.4d)) + rect.top;
                    }
                }
                shapePath.moveTo(x, y);
                // The bound i < length - 1 guarantees both i and i + 1 exist; a trailing odd value
                // is ignored.
                while (i < params.length - 1) {
                    x = (int) (params[i] * scaleX + 0.9f) + rect.left;
                    y = (int) (params[i + 1] * scaleY + 0.9f) + rect.top;
                    if (srcWidth != -1 && srcHeight != -1) {
                        if (dstWidth!=-1 && dstHeight!=-1) {
                            float cx = originalValues[i] / srcWidth;
                            x = (int)(((cx-(cx-(targetValues[i])/dstWidth)*progress)*width + 0.4d)) + rect.left;
                            float cy = originalValues[i + 1] / srcHeight;
                            y = (int)(((cy-(cy-(targetValues[i + 1])/dstHeight)*progress)*height + 0.4d)) + rect.top;
                        } else {
                            x = (int) (((originalValues[i] / srcWidth) * width + 0.4d)) + rect.left;
                            y = (int) (((originalValues[i + 1] / srcHeight) * height + 0.4d)) + rect.top;
                        }
                    }
                    shapePath.lineTo(x, y);
                    i += 2;
                }
            }
        } catch (Exception e) {
            return defPath;
        }
        // close() joins the last point back to the first, so a LINE becomes a closed polygon.
        shapePath.close();


        return shapePath;
    }
}
