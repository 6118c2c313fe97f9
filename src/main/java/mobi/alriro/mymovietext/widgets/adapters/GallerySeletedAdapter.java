/*
 * Keeps its own list of chosen videos and shows them in a strip framed by spacers. Position 0 is a
 * 27 dp head spacer, then each item gets a 66 by 80 dp thumbnail cell with a delete button, and a
 * final 86 dp end spacer follows, so the strip always has items.size() + 2 cells. getItemViewType
 * maps these to types 3, 1 and 2, and onBindViewHolder subtracts one from the adapter position to
 * index the list. addItem and removeItem change the list and redraw the whole strip with
 * notifyDataSetChanged.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoItem;
import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.thumbnail.ThumbnailCache;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

public class GallerySeletedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Owned by the adapter and created empty in the constructor, so it is never null.
     */
    private List<VideoItem> items;
    private Context context;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1){
            View view = View.inflate(context, R.layout.item_gallery_seleted, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(ScreenUtil.dip2px(context, 66), ScreenUtil.dip2px(context, 80)));
            return new MyHolder(view);
        }else if (viewType == 2){
            View view = new View(context);
            return new EndHolder(view);
        }else if (viewType == 3){
            View view = new View(context);
            return new HeadHolder(view);
        }else{
            // getItemViewType only returns 1, 2 or 3, so this branch is not reached.
            return null;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // position 0 is the head spacer
        final int itemPosition = position - 1;
        // The head and end spacers have nothing to bind; for a thumbnail cell, position 1 reads
        // items[0].
        if(holder instanceof  MyHolder) {
            final VideoItem item = items.get(itemPosition);
            final MyHolder myHolder = (MyHolder) holder;
            if (item != null) {
                // Cleared before the async load so a reused cell does not show the previous
                // thumbnail.
                myHolder.icon.setImageBitmap(null);
                ThumbnailCache.getInstance().loadThumbnail(PlayerConfig.context, item.getPath(), new OnBitmapLoadListener() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A null or recycled bitmap leaves the icon empty.
                        if(bitmap != null && !bitmap.isRecycled()){
                            myHolder.icon.setImageBitmap(bitmap);
                        }

                    }
                });
                myHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the list index captured at bind time; the full refresh after each
                        // change rebinds every cell, so these indexes stay current.
                        removeItem(itemPosition);
                    }
                });
            }
        }


    }

    @Override
    public int getItemCount() {
        // Head and end spacers are always present, so an empty selection still gives 2 cells.
        return items.size() + 2;
    }

    public GallerySeletedAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // With two items, position 0 gives type 3, positions 1 and 2 give type 1, and position 3
        // gives type 2.
        if(position == 0){
            return 3;
        }else{
            if(position - 1 >= items.size()) {
                return 2;
            }else{
                return 1;
            }
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder{
        public ImageView icon;
        public View deleteButton;

        public MyHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            deleteButton = itemView.findViewById(R.id.btn_seleted_del);

        }
    }

    public class EndHolder extends RecyclerView.ViewHolder{
        public EndHolder(View itemView) {
            super(itemView);

            // Trailing spacer 86 dp wide, matching the 80 dp height of the thumbnail cells.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ScreenUtil.dip2px(context, 86), ScreenUtil.dip2px(context, 80)));
        }
    }
    public class HeadHolder extends RecyclerView.ViewHolder{
        public HeadHolder(View itemView) {
            super(itemView);
            // Leading spacer 27 dp wide, so the first thumbnail starts inset from the edge.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ScreenUtil.dip2px(context, 27), ScreenUtil.dip2px(context, 80)));
        }
    }


    public void addItem(VideoItem item){
        items.add(item);
        // A full refresh is used because inserting shifts every later cell and the end spacer.
        notifyDataSetChanged();
    }

    public void removeItem(int pos){
        // An index at or past the list size is ignored, and the list and view stay unchanged.
        if(items.size() > pos) {
            items.remove(pos);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, so changes made through it are not pushed to the view until a later
     * refresh.
     */
    public List<VideoItem> getItems() {
        return items;
    }
}
