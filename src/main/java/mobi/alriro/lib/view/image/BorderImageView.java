package mobi.alriro.lib.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of a sticker cell.
 */
public class BorderImageView extends ImageView {

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
