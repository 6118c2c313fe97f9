/*
 * Shows user-made stickers from a DiyStickerAssetsManager in a five-column grid and passes sticker
 * clicks, deletions and add taps on to a sticker listener. A placeholder text is visible while the
 * adapter holds at most one item and hidden once it holds more. setAssetsManager must be called
 * before the view is created, because onCreateView hands the manager to the adapter. refresh and
 * removeItem act only through the adapter and do nothing before onCreateView or after release.
 */
package mobi.alriro.mymovietext.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.DiyStickerAssetsManager;
import mobi.alriro.mymovietext.widgets.adapters.DiyStickerSelectAdapter;

public class DiyStickerSelectGridFragment extends Fragment {

    private RecyclerView recyclerView;
    private DiyStickerSelectAdapter adapter;
    private DiyStickerAssetsManager assetsManager;
    private StickerSelectGridFragment.OnStickerIconItemClickListener itemClickListener;
    private TextView emptyText;

    public void setAssetsManager(DiyStickerAssetsManager assetsManager) {
        this.assetsManager = assetsManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.diy_sticker_grid_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyText= (TextView) view.findViewById(R.id.diy_txt);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new DiyStickerSelectAdapter(getContext(), assetsManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new DiyStickerSelectAdapter.OnItemClickListener() {
            @Override
            public void onStickerClick(int position) {
                if (itemClickListener != null) {
                    // Grid positions are shifted down by one for the manager, so position 3 reads
                    // getRes(2).
                    itemClickListener.onStickerSelected(assetsManager.getRes(position - 1));
                }
            }

            @Override
            public void onStickerDelete(int position) {
                if (itemClickListener != null) {
                    // Unlike the click path, this passes the grid position without the shift.
                    itemClickListener.onStickerIndexSelected(position);

                }
                // The placeholder shows whenever the adapter holds one item or fewer.
                if (adapter.getItemCount() > 1) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAddClick() {
                if(itemClickListener!=null){
                    // An add tap is reported as onStickerCleared, then the placeholder state is
                    // checked again.
                    itemClickListener.onStickerCleared();
                }
                if (adapter.getItemCount() > 1) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        });
        // Sets the initial placeholder state from the assets the adapter was built with.
        if (adapter.getItemCount() > 1) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void setItemClickListener(StickerSelectGridFragment.OnStickerIconItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void release() {
        if (adapter != null) {
            adapter.release();
        }
        // A null adapter makes later refresh and removeItem calls do nothing.
        adapter = null;
        if (recyclerView != null) {
            // Detaches the adapter and clears the child views the grid still holds.
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    public void refresh() {
        if (adapter != null) {
            // The placeholder text hides once a sticker is added; removeItem leaves it as it is.
            adapter.addSticker();
            // This branch only hides the placeholder and never shows it again.
            if (adapter.getItemCount() > 1) {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    public void removeItem(int stickerId) {
        if (adapter != null) {
            // The id goes straight to the adapter; the placeholder is not updated here.
            adapter.removeSticker(stickerId);
        }
    }
}
