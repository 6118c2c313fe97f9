/*
 * One page of the sticker picker: a four-column grid of stickers supplied by a
 * VideoStickerManager. setStickerManager must be called before the view is created, since
 * onCreateView builds the adapter from the manager. A tapped grid position is turned into that
 * manager's resource and passed to onStickerSelected. release, also run from onDestroy, frees the
 * adapter's holders and detaches the adapter from the list.
 */
package mobi.alriro.mymovietext.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.VideoStickerManager;
import mobi.alriro.mymovietext.widgets.adapters.StickerSelectAdapter;

public class StickerSelectGridFragment extends Fragment {
    private RecyclerView recyclerView;
    private VideoStickerManager manager;
    private StickerSelectAdapter adapter;
    private OnStickerIconItemClickListener listener;

    /**
     * Of these three callbacks, only onStickerSelected is called in this class.
     */
    public interface OnStickerIconItemClickListener{
        void onStickerSelected(BaseRes sticker);
        void onStickerIndexSelected(int index);
        void onStickerCleared();
    }

    public void setStickerManager(VideoStickerManager manager){
        this.manager = manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sticker_grid_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StickerSelectAdapter(getContext(), manager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at tap time, so it may be set after the view exists; taps
                // while it is null are dropped.
                if(listener != null){
                    listener.onStickerSelected(manager.getRes(position));
                }
            }
        });
        return view;
    }

    public void setItemClickListener(OnStickerIconItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * The null checks let this run before onCreateView or more than once; after the first call
     * only the RecyclerView steps repeat.
     */
    public void release(){
        if(adapter != null){
            adapter.releaseHolders();
        }
        adapter = null;
        if(recyclerView != null){
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }

    }
}
