/*
 * Shows the user's own stickers from a DiyStickerAssetsManager, with an add button fixed at
 * adapter position 0. Sticker asset i appears at position i + 1, so every change between the two
 * numbering systems adds or subtracts 1. Clicks on a sticker or its delete button report adapter
 * positions, which removeSticker turns back into asset indices. addSticker puts a new asset first,
 * which lands at row 1. Sticker holders are recorded so that release() can recycle their images.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.image.BorderImageView;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.DiyStickerAssetsManager;

/*
 * 自定义
 */
public class DiyStickerSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only sticker holders are recorded, because the add-button row holds no bitmap.
     */
    private List<SelectViewHolder> holders = new ArrayList<>();
    private Context context;
    private DiyStickerAssetsManager stickerAssets;
    private static int VIEW_TYPE_ITEM = 1;
    private static int VIEW_TYPE_ADD = 2;
    private OnItemClickListener listener;
    /**
     * The row height in pixels (74dp), applied in both holder constructors.
     */
    int itemSize;

    public DiyStickerSelectAdapter(Context cxt, DiyStickerAssetsManager assetsManager) {
        this.context = cxt;
        this.stickerAssets = assetsManager;
        itemSize = ScreenUtil.dip2px(context, 74.0F);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            // Inflating against the parent without attaching it; the holder constructors then
            // replace the inflated layout params with full width and itemSize height.
            View convertView = LayoutInflater.from(context).inflate(R.layout.view_diy_sticker_icon_item, parent, false);
            SelectViewHolder holder = new SelectViewHolder(convertView);
            holders.add(holder);
            return holder;
        } else if (viewType == VIEW_TYPE_ADD) {
            View layout = LayoutInflater.from(context).inflate(R.layout.view_diy_add_icon_item, parent, false);
            return new AddBtnHolder(layout);
        }
        // getItemViewType returns only the two types above, so this branch is not reached through
        // it.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SelectViewHolder) {
            final SelectViewHolder selectHolder = (SelectViewHolder) holder;
            // Recycles the bitmap left by the holder's previous binding before the new one is set.
            BitmapUtil.recycleImageView(selectHolder.image);
            // Turns the adapter position into an asset index; position 1 is asset 0.
            ImageRes res = (ImageRes) stickerAssets.getRes(position - 1);
            Bitmap bitmap = res.getImageBitmap();
            selectHolder.image.setImageBitmap(bitmap);
            // Handlers are attached only if a listener exists at bind time, and they report the
            // holder's current adapter position, not an asset index.
            if (listener != null) {
                selectHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so after inserts or removals the
                        // click reports the row's current position rather than the one it was
                        // bound at.
                        listener.onStickerClick(selectHolder.getAdapterPosition());
                    }
                });
                selectHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onStickerDelete(selectHolder.getAdapterPosition());
                    }
                });
            }
        } else if (holder instanceof AddBtnHolder) {
            ((AddBtnHolder) holder).addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the add button, whatever the asset count.
        if (position == 0) {
            return VIEW_TYPE_ADD;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        if (stickerAssets != null) {
            // one extra slot for the add button at position 0
            return stickerAssets.getCount() + 1;
        }
        // With no manager, only the add button is counted.
        return 1;
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;
        public BorderImageView image;
        public FrameLayout deleteButton;

        public SelectViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.fl_icon);
            image = (BorderImageView) itemView.findViewById(R.id.img_icon);
            deleteButton = (FrameLayout) itemView.findViewById(R.id.btn_del_item);
            int size = itemSize;
            // -1 is MATCH_PARENT, so the row fills the list's width.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, size));
        }
    }

    public class AddBtnHolder extends RecyclerView.ViewHolder {
        private View addButton;

        public AddBtnHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.FrameLayout1);
            int size = itemSize;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, size));
        }
    }

    public void release() {
        // Recycles the image of every recorded sticker row, then drops the list.
        for (int i = 0; i < holders.size(); i++) {
            BitmapUtil.recycleImageView(holders.get(i).image);
        }
        holders.clear();
        holders = null;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addSticker() {
        // The new sticker goes first among the assets, so it shows at row 1, just after the add
        // button.
        stickerAssets.prependSwapSticker();
        notifyItemInserted(1);
    }

    public void removeSticker(int position) {
        // Expects an adapter position. For example, row 3 removes asset 2.
        stickerAssets.removeSticker(position - 1);
        notifyItemRemoved(position);
        // Rebinds every row after a removal.
        notifyItemRangeChanged(0, stickerAssets.getCount() + 1);
    }

    /**
     * Every position passed here is an adapter position that includes the add-button offset.
     */
    public interface OnItemClickListener {
        void onAddClick();

        void onStickerDelete(int position);

        void onStickerClick(int position);
    }
}
