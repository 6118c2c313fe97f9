/*
 * Horizontal filter picker with a back button, inflated from a layout and driven by the caller.
 * Item clicks and back clicks go to listeners the caller supplies. setSelectPos marks an item and
 * scrolls the list until it is visible. The constructor that takes a flag passes it to the adapter
 * as the vignetting choice.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.FilterAdapter;

/**
 * 素材特效类型选择控件
 */
public class FilterEffectBar extends FrameLayout {
    private FrameLayout backButton;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;
    /**
     * Read once, when initViews builds the adapter. Nothing else in the class reads or changes it.
     */
    private boolean vignettingSelected;
    /**
     * vignettingSelected must be set before initViews(), which hands it to the adapter. The XML
     * constructors leave it false.
     */
    public FilterEffectBar(Context context, boolean vignettingSelected) {
        super(context);
        this.vignettingSelected = vignettingSelected;
        initViews();
    }

    public FilterEffectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FilterEffectBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_effect_filter_bar, this, true);
        backButton = (FrameLayout) findViewById(R.id.btn_back);
        filterList = (RecyclerView) findViewById(R.id.filter_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        // The adapter is built here and never replaced, so listeners and selection set later all
        // go to this one instance.
        filterAdapter = new FilterAdapter(getContext(), vignettingSelected);
        filterList.setAdapter(filterAdapter);
    }

    public void setBackOnClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    /**
     * Replaces the adapter's item listener with the one given.
     */
    public void setFilterOnItemClickListener(FilterAdapter.OnItemClickListener listener){
        if(filterAdapter != null) filterAdapter.setListener(listener);
    }

    /**
     * selectPosition marks the item, then smoothScrollToPosition animates the list until that
     * position is visible.
     */
    public void setSelectPos(int selectPos){
        if(filterAdapter != null){
            filterAdapter.selectPosition(selectPos);
            filterList.smoothScrollToPosition(selectPos);
        }
    }
}
