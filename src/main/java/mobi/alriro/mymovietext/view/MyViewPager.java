/*
 * A ViewPager that does not start paging when a drag begins over a descendant MyRelativeLayout.
 * canScroll reports such views as able to scroll, so the drag is left to them; other views keep
 * the default test.
 */
package mobi.alriro.mymovietext.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyViewPager extends ViewPager {
    public MyViewPager(@NonNull Context context) {
        super(context);
    }

    public MyViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v != this && v instanceof MyRelativeLayout) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
