/*
 * Draws the theme's list divider between RecyclerView items. onDraw chooses the direction from
 * orientation: 2 draws both kinds, 1 draws a vertical strip right of each child, and any other
 * value draws a horizontal strip below each child. getItemOffsets reserves dividerSize pixels
 * under every item, whatever the orientation.
 */
package mobi.alriro.mymovietext.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Recycleview的分割线
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private int dividerSize;

    private Paint paint;

    /**
     * Passed to obtainStyledAttributes, so index 0 of the returned array is listDivider.
     */
    private final static int[] ATTRS = new int[]{android.R.attr.listDivider};

    private int orientation;

    /**
     * Draws the theme's list divider; dividerSize is the drawable's height.
     */
    public RecycleViewDivider(Context context, int orientation) {
        // If the theme has no list divider, divider is null and dividerSize is 0, so no space is
        // reserved and nothing is drawn.
        this.orientation = orientation;
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray has to be recycled once the drawable has been read.
        a.recycle();
        dividerSize = divider == null ? 0 : divider.getIntrinsicHeight();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces whatever the superclass set, so only the bottom edge gets space.
        outRect.set(0, 0, 0, dividerSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == 2) {
            drawVertical(c, parent);
            drawHorizontal(c, parent);
        }else if (orientation == 1) {
            drawVertical(c, parent);
        }else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each strip runs between the parent's left and right padding and starts below the child's
     * bottom margin. A bottom of 300, margin 8 and size 2 give y from 308 to 310.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Each strip runs between the parent's top and bottom padding and starts right of the child's
     * right margin. It uses dividerSize, the drawable's height, as its width.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
