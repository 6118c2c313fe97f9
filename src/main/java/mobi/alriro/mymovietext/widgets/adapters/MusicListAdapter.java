/*
 * Shows music entries in a RecyclerView where at most one row at a time is expanded to show a play
 * button and a seek controller. When the type is NATIVE, adapter position 0 is a scan row and each
 * music row sits one position after its list index, so every notify call adds 1. In ASSETS mode,
 * positions and list indexes line up. Selection is stored as a list index and changed by row taps
 * or by clearSelection and setSelectedPosition, each redrawing the old and new rows. Playback
 * times arrive through setDuration and setProgress, which push text into every created holder and
 * cache it so onBindViewHolder can reapply it to rebound rows.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.activity.MusicListFragment;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.widgets.PlayMusicControllerView;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MusicRes> musicList;
    private MusicListFragment.MusicType musicType;
    /**
     * List index of the expanded row, not its adapter position; -1 means no row is expanded.
     */
    private int selectedPosition = -1;
    /**
     * Holder that was last bound as the selected row, so showPaused and showPlaying can change its
     * icon without a rebind; clearing the selection does not reset it.
     */
    private MusicHolder selectedHolder;
    private MusicAdapterListener listener;
    private SimpleDateFormat timeFormat;
    /**
     * Last values given to setDuration and setProgress, in milliseconds, reapplied to each row as
     * it is bound.
     */
    private long duration, progress;
    private String durationText, progressText;
    private PlayMusicControllerView.OnMusicPlayControllerListener controllerListener;
    /**
     * Every MusicHolder ever created, so time updates reach rows without a rebind; entries are
     * never removed.
     */
    private List<MusicHolder> holders;

    public MusicListAdapter(Context context, List<MusicRes> musicList, MusicListFragment.MusicType musicType) {
        this.context = context;
        this.musicList = musicList;
        this.musicType = musicType;
        // The GMT zone keeps the local offset out, so a millisecond count prints as elapsed time,
        // e.g. 75000 becomes "01:15"; with no hour field, 3661000 prints as "01:01".
        timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        holders = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        if (musicType == MusicListFragment.MusicType.ASSETS) {
            return 0;
        }
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = View.inflate(context, R.layout.item_music_list, null);
            MusicHolder holder = new MusicHolder(view);
            // Recorded so setDuration and setProgress can reach this holder later.
            holders.add(holder);
            return holder;
        } else {
            // The scan row gets a fixed 74dp height, unlike music rows, whose height changes with
            // selection.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_item_scan, null, true);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(context, 74.0F)));
            return new ScanHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MusicHolder) {
            if (musicType == MusicListFragment.MusicType.NATIVE) {
                // Converts adapter position to list index; in NATIVE mode, position 3 reads
                // musicList index 2.
                position -= 1;
            }
            final int itemPosition = position;
            MusicHolder musicHolder = (MusicHolder) holder;
            final MusicRes res = musicList.get(itemPosition);
            musicHolder.nameView.setText(res.getName());
            musicHolder.authorView.setText(res.getAuthor());
            musicHolder.timeView.setText(timeFormat.format(res.getStartTime()));

            int height;
            // The expanded row is 160dp tall and shows its controls; any other row is collapsed to
            // 100dp, which also resets holders recycled from an expanded row.
            if (selectedPosition == itemPosition) {
                height = ScreenUtil.dip2px(context, 160.0F);
                selectedHolder = musicHolder;
                musicHolder.itemView.setBackgroundColor(Color.parseColor("#4D4D4D"));
                musicHolder.controllerLayout.setVisibility(View.VISIBLE);
                musicHolder.playButton.setVisibility(View.VISIBLE);
                // The icon follows the listener's playing state; without a listener, the expanded
                // row keeps whatever icon it had.
                if (null != listener) {
                    if (listener.isPlaying()) {
                        musicHolder.playIcon.setImageResource(R.mipmap.img_addmusic_stop);
                    } else {
                        musicHolder.playIcon.setImageResource(R.mipmap.img_addmusic_play);
                    }
                }
            } else {
                height = ScreenUtil.dip2px(context, 100.0F);
                musicHolder.itemView.setBackgroundColor(0);
                musicHolder.controllerLayout.setVisibility(View.GONE);
                musicHolder.playButton.setVisibility(View.GONE);
                musicHolder.playIcon.setImageResource(R.mipmap.img_addmusic_play);
            }

            // Every row gets the same cached times, collapsed or not; until setDuration and
            // setProgress are first called, the texts are null and the controller gets 0.
            musicHolder.rightTimeView.setText(durationText);
            musicHolder.leftTimeView.setText(progressText);
            musicHolder.controller.setTime(duration);
            musicHolder.controller.setPlayProgress((int) progress);

            // Reuses the params set in the MusicHolder constructor and overwrites only the height.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) musicHolder.itemView.getLayoutParams();
            layoutParams.height = height;
            musicHolder.itemView.setLayoutParams(layoutParams);

            // A tap toggles selection, and only when a listener is set. Tapping the expanded row
            // collapses it. Tapping another row redraws the old row and then the new one. For
            // example, in NATIVE mode with index 2 expanded, tapping index 4 notifies positions 3
            // and 5. The index is captured at bind time.
            musicHolder.itemLayout.setOnClickListener(view -> {
                if (listener != null) {
                    if (selectedPosition == itemPosition) {
                        listener.onMusicDeselected(res);
                        selectedPosition = -1;
                        if (musicType == MusicListFragment.MusicType.NATIVE) {
                            notifyItemChanged(itemPosition + 1);
                        } else {
                            notifyItemChanged(itemPosition);
                        }
                    } else {
                        listener.onMusicSelected(res);
                        if (selectedPosition != -1) {
                            if (musicType == MusicListFragment.MusicType.NATIVE) {
                                notifyItemChanged(selectedPosition + 1);
                            } else {
                                notifyItemChanged(selectedPosition);
                            }
                        }
                        selectedPosition = itemPosition;
                        if (musicType == MusicListFragment.MusicType.NATIVE) {
                            notifyItemChanged(itemPosition + 1);
                        } else {
                            notifyItemChanged(itemPosition);
                        }
                    }
                }
            });
            musicHolder.playButton.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onPlayClicked(view);
                }
            });
        } else if (holder instanceof ScanHolder) {
            // The scan row's only action is to ask the listener to add music.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClicked();
                    }
                }
            });

        }
    }

    /**
     * Changes only the cached holder's icon; the next bind sets the icon again from
     * listener.isPlaying().
     */
    public void showPaused() {
        if (selectedHolder != null) {
            selectedHolder.playIcon.setImageResource(R.mipmap.img_addmusic_play);
        }
    }

    public void showPlaying() {
        if (selectedHolder != null) {
            selectedHolder.playIcon.setImageResource(R.mipmap.img_addmusic_stop);
        }
    }

    /**
     * Caches the value and its text for later binds and writes them at once into every created
     * holder, on screen or not.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        durationText = timeFormat.format(duration);
        for (MusicHolder holder : holders) {
            holder.controller.setTime(duration);
            holder.rightTimeView.setText(durationText);
        }
    }

    /**
     * Same path as setDuration; the controller takes the progress as an int.
     */
    public void setProgress(long progress) {
        this.progress = progress;
        progressText = timeFormat.format(progress);
        for (MusicHolder holder : holders) {
            holder.controller.setPlayProgress((int) progress);
            holder.leftTimeView.setText(progressText);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing; in NATIVE mode an empty list still shows the scan row, giving
        // a count of 1.
        if (musicList != null) {
            if (musicType == MusicListFragment.MusicType.NATIVE) {
                return musicList.size() + 1;
            }
            return musicList.size();
        }
        return 0;
    }

    public void setListener(MusicAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Holders read this field only when a controller event fires, so it can be set after holders
     * exist.
     */
    public void setControllerListener(PlayMusicControllerView.OnMusicPlayControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    /**
     * Reads the old index before resetting it, so the collapsed row can be redrawn; nothing is
     * notified when no row was selected.
     */
    public void clearSelection() {
        int selected = selectedPosition;
        selectedPosition = -1;
        if (selected != -1) {
            if (musicType == MusicListFragment.MusicType.NATIVE) {
                notifyItemChanged(selected + 1);
            } else {
                notifyItemChanged(selected);
            }
        }

    }

    /**
     * Takes a list index, not an adapter position, and does not check its range.
     */
    public void setSelectedPosition(int selectedPosition) {
        // The row selected before is redrawn too.
        if (this.selectedPosition != -1) {
            notifyItemChanged(this.selectedPosition + (musicType == MusicListFragment.MusicType.NATIVE ? 1 : 0));
        }
        this.selectedPosition = selectedPosition;
        if (musicType == MusicListFragment.MusicType.NATIVE) {
            notifyItemChanged(selectedPosition + 1);
        } else {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Looks up the row's views once, applies the shared typeface, starts the row at the collapsed
     * 100dp height and forwards its controller's events to the adapter's controllerListener.
     */
    public class MusicHolder extends RecyclerView.ViewHolder {
        TextView nameView, timeView, authorView, leftTimeView, rightTimeView;
        ImageView iconView, playIcon;
        PlayMusicControllerView controller;
        View itemLayout, playButton, controllerLayout;

        public MusicHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            iconView = itemView.findViewById(R.id.img_music_icon);
            nameView = itemView.findViewById(R.id.txt_music_name);
            timeView = itemView.findViewById(R.id.txt_music_time);
            authorView = itemView.findViewById(R.id.txt_music_author);
            controllerLayout = itemView.findViewById(R.id.view_play_music_controller_layout);
            controller = itemView.findViewById(R.id.view_play_music_controller);
            leftTimeView = itemView.findViewById(R.id.txt_play_left);
            rightTimeView = itemView.findViewById(R.id.txt_play_right);
            playButton = itemView.findViewById(R.id.btn_music_play);
            playIcon = itemView.findViewById(R.id.img_music_play);
            nameView.setTypeface(MyMovieApplication.gothamTypeface);
            timeView.setTypeface(MyMovieApplication.gothamTypeface);
            authorView.setTypeface(MyMovieApplication.gothamTypeface);
            leftTimeView.setTypeface(MyMovieApplication.gothamTypeface);
            rightTimeView.setTypeface(MyMovieApplication.gothamTypeface);

            int height = ScreenUtil.dip2px(context, 100.0F);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
            // Each callback is passed on only when the adapter has a controllerListener at that
            // moment.
            controller.setOnMusicPlayControllerListener(new PlayMusicControllerView.OnMusicPlayControllerListener() {
                @Override
                public void onControlStart() {
                    if (controllerListener != null) {
                        controllerListener.onControlStart();
                    }
                }

                @Override
                public void onTimeChanged(long time) {
                    if (controllerListener != null) {
                        controllerListener.onTimeChanged(time);
                    }
                }

                @Override
                public void onProgressChanged(long progress) {
                    if (controllerListener != null) {
                        controllerListener.onProgressChanged(progress);
                    }
                }

                @Override
                public void onControlEnd() {
                    if (controllerListener != null) {
                        controllerListener.onControlEnd();
                    }
                }
            });
        }
    }

    /**
     * Holds no view references; its click handler is attached in onBindViewHolder.
     */
    class ScanHolder extends RecyclerView.ViewHolder {

        public ScanHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks for row taps, the play button and the scan row; isPlaying is queried while binding
     * the expanded row to pick its icon.
     */
    public interface MusicAdapterListener {
        void onMusicSelected(MusicRes musicRes);

        void onPlayClicked(View playView);

        boolean isPlaying();

        void onAddClicked();

        void onMusicDeselected(MusicRes musicRes);
    }
}
