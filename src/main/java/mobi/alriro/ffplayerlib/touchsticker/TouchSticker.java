package mobi.alriro.ffplayerlib.touchsticker;

import android.graphics.Canvas;

/**
 * A sticker drawn over the frame in its span of time.
 */
public interface TouchSticker {
    boolean contains(long time);

    void draw(Canvas canvas, long time);
}
