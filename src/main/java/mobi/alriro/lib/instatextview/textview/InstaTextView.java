package mobi.alriro.lib.instatextview.textview;

import android.graphics.Typeface;

import java.util.List;

/**
 * The text editor.
 */
public class InstaTextView {
    /**
     * The typefaces that text can be set in, in FontManager's order.
     */
    private static List<Typeface> tfList;

    public static void setTfList(List<Typeface> list) {
        tfList = list;
    }
}
