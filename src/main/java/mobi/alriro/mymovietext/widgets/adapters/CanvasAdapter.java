/*
 * Lists the VideoCanvasView.CanvasScale choices it is given, drawing each at its own pixel width
 * and height at the bottom of a cell as tall as the tallest scale. A scale with a bitmap shows
 * that bitmap and its label, and shows it is selected with a mask. Any other scale shows an icon
 * resource and uses the image's selected state instead. The selection is a static position shared
 * by every instance. On a tap, selectPosition redraws the previous and new rows before the
 * listener hears of the click.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.VideoCanvasView;

public class CanvasAdapter extends RecyclerView.Adapter {

    /**
     * Read on every bind, but maxHeight is worked out only once in the constructor. Heights
     * changed later therefore do not change the cell height.
     */
    public List<VideoCanvasView.CanvasScale> scales;
    private static int selectedPosition = 0;
    private Context context;
    private OnItemClickListener listener;
    private int maxHeight;

    public CanvasAdapter(Context context, List<VideoCanvasView.CanvasScale> scales) {
        this.context = context;
        this.scales = scales;
        // Keeps the largest height. For example, heights 60, 100 and 80 give 100, so every cell is
        // 100 tall and the shorter frames sit at its bottom. An empty list leaves it at 0.
        for (VideoCanvasView.CanvasScale scale : scales) {
            if (scale.height > maxHeight) {
                maxHeight = scale.height;
            }
        }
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
        View convertView = View.inflate(context, R.layout.item_video_canvas, null);
        return new ItemHolder(convertView);
    }

    public void bindItemHolder(ItemHolder holder, final int position) {
        final VideoCanvasView.CanvasScale scale = scales.get(position);
        final ImageView imageView = holder.image;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    selectPosition(position);
                    listener.onItemClick(scale, position);
                }
            }
        });
        // The label is cleared for icon scales so a reused cell does not keep the label of an
        // earlier bitmap scale.
        if (scale.hasBitmap) {
            imageView.setImageBitmap(scale.bitmap);
            holder.text.setText(scale.label);
        } else {
            imageView.setImageResource(scale.iconRes);
            holder.text.setText(null);
        }
        // Bitmap scales show selection with the mask over them. Icon scales show it through
        // setSelected, which lets the icon's drawable change its look. Unselected rows clear both.
        if (position == selectedPosition) {
            if (scale.hasBitmap) {
                holder.mask.setVisibility(View.VISIBLE);
                holder.image.setSelected(false);
            } else {
                holder.image.setSelected(true);
                holder.mask.setVisibility(View.GONE);
            }
        } else {
            holder.mask.setVisibility(View.GONE);
            holder.image.setSelected(false);
        }

        // The inner frame takes the scale's exact size and is centred horizontally at the bottom
        // of the cell.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale.width, scale.height);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        holder.layout.setLayoutParams(params);

        // The cell is the scale width plus 15dp of spacing, and maxHeight tall. For example, a
        // width of 120px at density 2 gives 120 + 30 = 150px.
        RecyclerView.LayoutParams itemParams = new RecyclerView.LayoutParams(scale.width + ScreenUtil.dip2px(context, 15.0F), maxHeight);
        holder.itemView.setLayoutParams(itemParams);
    }

    @Override
    public int getItemCount() {
        return scales.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void selectPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // The static index may come from another instance with more items, so an old index past
        // this list's end is not redrawn.
        if (old < getItemCount()) {
            notifyItemChanged(old);
        }
        notifyItemChanged(selectedPosition);
    }

    public interface OnItemClickListener {
        void onItemClick(VideoCanvasView.CanvasScale scale, int position);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        View mask;
        View layout;

        public ItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.text);
            mask = itemView.findViewById(R.id.mask);
            layout = itemView.findViewById(R.id.layout);
        }
    }
}
