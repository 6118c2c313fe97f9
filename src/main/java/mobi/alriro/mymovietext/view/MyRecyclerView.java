/*
 * Keeps the list from scrolling while a touch is on the visible play controller inside one of its
 * rows. Each intercept check looks for the first laid-out row whose controller view is visible and
 * tests the touch point against that controller's strip. It turns scrolling off on the
 * LockLinearLayoutManager when the point is inside, and on again otherwise.
 */
package mobi.alriro.mymovietext.view;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.LockLinearLayoutManager;

public class MyRecyclerView extends RecyclerView {

    private boolean touchOnController = false;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Reset on every event, so an earlier touch's result never carries over.
        touchOnController = false;
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getItemCount();
            for (int i = 0; i < count; ++i) {
                // Positions that are not laid out give null and are skipped.
                View child = getLayoutManager().findViewByPosition(i);
                if (child == null) {
                    continue;
                }
                MyRelativeLayout controller = (MyRelativeLayout) child.findViewById(R.id.view_play_music_controller_layout);
                if (controller != null && controller.getVisibility() == VISIBLE) {
                    RectF bounds = new RectF();
                    int left = child.getLeft();
                    // The strip spans the row's full width and the controller's height, and its
                    // top is the row's top plus the controller's top within its parent. For
                    // example, row top 200, controller top 40 and height 60 give y from 240 to
                    // 300.
                    int top = child.getTop() + controller.getTop();
                    bounds.set(left, top, child.getRight(), top + controller.getHeight());
                    touchOnController = bounds.contains(e.getX(), e.getY());
                    // Only the first visible controller found is tested.
                    break;
                }
            }
        }

        LockLinearLayoutManager layoutManager = (LockLinearLayoutManager) getLayoutManager();
        // Requires a LockLinearLayoutManager. Scrolling stays off while the touch is on the
        // controller.
        layoutManager.setScrollEnabled(!touchOnController);

        return super.onInterceptTouchEvent(e);
    }

}
