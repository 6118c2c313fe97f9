package mobi.alriro.lib.instatextview.textview;

import android.content.Context;

/**
 * Setup of the text editor.
 */
public class InstaTextConfig {

    /**
     * Nothing to set up here: the editor's typefaces come from the application.
     */
    public static void init(Context context) {
    }
}
