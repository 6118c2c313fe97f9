/*
 * Holds one static, publicly writable list of image resources, shared across the process.
 */
package mobi.alriro.mymovietext.utils;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.ImageRes;

public class StickerSwap {
    public static List<ImageRes> items = new ArrayList<>();
}
