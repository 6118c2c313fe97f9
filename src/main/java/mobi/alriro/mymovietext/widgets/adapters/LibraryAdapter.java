/*
 * Lists music tracks under a scan header row. Position 0 is a type 0 header inflated from the scan
 * layout, full width and 74 dp tall; each later position is a type 1 row showing name, author and
 * a minutes:seconds time, read from items[position - 1]. selectedPosition is an adapter position
 * that decides which row shows the pressed icon. Tapping a row reports the track and its adapter
 * position to the listener and then moves the selection, redrawing the old and new rows; tapping
 * the header calls onHeaderClick. A null list gives no cells at all, not even the header.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MusicRes> items;
    /**
     * Counted in adapter positions, header included; it starts at 0, which is the header, so at
     * first no track row is highlighted.
     */
    private int selectedPosition;
    private OnItemClickListener listener;
    private SimpleDateFormat dateFormat;
    private Context context;

    public LibraryAdapter(Context context, List<MusicRes> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The row shows the track's length, kept free of a local offset.
        dateFormat = new SimpleDateFormat("mm:ss");
        // With the zone fixed, 95000 ms prints as 01:35.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.layout_library_item, null, true);
            return new LibraryItemHolder(inflate);
        }else{
            View scanView = LayoutInflater.from(context).inflate(R.layout.layout_item_scan, null, true);
            // A width of -1 is MATCH_PARENT, so the header spans the list.
            scanView.setLayoutParams(new RecyclerView.LayoutParams(-1, ScreenUtil.dip2px(context, 74)));
            return new ScanHolder(scanView);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof LibraryItemHolder){
            // Guards binding if the list is null.
            if(items == null) return;
            // position 0 is the scan header
            final MusicRes music = items.get(position - 1);
            LibraryItemHolder itemHolder = (LibraryItemHolder) holder;
            itemHolder.nameText.setText(music.getName());
            itemHolder.authorText.setText(music.getAuthor());
            // The value from getStartTime is boxed and read by format(Object) as milliseconds.
            itemHolder.timeText.setText(dateFormat.format(music.getStartTime()));
            // Because the selection is an adapter position, the first track is highlighted when
            // selectedPosition is 1.
            if(selectedPosition == position && position != 0) {
                itemHolder.icon.setImageResource(R.mipmap.img_music_point_pressed);
            } else {
                itemHolder.icon.setImageResource(R.mipmap.img_music_point);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener is told first, then the highlight moves; with no listener
                        // set, a tap changes nothing.
                        listener.onItemClick(music, position);
                        setSelectedPosition(position);
                    }
                }
            });
        }else{
            // The header only forwards taps; it shows no track data.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onHeaderClick();
                    }
                }
            });
        }
    }

    class LibraryItemHolder extends RecyclerView.ViewHolder{

        private ImageView icon;
        private TextView nameText;
        private TextView authorText;
        private TextView timeText;

        LibraryItemHolder(View itemView) {
            super(itemView);
            icon          = (ImageView) itemView.findViewById(R.id.img_selected_music);
            nameText      = (TextView)  itemView.findViewById(R.id.txt_music_name);
            authorText    = (TextView)  itemView.findViewById(R.id.txt_music_author);
            timeText      = (TextView)  itemView.findViewById(R.id.txt_music_time);

        }
    }

    class ScanHolder extends RecyclerView.ViewHolder{

        public ScanHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        // Four tracks give 5 cells: the header plus one row per track.
        if(items!= null){
           return items.size() + 1;
        }else{
            return 0;
        }
    }

    /**
     * Both the old and the new row are rebound, so the old one goes back to the normal icon and
     * the new one shows the pressed icon.
     */
    public void setSelectedPosition(int selectedPosition) {
        int lastPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(lastPosition);
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 0;
        }else{
            return 1;
        }
    }

    public interface OnItemClickListener{
        void onItemClick(MusicRes music, int position);
        void onHeaderClick();
    }
}
