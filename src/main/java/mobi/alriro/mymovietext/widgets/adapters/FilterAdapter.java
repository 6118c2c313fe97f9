/*
 * Lists a vignetting toggle at position 0, followed by the filters of the FilterItemMananger
 * singleton, with filter index i shown at adapter position i + 1. A filter row shows its icon and
 * name, with the filter's colour on the title background and on the selection mark. The selected
 * filter's mark slides up each time that row is bound. The selected filter is a static value kept
 * as a filter index, not an adapter position, and selectPosition adds 1 when it redraws rows. The
 * vignetting row takes its selected state from the constructor on its first bind only.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.FilterRes;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.FilterItemMananger;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static and shared by every instance. It defaults to 0, so the first filter is marked before
     * any tap. It holds a filter index, not an adapter position.
     */
    private static int selectedPosition;
    private List<EffectHolder> holders;
    private Context context;
    private FilterItemMananger itemManager;
    private OnItemClickListener listener;
    /**
     * Makes sure the constructor's vignetting flag is applied once. Later rebinds of row 0 leave
     * the view's current selected state alone instead of resetting it to that flag.
     */
    private boolean initialBind = true;
    private boolean vignettingSelected;

    public FilterAdapter(Context context, boolean selected) {
        this.context = context;
        itemManager = FilterItemMananger.getInstance(context);
        holders = new ArrayList<>();
        vignettingSelected = selected;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the vignetting row and type 1 is used for every filter.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Both branches inflate the same layout with no parent and differ only in the holder type,
        // so the layout params are set here: content width, full list height.
        if (i == 0) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.layout_filter_item, null, true);
            convertView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));
            return new VignettingHolder(convertView);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.layout_filter_item, null, true);
            convertView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));
            EffectHolder holder = new EffectHolder(convertView);
            holders.add(holder);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EffectHolder) {
            // position 0 is the vignetting item, filters start at 1
            final int index = position - 1;
            final EffectHolder effectHolder = (EffectHolder) holder;
            // Recycles the icon bitmap left from the holder's previous binding.
            BitmapUtil.recycleImageView(effectHolder.image);
            final FilterRes res = (FilterRes) itemManager.getRes(index);
            effectHolder.image.setImageBitmap(res.getIconBitmap());
            effectHolder.name.setText(res.getName());
            effectHolder.titleBg.setBackgroundColor(res.getColor());
            effectHolder.selectedMark.setBackgroundColor(res.getColor());
            effectHolder.itemView.setTag(res);
            effectHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection moves before the listener is called, so the mark moves even
                    // when no listener is set.
                    selectPosition(index);
                    if (listener != null) {
                        listener.onEffectClick(holder.itemView, index);
                    }
                }
            });
            if (selectedPosition == index) {
                effectHolder.selectedMark.setVisibility(View.VISIBLE);
                // Slides the mark up from one mark height below into place over 300 ms. Before the
                // first layout getHeight() is 0, so that first bind shows no movement.
                TranslateAnimation moveAnimation = new TranslateAnimation(0,
                        0, effectHolder.selectedMark.getHeight(), 0);
                moveAnimation.setDuration(300);
                effectHolder.selectedMark.startAnimation(moveAnimation);
            } else {
                effectHolder.selectedMark.setVisibility(View.INVISIBLE);
            }
        } else if (holder instanceof VignettingHolder) {
            final VignettingHolder vignettingHolder = (VignettingHolder) holder;
            vignettingHolder.name.setText(R.string.vignetting);
            vignettingHolder.image.setImageResource(R.drawable.btn_filter_vignette_selector);
            vignettingHolder.titleBg.setBackgroundColor(Color.parseColor("#ffcd00"));
            if (initialBind) {
                vignettingHolder.itemView.setSelected(vignettingSelected);
                vignettingHolder.itemView.invalidate();
                initialBind = false;
            }
            // A vignetting tap leaves selectedPosition alone and only tells the listener.
            vignettingHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVignettingClick(v);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the vignetting toggle.
        return itemManager.getCount() + 1;
    }

    public void selectPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // Adds 1 to turn filter indices into adapter positions. For example, moving from filter 2
        // to filter 5 redraws rows 3 and 6.
        notifyItemChanged(selectedPosition + 1);
        notifyItemChanged(old + 1);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        /**
         * position is a filter index, not an adapter position.
         */
        void onEffectClick(View view, int position);

        void onVignettingClick(View view);
    }

    class VignettingHolder extends RecyclerView.ViewHolder {

        private ImageView image, selectedMark;

        private TextView name;

        private FrameLayout titleBg;

        public VignettingHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.effect_item);
            selectedMark = (ImageView) view.findViewById(R.id.effect_selected);
            titleBg = (FrameLayout) view.findViewById(R.id.effect_item_title_bg);
            name = (TextView) view.findViewById(R.id.effect_name);
        }
    }

    class EffectHolder extends RecyclerView.ViewHolder {

        private ImageView image, selectedMark;

        private TextView name;

        private FrameLayout titleBg;

        public EffectHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.effect_item);
            selectedMark = (ImageView) view.findViewById(R.id.effect_selected);
            titleBg = (FrameLayout) view.findViewById(R.id.effect_item_title_bg);
            name = (TextView) view.findViewById(R.id.effect_name);
        }
    }
}
