package mobi.alriro.ffplayerlib.player;

import android.graphics.Bitmap;

/**
 * Told of each frame that the player shows. The bitmap is the player's own and is drawn into
 * again for the next frame.
 */
public interface FrameListener {
    void onFrameAvailable(Bitmap frame);
}
