package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over a track's length with a mark where it plays. Dragging the mark tells the time under
 * the finger as it moves, and the time where it was let go.
 */
public class PlayMusicControllerView extends View {

    public interface OnMusicPlayControllerListener {
        void onControlStart();

        /**
         * The time under the finger while dragging, in ms.
         */
        void onTimeChanged(long time);

        /**
         * The time where the mark was let go, in ms.
         */
        void onProgressChanged(long progress);

        void onControlEnd();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMusicPlayControllerListener listener;
    private long time;
    private int progress;

    public PlayMusicControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMusicPlayControllerListener(OnMusicPlayControllerListener listener) {
        this.listener = listener;
    }

    /**
     * The track's length, in ms.
     */
    public void setTime(long time) {
        this.time = time;
        invalidate();
    }

    /**
     * Where it plays, in ms.
     */
    public void setPlayProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    private long timeAt(float x) {
        return time <= 0 ? 0 : Math.round(Math.max(0, Math.min(1, x / getWidth())) * time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        long at = timeAt(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            listener.onControlStart();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            listener.onTimeChanged(at);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            progress = (int) at;
            listener.onProgressChanged(at);
            listener.onControlEnd();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f, x = time <= 0 ? 0 : (float) progress / time * getWidth();
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, middle - 2, getWidth(), middle + 2, paint);
        paint.setColor(Color.parseColor("#FFFFE052"));
        canvas.drawRect(0, middle - 2, x, middle + 2, paint);
        canvas.drawCircle(x, middle, middle / 2, paint);
    }
}
