/*
 * Shows the resources from a ResManager as icon cells and reads touches on each cell as either a
 * tap or a long press. A DOWN event saves the time and arms longPressing. Any later event that
 * arrives while still armed and more than 200 ms after DOWN disarms it, calls onItemSelected with
 * the cell's position and shows the selected marker. An UP event calls onItemClicked; if still
 * armed, it shows the reminder icon for one second, then hides the selected marker. touchDownTime
 * and longPressing are adapter fields shared by all cells, so only one press is tracked at a time.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.OnItemTouchListener;

public class LongTouchListAdapter extends RecyclerView.Adapter {
    private Context context;
    private OnItemTouchListener listener;
    private ResManager dataSource;
    /**
     * Every holder built by createHolder is appended here and kept for the adapter's lifetime.
     */
    private List<EffectHolder> holders;
    /**
     * Shared across cells: a DOWN on any cell overwrites the time and flag set by the previous
     * press.
     */
    private long touchDownTime;
    private boolean longPressing = false;
    public LongTouchListAdapter(Context context, ResManager dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        holders = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EffectHolder effectHolder = (EffectHolder) holder;
        bindHolder(effectHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public EffectHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater service = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = service.inflate(R.layout.layout_effect_item, null, true);
        // Cells take their width from their content and fill the list's height, which suits a
        // horizontal strip.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));

        EffectHolder effectHolder = new EffectHolder(view);
        holders.add(effectHolder);
        return effectHolder;
    }

    public void bindHolder(final EffectHolder holder, final int position) {

        BitmapUtil.recycleImageView(holder.icon);

        final BaseRes effect = dataSource.getRes(position);
        holder.icon.setImageBitmap(effect.getIconBitmap());
        // The tag lets the view be traced back to the resource it shows.
        holder.itemView.setTag(effect);
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Arms the long-press check for this gesture.
                    touchDownTime = System.currentTimeMillis();
                    longPressing = true;
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(listener!= null) {
                        // Called on every release, whether or not a long press fired before it.
                        listener.onItemClicked();

                        // released before the long press fired: briefly show the hint
                        if(longPressing) {

                            // The hint is hidden again 1000 ms later by a Handler on the thread
                            // handling the touch.
                            holder.remindIcon.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.remindIcon.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                            longPressing = false;
                        }

                        // Each release hides the selected marker, so it stays visible only while
                        // the finger is still down after a long press.
                        holder.selectedIcon.setVisibility(View.GONE);
                    }
                }

                // held longer than 200 ms counts as a long press
                if(longPressing && (System.currentTimeMillis() - touchDownTime) > 200) {
                    // The check runs on every event, DOWN and MOVE included, so it fires on the
                    // first event after 200 ms, such as a MOVE at 250 ms. A finger held still
                    // sends no events, so its UP is handled above as a short press. Disarming
                    // first makes onItemSelected fire at most once per press.
                    longPressing = false;
                    listener.onItemSelected(position);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                }


                // Returning true consumes the gesture, so the following MOVE and UP events reach
                // this listener.
                return true;
            }
        });
    }



    @Override
    public int getItemCount() {
        return dataSource.getCount();
    }

    class EffectHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private ImageView selectedIcon;
        private ImageView remindIcon;

        public EffectHolder(View itemView) {
            super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.effect_item);
                selectedIcon = (ImageView) itemView.findViewById(R.id.effect_selected);
                remindIcon = (ImageView) itemView.findViewById(R.id.effect_remind);
        }
    }

    /**
     * Both callbacks go to this listener.
     */
    public void setListener(OnItemTouchListener listener) {
        this.listener = listener;
    }

}
