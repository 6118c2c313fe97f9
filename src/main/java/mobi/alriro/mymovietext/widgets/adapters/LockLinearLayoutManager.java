/*
 * A LinearLayoutManager whose scrolling can be switched off: setScrollEnabled(false) makes both
 * canScroll checks return false, and true restores the normal behaviour for the layout's
 * orientation.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LockLinearLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;
    public LockLinearLayoutManager(Context context) {
        super(context);

    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // The base check still applies, so enabling never allows scrolling across the orientation.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}
