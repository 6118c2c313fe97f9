/*
 * Shows a strip of video parts as thumbnails, with a filler at each end and an add button just
 * before the last filler. Position 0 is a half-screen filler, positions 1 to n are parts (part
 * index = position − 1), n+1 is the add button and n+2 a narrower filler. Selection lives both in
 * selectedIndex, which binding reads, and in selectedHolder, which click handlers and the public
 * methods repaint directly instead of notifying. maskedIndex marks one part drawn with a shadow in
 * place of its border. Every created PartHolder is also kept in holders for selectHolder and
 * releaseHolders.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.PartShowHandler;

public class PartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types for part rows, the add button and the end fillers.
     */
    private static int TYPE_PART = 1;
    private static int TYPE_ADD = 2;
    private static int TYPE_FILL = 4;
    private Context context;
    private List<PartShowHandler> partList;
    private OnItemClickListener itemClickListener;
    /**
     * Part index shown with the selected border; -1 means none.
     */
    private int selectedIndex = -1;
    private PartHolder selectedHolder;
    private Handler handler = new Handler();
    private SimpleDateFormat timeFormat;
    /**
     * Part index shown with a shadow instead of its border; showMask copies it from selectedIndex
     * and hideMask resets it to -1.
     */
    private int maskedIndex = -1;
    private int halfScreenWidth;
    private int fillWidth;
    /**
     * Every PartHolder ever created, in creation order, until releaseHolders empties it.
     */
    private List<PartHolder> holders;

    public PartAdapter(Context context, List<PartShowHandler> partList) {
        this.context = context;
        // The leading filler is half the screen wide, e.g. 540px on a 1080px screen. The trailing
        // filler is that width minus 50dp, the same size later bound to the add row.
        halfScreenWidth = ScreenUtil.getScreenWidth(context) / 2;
        fillWidth = halfScreenWidth - ScreenUtil.dip2px(context, 50.0F);
        this.partList = partList;
        timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        holders = new ArrayList<>();
    }


    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType yields only these three types, so the null return is not reached through
        // it.
        if (viewType == TYPE_PART) {
            View view = View.inflate(context, R.layout.item_video_part_list, null);
            PartHolder holder = new PartHolder(view);
            holders.add(holder);
            return holder;
        } else if (viewType == TYPE_ADD) {
            View view = View.inflate(context, R.layout.item_add_part_list, null);
            return new AddPartHolder(view);
        } else if (viewType == TYPE_FILL) {
            View view = new View(context);
            return new FillHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PartHolder) {
            final PartHolder partHolder = (PartHolder) holder;
            // Position 1 is part 0, because the leading filler takes position 0.
            final int index = position - 1;
            partHolder.index = index;
            final PartShowHandler partShowHandler = partList.get(index);
            // Selection and mask are applied separately; a masked part hides its border and mask
            // views whether or not it is selected.
            if (selectedIndex == index) {
                partHolder.selectBorder.setBackgroundResource(R.drawable.shape_part_select_bg);
                partHolder.maskView.setBackgroundResource(R.drawable.shape_part_select_bg);
            } else {
                partHolder.selectBorder.setBackground(null);
                partHolder.maskView.setBackgroundResource(R.drawable.shape_part_normal_bg);
            }
            if (maskedIndex == index) {
                partHolder.shadowView.setVisibility(View.VISIBLE);
                partHolder.selectBorder.setVisibility(View.GONE);
                partHolder.maskView.setVisibility(View.GONE);
            } else {
                partHolder.shadowView.setVisibility(View.GONE);
                partHolder.selectBorder.setVisibility(View.VISIBLE);
                partHolder.maskView.setVisibility(View.VISIBLE);
            }

            VideoClip clip = partShowHandler.getVideo();
            // The filter tag shows only when a filter is enabled and it is not NOFILTER.
            if (clip.isFilterEnabled() && clip.getFilterType() != FilterType.NOFILTER) {
                partHolder.filterTagView.setVisibility(View.VISIBLE);
            } else {
                partHolder.filterTagView.setVisibility(View.GONE);
            }

            BitmapUtil.recycleImageView(partHolder.thumbView);
            partHolder.thumbView.setImageBitmap(partShowHandler.getBitmap());
            partHolder.timeView.setText(timeFormat.format(partShowHandler.getDuration()));
            int padding = ScreenUtil.dip2px(context, 6.0F);
            // Each part is sized from its own frame width and thumbnail height, plus 6dp on each
            // dimension.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(partShowHandler.getFrameWidth() + padding, partShowHandler.getThumbHeight() + padding);
            partHolder.itemView.setLayoutParams(params);

            // Clears the old holder's look first, then records the new selection, so the listener
            // already sees selectedIndex set when it is called; the repaint comes last.
            partHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection();
                    selectedHolder = partHolder;
                    selectedIndex = index;
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(partHolder, partShowHandler.getVideo(), index);
                    }
                    showSelected();
                }
            });
            // A long press records the holder but not selectedIndex, and vibrates for 100ms.
            // Returning false leaves the press unconsumed, so Android may also deliver a click
            // when the finger lifts.
            partHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedHolder = partHolder;
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(partHolder, partShowHandler.getVideo(), index);
                    }
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    return false;
                }
            });

        } else if (holder instanceof AddPartHolder) {
            // The add row is a 50dp square.
            int size = ScreenUtil.dip2px(context, 50.0F);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            holder.itemView.setLayoutParams(params);
            ((AddPartHolder) holder).addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAddClick();
                    }
                }
            });
        } else if (holder instanceof FillHolder) {
            int size = ScreenUtil.dip2px(context, 50.0F);
            // Only the leading filler uses the half-screen width; the trailing one uses fillWidth.
            if (position == 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(halfScreenWidth, size);
                holder.itemView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fillWidth, size);
                holder.itemView.setLayoutParams(params);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Types come from position; for example, with 2 parts the count is 5: 0 filler, 1–2 parts,
        // 3 add, 4 filler. With no parts: 0 filler, 1 add, 2 filler.
        if (position == 0 || position == getItemCount() - 1) {
            return TYPE_FILL;
        } else if (position == getItemCount() - 2) {
            return TYPE_ADD;
        }
        return TYPE_PART;
    }

    @Override
    public int getItemCount() {
        // The three extra items are the two fillers and the add button.
        return partList.size() + 3;
    }

    /**
     * Takes an adapter position, as the swipe gives it: the part index plus the leading fill.
     */
    public void removeItem(int index) {
        partList.remove(index - 1);
        notifyItemRemoved(index);
    }

    /**
     * Leaves partList untouched and only animates the move. The full refresh a second later
     * rebinds every row, so indexes captured in click handlers match the new positions.
     */
    public void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Needs selectedHolder to be set, by a click, a long press or selectHolder, before it is
     * called.
     */
    public void showSelected() {
        selectedHolder.selectBorder.setBackgroundResource(R.drawable.shape_part_select_bg);
        selectedHolder.maskView.setBackgroundResource(R.drawable.shape_part_select_bg);
    }


    /**
     * Repaints only the cached holder and keeps the reference, so a later showSelected or showMask
     * still reaches it.
     */
    public void clearSelection() {
        selectedIndex = -1;
        if (selectedHolder != null) {
            selectedHolder.selectBorder.setBackground(null);
            selectedHolder.maskView.setBackgroundResource(R.drawable.shape_part_normal_bg);
        }
    }

    /**
     * showMask and hideMask repaint selectedHolder directly and need it to be set; the bound state
     * follows maskedIndex on the next bind.
     */
    public void showMask() {
        maskedIndex = selectedIndex;
        selectedHolder.shadowView.setVisibility(View.VISIBLE);
        selectedHolder.selectBorder.setVisibility(View.GONE);
        selectedHolder.maskView.setVisibility(View.GONE);
    }

    public void hideMask() {
        maskedIndex = -1;
        selectedHolder.shadowView.setVisibility(View.GONE);
        selectedHolder.selectBorder.setVisibility(View.VISIBLE);
        selectedHolder.maskView.setVisibility(View.VISIBLE);
    }

    /**
     * The index counts holders in creation order. Outside that range, the call returns null and
     * leaves the selection unchanged.
     */
    public PartHolder selectHolder(int index) {
        if (holders != null && holders.size() > 0 && index < holders.size() && index >= 0) {
            selectedHolder = holders.get(index);
            selectedIndex = index;

            selectedHolder.selectBorder.setBackgroundResource(R.drawable.shape_part_select_bg);
            selectedHolder.maskView.setBackgroundResource(R.drawable.shape_part_select_bg);

            return selectedHolder;
        }
        return null;
    }

    /**
     * Afterwards, selectHolder returns null until new holders are created.
     */
    public synchronized void releaseHolders() {
        for (PartHolder holder : holders) {
            BitmapUtil.recycleImageView(holder.thumbView);
        }
        holders.clear();
    }

    public interface OnItemClickListener {
        void onAddClick();

        void onItemClick(PartHolder partHolder, VideoClip videoClip, int position);

        void onItemLongClick(PartHolder partHolder, VideoClip videoClip, int position);
    }

    public static class AddPartHolder extends RecyclerView.ViewHolder {
        private ImageView addButton;

        public AddPartHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.btn_add_video);
        }
    }

    public static class PartHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView timeView;
        public View selectBorder;
        public View maskView;
        public View shadowView;
        public View filterTagView;
        /**
         * Part index written at each bind, so it follows the row the holder currently shows.
         */
        public int index;

        public PartHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.part_img);
            timeView = itemView.findViewById(R.id.part_time);
            selectBorder = itemView.findViewById(R.id.item_select);
            maskView = itemView.findViewById(R.id.item_mask);
            shadowView = itemView.findViewById(R.id.item_shadow);
            filterTagView = itemView.findViewById(R.id.filter_tag);
        }
    }

    public static class FillHolder extends RecyclerView.ViewHolder {

        public FillHolder(View itemView) {
            super(itemView);
        }
    }
}
