/*
 * Shows a horizontal strip of shape icons on a dark background. Clicks pass through to a listener
 * set on the ShapeAdapter, which reads the shape list from the assets when the panel is built.
 */
package mobi.alriro.cutoutlayout.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import mobi.alriro.cutoutlayout.widget.adapter.ShapeAdapter;
import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * The panel that lists the shapes.
 */
public class CutoutShapeLayout extends FrameLayout {
    private final ShapeAdapter adapter;

    public CutoutShapeLayout(Context context) {
        this(context, null);
    }

    public CutoutShapeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#FF202020"));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new ShapeAdapter(context);
        list.setAdapter(adapter);
        // The strip fills the panel's width and is 72 dp high, converted to pixels, leaving room
        // for the 64 dp cells.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 72)));
    }

    public void setOnItemClickListener(ShapeAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }
}
