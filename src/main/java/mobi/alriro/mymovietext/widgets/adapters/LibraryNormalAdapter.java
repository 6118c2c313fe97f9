/*
 * Shows tracks from a MusicManager as rows with name, author, minutes:seconds time and a selection
 * icon, with no header: row i shows getRes(i) and the count comes from getCount.
 * onCreateViewHolder and onBindViewHolder pass straight to the public createHolder and bindHolder,
 * which ignore viewType, so every row uses the same layout. selectedPosition starts at 0, so the
 * first row shows the pressed icon until another row is chosen. A tap reports the track and
 * position to the listener, then moves the highlight.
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

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.MusicManager;

public class LibraryNormalAdapter extends RecyclerView.Adapter{

    private MusicManager musicManager;
    private int selectedPosition;
    private OnItemClickListener listener;
    private SimpleDateFormat dateFormat;
    private Context context;

    public LibraryNormalAdapter(Context context, MusicManager musicManager, OnItemClickListener listener) {
        this.context = context;
        this.musicManager = musicManager;
        this.listener = listener;
        // The row shows the track's length, kept free of a local offset.
        dateFormat = new SimpleDateFormat("mm:ss");
        // With the zone fixed, 95000 ms prints as 01:35.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast holds for each row.
        LibraryHolder libraryHolder = (LibraryHolder) holder;
        bindHolder(libraryHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LibraryHolder createHolder(ViewGroup parent, int viewType) {
        // parent and viewType are not used; each call inflates the same row layout.
        View inflate = LayoutInflater.from(context).inflate(R.layout.layout_library_item, null, true);
        return new LibraryHolder(inflate);
    }

    /**
     * Rebinds the previous and the new row so only one shows the pressed icon.
     */
    public void setSelectedPosition(int selectedPosition) {
        int lastPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(lastPosition);
        notifyItemChanged(this.selectedPosition);
    }

    public void bindHolder(LibraryHolder libraryHolder, final int position) {
        // The manager must hold a MusicRes at each index below getCount, or the cast fails.
        final MusicRes music= (MusicRes) musicManager.getRes(position);
        libraryHolder.nameText.setText(music.getName());
        libraryHolder.authorText.setText(music.getAuthor());
        libraryHolder.timeText.setText(dateFormat.format(music.getStartTime()));
        // There is no header, so the adapter position is compared directly.
        if(selectedPosition == position) {
            libraryHolder.icon.setImageResource(R.mipmap.img_music_point_pressed);
        } else {
            libraryHolder.icon.setImageResource(R.mipmap.img_music_point);
        }

        libraryHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The highlight only moves when a listener is set.
                if (listener != null) {
                    listener.onItemClick(music, position);
                    setSelectedPosition(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return musicManager.getCount();
    }

    class LibraryHolder extends RecyclerView.ViewHolder{

        private ImageView icon;
        private TextView nameText;
        private TextView authorText;
        private TextView timeText;

        LibraryHolder(View itemView) {
            super(itemView);
            icon          = (ImageView) itemView.findViewById(R.id.img_selected_music);
            nameText      = (TextView)  itemView.findViewById(R.id.txt_music_name);
            authorText    = (TextView)  itemView.findViewById(R.id.txt_music_author);
            timeText      = (TextView)  itemView.findViewById(R.id.txt_music_time);

        }
    }

    public interface OnItemClickListener{
        void onItemClick(MusicRes music, int position);
    }
}
