/*
 * Shows the background choices held by the BgImageManager singleton as a strip of 85dp-wide icons
 * with rounded corners, and marks the chosen one with a mask. The item count and each item's
 * resource come from the manager by position, so the strip follows the manager's order. A tap
 * stores the new choice in a static index, tells the listener, and redraws the old and new rows so
 * the mask moves. Every holder created is kept so that release() can recycle the icon bitmaps.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.BgImageManager;

public class BgColorAdapter extends RecyclerView.Adapter {

    /**
     * Static, so every instance shares it and it outlives a rebuilt adapter. Its starting value 0
     * marks the first background before any tap.
     */
    private static int selectedIndex = 0;
    private BgImageManager bgImageManager;
    private Context context;
    private OnClickResListener listener;
    /**
     * Every holder ever created, not only the ones on screen; release() walks this list to recycle
     * their bitmaps. It is null after release().
     */
    private List<ItemHolder> itemHolders;

    public BgColorAdapter(Context context) {
        this.context = context;
        bgImageManager = BgImageManager.getInstance(context);
        itemHolders = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItemHolder((ItemHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public ItemHolder createItemHolder(ViewGroup viewGroup, int i) {
        // The view is inflated with no parent, so it has no layout params until the next lines
        // give it an 85dp width in pixels and the full list height.
        View view = View.inflate(context, R.layout.item_bg_list, null);
        int width = ScreenUtil.dip2px(context, 85.0F);
        view.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));
        ItemHolder holder = new ItemHolder(view);
        itemHolders.add(holder);
        return holder;
    }

    public void bindItemHolder(ItemHolder holder, final int position) {
        final BaseRes res = bgImageManager.getRes(position);
        // A reused holder still holds the bitmap from its previous position, so that bitmap is
        // recycled before the new rounded icon (2dp corner radius) is set.
        BitmapUtil.recycleImageView(holder.icon);
        Bitmap bitmap = BitmapUtil.getRoundedCornerBitmap(res.getIconBitmap(), ScreenUtil.dip2px(context, 2.0F));
        holder.icon.setImageBitmap(bitmap);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing, and the selection does not change
                // either.
                if (listener != null) {
                    // The old index is read before it is overwritten so that both rows get
                    // redrawn. For example, with 0 selected, tapping item 3 rebinds rows 0 and 3,
                    // and the mask moves from 0 to 3.
                    int oldIndex = selectedIndex;
                    selectedIndex = position;
                    listener.onClickRes(res);
                    notifyItemChanged(oldIndex);
                    notifyItemChanged(position);
                    // Logs a custom "home" analytics event whose "background" attribute is the
                    // chosen resource's name.
                    Answers.getInstance().logCustom(new CustomEvent("home").putCustomAttribute("background", res.getName()));
                }
            }
        });
        if (position == selectedIndex) {
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mask's space, so the cell layout is the same
            // whether or not the item is selected.
            holder.mask.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return bgImageManager.getCount();
    }

    public void setListener(OnClickResListener listener) {
        this.listener = listener;
    }

    public void release() {
        // The null check makes a second call to release() do nothing, because the first call
        // leaves itemHolders null.
        if (itemHolders != null) {
            for (ItemHolder holder : itemHolders) {
                BitmapUtil.recycleImageView(holder.icon);
            }
            itemHolders.clear();
        }
        itemHolders = null;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView mask;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_img);
            mask = (ImageView) itemView.findViewById(R.id.mask_img);
        }
    }
}
