/*
 * Shows a gallery of videos where each VideoItemInfo in the list is a video cell and any other
 * object marks a slot for one shared ad view. Two blank filler cells follow the list. Video cells
 * load their thumbnails asynchronously through ThumbnailCache, show the date taken and the
 * duration, and report taps to a GalleryAdapter.GalleryAdapterListener. An ad slot moves the
 * single view given to setAdView into whichever cell is being bound, taking it out of its old
 * parent first, because a view can have only one parent.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.thumbnail.ThumbnailCache;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class GalleryAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the reference passed in, not a copy; a null argument becomes an empty list.
     */
    private List<Object> items;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Context context;

    private GalleryAdapter.GalleryAdapterListener listener;
    private View adView;
    private int itemWidth;

    public GalleryAdAdapter(Context context, List<Object> items) {
        this.context = context;
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        String dateFormatStr = "MM/dd/yyyy";
        dateFormat = new SimpleDateFormat(dateFormatStr);
        timeFormat = new SimpleDateFormat("mm:ss");
        // Durations are formatted in GMT so the local time-zone offset does not shift them; 95000
        // ms shows as 01:35.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Half of the screen width less 30dp. For example, a 1080px screen at density 3 gives
        // (1080 - 90) / 2 = 495px.
        itemWidth = (ScreenUtil.getScreenWidth(context) - ScreenUtil.dip2px(context, 30.0F)) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 covers every list entry, whether video or ad; any other type is a filler.
        if (viewType == 1) {
            View view = View.inflate(context, R.layout.gallery_ad_list_item, null);
            return new MediaHolder(view);
        } else {
            View fillView = new View(context);
            return new FillHolder(fillView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaHolder) {
            final MediaHolder mediaHolder = (MediaHolder) holder;
            if (items.get(position) instanceof VideoItemInfo) {
                mediaHolder.showMedia();
                final VideoItemInfo item = (VideoItemInfo) items.get(position);
                if (item != null) {
                    // Clears the old image and tags the icon with this item before the async load,
                    // so a slow thumbnail can be checked against the item the cell now shows.
                    mediaHolder.icon.setImageBitmap(null);
                    mediaHolder.icon.setTag(item);
                    // A missing file gets no load, so its icon stays empty and its thumbnail flag
                    // is left unchanged.
                    if (item.isFileExist()) {
                        ThumbnailCache.getInstance().loadThumbnail(PlayerConfig.context, item.getPath(),
                                new OnBitmapLoadListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        if (bmp != null && !bmp.isRecycled()) {
                                            // A cell rebound meanwhile shows its own video.
                                            if (mediaHolder.icon.getTag() == item) {
                                                mediaHolder.icon.setImageBitmap(bmp);
                                            }
                                            // The valid flag is set on the item even if the cell
                                            // has since been bound to a different video.
                                            item.setThumbnailValid(true);
                                        } else {
                                            item.setThumbnailValid(false);
                                        }
                                    }
                                });
                    }
                    String dataTaken = item.getDateTaken();

                    // Only a string made entirely of digits is read as epoch milliseconds; null or
                    // anything else shows the placeholder.
                    if (dataTaken != null && isDigits(dataTaken)) {
                        mediaHolder.studioTime.setText(dateFormat.format(Long
                                .valueOf(dataTaken)));
                    } else {
                        mediaHolder.studioTime.setText("--/--/--");
                    }
                    mediaHolder.videoTime.setText(timeFormat.format(item.getDuration()));
                    mediaHolder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(item);
                        }
                    });
                }
            } else {
                // Any entry that is not a VideoItemInfo is an ad slot; with no ad view set, the
                // slot stays empty.
                mediaHolder.showAd();
                if (adView != null) {
                    // detach the ad view from its previous holder before reuse
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    mediaHolder.adContainer.addView(adView);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Two filler rows come after the list.
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end of the list are the filler rows.
        if (position >= items.size()) {
            return 2;
        }
        return 1;
    }

    public class MediaHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mediaLayout, textLayout;
        public FrameLayout adContainer;
        public TextView videoTime;
        public TextView studioTime;
        public ImageView icon;
        public ImageView mask;

        public MediaHolder(View view) {
            super(view);
            // The cell is 5/4 as tall as it is wide, with a square media area. For example, width
            // 495 gives a height of 2475 / 4 = 618 after integer division.
            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemWidth * 5 / 4));
            mediaLayout = (RelativeLayout) view.findViewById(R.id.studio_media_layout);
            textLayout = (RelativeLayout) view.findViewById(R.id.studio_text_layout);
            adContainer = (FrameLayout) view.findViewById(R.id.studio_ad_view);
            videoTime = (TextView) view.findViewById(R.id.video_time_text);
            icon = (ImageView) view.findViewById(R.id.img_studio_icon);
            mask = (ImageView) view.findViewById(R.id.img_studio_mask);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
            mediaLayout.setLayoutParams(params);
            studioTime = (TextView) view.findViewById(R.id.studio_time_text);
            studioTime.setTypeface(MyMovieApplication.gothamTypeface);
        }

        public void showMedia() {
            mediaLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        }

        public void showAd() {
            mediaLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    public class FillHolder extends RecyclerView.ViewHolder {
        public FillHolder(View itemView) {
            super(itemView);
            // A filler is half the screen width and 90dp tall, and has no content.
            int width = ScreenUtil.getScreenWidth(context) / 2;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, ScreenUtil.dip2px(context, 90.0F)));
        }
    }

    /**
     * True only when the whole string is one or more digits; an empty string gives false.
     */
    public boolean isDigits(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        } else {
            return true;
        }
    }

    public void setListener(GalleryAdapter.GalleryAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * No redraw is requested here, so the view appears the next time an ad slot is bound.
     */
    public void setAdView(View adView) {
        this.adView = adView;
    }
}
