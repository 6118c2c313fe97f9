package mobi.alriro.ffplayerlib.part;

import android.graphics.Canvas;

import mobi.alriro.ffplayerlib.core.TimelineObject;

/**
 * Something drawn over the frame in its span of time.
 */
public interface CanvasPart extends TimelineObject {
    void draw(Canvas canvas, long time);
}
