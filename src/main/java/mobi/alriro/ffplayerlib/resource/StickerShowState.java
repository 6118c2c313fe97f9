package mobi.alriro.ffplayerlib.resource;

import android.graphics.Matrix;

/**
 * A sticker's place from a time on: its matrix, and whether the editor shows it as selected.
 */
public class StickerShowState {
    public Matrix matrix;
    public long startTime;
    public boolean visible;
}
