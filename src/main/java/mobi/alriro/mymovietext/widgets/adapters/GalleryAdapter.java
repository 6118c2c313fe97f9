/*
 * Shows a list of videos as grid cells, each one third of the screen wide, and adds three empty
 * filler cells after the last video. getItemViewType returns 1 for positions inside the list and 2
 * for the trailing positions, and onCreateViewHolder builds the matching holder. onBindViewHolder
 * fills only the video cells: it loads the thumbnail asynchronously through the shared
 * ThumbnailCache, prints the date taken, and sends taps to the GalleryAdapterListener. The
 * constructor stores the caller's list itself, so any changes the caller makes show up here once
 * the view is refreshed.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoItem;
import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.thumbnail.ThumbnailCache;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<VideoItem> items;
    /**
     * Month/day/year pattern in the device's default locale and time zone.
     */
    private SimpleDateFormat dateFormat;
    private Context context;
    private GalleryAdapterListener listener;

    public GalleryAdapter(Context context, List<VideoItem> items, GalleryAdapterListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is returned only for positions inside the list, so every other position gets a
        // sized empty spacer instead of an inflated cell.
        if(viewType == 1) {
            View view = View.inflate(context, R.layout.gallery_list_item, null);
            return new GalleryHolder(view);
        }else{
            View view = new View(context);
            return new FillHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof GalleryHolder) {
            final GalleryHolder galleryHolder = (GalleryHolder) holder;
            final VideoItem item = items.get(position);
            if (item != null) {
                // Clearing first stops a reused cell from showing the previous video's thumbnail
                // while the new one loads.
                galleryHolder.thumbnail.setImageBitmap(null);

                // The callback draws into the holder captured at bind time and also records on the
                // item whether a usable thumbnail arrived.
                ThumbnailCache.getInstance().loadThumbnail(PlayerConfig.context, item.getPath(), new OnBitmapLoadListener() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A null or recycled bitmap leaves the cell blank and marks the item's
                        // thumbnail invalid.
                        if(bitmap != null && !bitmap.isRecycled()){
                            galleryHolder.thumbnail.setImageBitmap(bitmap);
                            item.setThumbnailValid(true);
                        }else{
                            item.setThumbnailValid(false);
                        }
                    }
                });

                // The value is turned into a Long, which SimpleDateFormat.format(Object) reads as
                // milliseconds since the epoch.
                galleryHolder.timeText.setText(dateFormat.format(Long.valueOf(item.getDateTaken())));
                galleryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is looked up again by the bound position when the tap happens,
                        // not taken from the captured item.
                        listener.onItemClick(items.get(position));
                    }
                });


            }
        }
    }

    // three extra filler cells follow the videos
    @Override
    public int getItemCount() {
        // With five videos this returns 8, and positions 5, 6 and 7 become type 2 fillers.
        return items.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= items.size()) {
            return 2;
        }else{
            return 1;
        }
    }

    /**
     * An empty spacer sized like a grid column: one third of the screen wide and 90 dp tall.
     */
    public class FillHolder extends RecyclerView.ViewHolder {

        public FillHolder(View itemView) {
            super(itemView);
            int w = ScreenUtil.getScreenWidth(context)/3;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(w, ScreenUtil.dip2px(context,90)));
        }
    }

    public class GalleryHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView timeText;


        public GalleryHolder(View itemView) {
            super(itemView);
            int w = ScreenUtil.getScreenWidth(context)/3;
            // A square cell: on a 1080 px wide screen w is 360, so the cell is 360 by 360.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(w, w));
            thumbnail = (ImageView) itemView.findViewById(R.id.img_video_icon);
            timeText = (TextView) itemView.findViewById(R.id.video_time_text);


        }
    }

    /**
     * Receives the video shown in the tapped cell.
     */
    public interface GalleryAdapterListener{
        void onItemClick(VideoItem resFile);
    }
}
