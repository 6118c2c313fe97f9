/*
 * Shows saved videos and music clips as two-column cards in a RecyclerView, with any entry that is
 * not a MediaItem used as a slot for a footer view. onBindViewHolder fills each card and wires its
 * buttons; tapping an icon moves the single selected position and rebinds the old and new rows,
 * and the bind of the selected music row prepares the shared MusicPlayService. The play button
 * toggles that service through startPlayback and stopPlayback while a background thread polls its
 * position into the row's seek bar. selectedPosition, progress and playing are shared across all
 * rows, so only one clip is selected or playing at a time.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MediaItem;
import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.thumbnail.ThumbnailCache;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.service.MusicPlayService;

/**
 * media list adapter for studio
 */
public class StudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context = null;
    /**
     * Mixed entries: MediaItem entries render as cards, anything else as the footer slot; a null
     * list passed to the constructor becomes an empty one.
     */
    private List<Object> items = null;
    private StudioAdapterListener listener = null;
    /**
     * A single player serves every music row, so starting, seeking or stopping from any row
     * affects the same playback.
     */
    private MusicPlayService musicService = null;
    /**
     * Moved into whichever non-media row is bound last.
     */
    private View footerView = null;
    private int itemWidth = 0;
    private SimpleDateFormat dateFormat = null;

    /**
     * -1 means no card is selected.
     */
    private int selectedPosition = -1;
    /**
     * Playback position saved on pause or seek-bar release and restored by startPlayback; reset to
     * 0 when a selected music row binds or playback ends on its own.
     */
    private long progress = 0;
    /**
     * Polled by the progress thread; clearing it ends that thread's loop within about one second.
     */
    private boolean playing = false;
    /**
     * Bound to the thread that creates the adapter, so the polling thread can post icon changes
     * back to it.
     */
    private Handler handler = new Handler();

    private final static int TYPE_MEDIA = 1;
    private final static int TYPE_FILL = 2;

    public StudioAdapter(Context context, List<Object> items) {
        this.context = context;
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        musicService = new MusicPlayService(context);
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Two columns share the screen width minus a 30 dp margin; for example, a 1080 px screen
        // where dip2px gives 90 px yields (1080 - 90) / 2 = 495 px per card.
        itemWidth = (ScreenUtil.getScreenWidth(context) - ScreenUtil.dip2px(context, 30.0F)) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MEDIA) {
            View view = View.inflate(context, R.layout.studio_list_item, null);
            return new MediaHolder(view);
        }
        // The fill type gets a bare view sized by FillHolder.
        View view = new View(context);
        return new FillHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MediaHolder) {
            final MediaHolder mediaHolder = (MediaHolder) holder;
            // Entries that are not a MediaItem show the footer view in place of media.
            if (items.get(position) instanceof MediaItem) {
                mediaHolder.showMediaContent();
                final MediaItem media = (MediaItem) items.get(position);
                if (media != null) {
                    // Cleared first so a reused holder does not show the previous row's thumbnail
                    // while the new one loads.
                    mediaHolder.iconView.setImageBitmap(null);
                    if (media.isVideo()) {
                        mediaHolder.musicIcon.setVisibility(View.GONE);
                        mediaHolder.musicTimeLine.setVisibility(View.GONE);
                        mediaHolder.shareButton.setVisibility(View.VISIBLE);
                        // The callback shows the bitmap only if it exists and is not recycled, and
                        // records the outcome on the item through setThumbnailLoaded.
                        ThumbnailCache.getInstance().loadThumbnail(PlayerConfig.context, media.getPath(), new OnBitmapLoadListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    mediaHolder.iconView.setImageBitmap(bitmap);
                                    media.setThumbnailLoaded(true);
                                } else {
                                    media.setThumbnailLoaded(false);
                                }
                            }
                        });
                    } else {
                        mediaHolder.iconView.setImageResource(R.mipmap.img_studio_music_bg);
                        mediaHolder.musicIcon.setVisibility(View.VISIBLE);
                        mediaHolder.musicTimeLine.setVisibility(View.VISIBLE);
                        mediaHolder.shareButton.setVisibility(View.GONE);
                        // Only the end of a drag matters: the released position is stored and
                        // applied at once if music is playing, otherwise the next startPlayback
                        // seeks to it.
                        mediaHolder.musicTimeLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                progress = seekBar.getProgress();
                                if (musicService.isPlaying()) {
                                    musicService.seekTo(progress);
                                }
                            }
                        });
                    }
                    // Long.valueOf boxes the time so DateFormat.format(Object) treats it as
                    // milliseconds since the epoch.
                    mediaHolder.timeText.setText(dateFormat.format(Long.valueOf(media.getModifiedTime())));

                    // Selecting a different card rebinds both the previous and the new row, so the
                    // highlight and the music prepare/release logic below run for each.
                    mediaHolder.iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedPosition != position) {
                                int preSelectedPosition = selectedPosition;
                                selectedPosition = position;
                                notifyItemChanged(preSelectedPosition);
                                notifyItemChanged(position);
                            }
                        }
                    });
                    // Does nothing without a listener. Videos are only reported to the listener,
                    // while music is also toggled between play and pause on the shared service.
                    mediaHolder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }
                            listener.onMediaSelected(media);
                            if (media.isVideo()) {
                                return;
                            }

                            if (musicService.isPlaying()) {
                                stopPlayback();
                                mediaHolder.playButton.setImageResource(R.mipmap.img_studio_play);
                            } else {
                                startPlayback();
                                mediaHolder.playButton.setImageResource(R.mipmap.img_studio_stop);

                                // Once per second copies the player position into this row's seek
                                // bar until playing is cleared. When the player stops by itself,
                                // the loop clears the flag, resets progress to 0 and posts the
                                // play icon through the handler so the view change runs on the
                                // handler's thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (playing) {
                                            mediaHolder.musicTimeLine.setProgress(musicService.getCurrentPosition());
                                            if (!musicService.isPlaying()) {
                                                playing = false;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mediaHolder.playButton.setImageResource(R.mipmap.img_studio_play);
                                                    }
                                                });
                                                progress = 0;
                                            }
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }).start();
                            }

                        }
                    });

                    mediaHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onMediaShare(media);
                            }
                        }
                    });
                    // Music is paused before the dialog opens. On confirmation the listener
                    // deletes the item at the position captured when this row was bound, and the
                    // selection is cleared.
                    mediaHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!media.isVideo()) {
                                if (musicService.isPlaying()) {
                                    stopPlayback();
                                    mediaHolder.playButton.setImageResource(R.mipmap.img_studio_play);
                                }
                            }
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.studio_dialog_title)
                                    .setPositiveButton(R.string.studio_dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (listener != null) {
                                                listener.onMediaDelete(media, position);
                                                selectedPosition = -1;
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.studio_dialog_no, null)
                                    .show();
                        }
                    });

                    // Every bind of the selected music row resets playback: the path is set before
                    // prepare, progress goes to 0, and the seek bar maximum is read from the
                    // duration after prepare.
                    if (position == selectedPosition) {
                        mediaHolder.maskView.setSelected(true);
                        mediaHolder.selectedLayout.setVisibility(View.VISIBLE);
                        if (!media.isVideo()) {
                            musicService.setPath(media.getPath());
                            progress = 0;
                            mediaHolder.playButton.setImageResource(R.mipmap.img_studio_play);
                            mediaHolder.musicTimeLine.setProgress(0);
                            musicService.prepare();
                            mediaHolder.musicTimeLine.setMax(musicService.getDuration());
                        } else {
                            mediaHolder.playButton.setImageResource(R.drawable.btn_studio_play_selector);
                        }
                    } else {
                        mediaHolder.maskView.setSelected(false);
                        mediaHolder.selectedLayout.setVisibility(View.GONE);
                        // Because the player is shared, binding any unselected music row stops
                        // whatever is playing, even if it was started from another row.
                        if (!media.isVideo()) {
                            mediaHolder.musicTimeLine.setProgress(0);
                            releaseMusic();
                        }
                    }
                }
            } else {
                mediaHolder.showAdContent();
                // A view can have only one parent, so the footer is first detached by clearing its
                // previous container, which removes everything in that container, before it is
                // added here.
                if (footerView != null) {
                    ViewGroup parent = (ViewGroup) footerView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    mediaHolder.adView.addView(footerView);
                }
            }
        }
    }

    /**
     * The flag is set before playing so the polling thread started right after sees it as true;
     * playback then jumps to the saved progress.
     */
    private void startPlayback() {
        playing = true;
        musicService.play();
        musicService.seekTo(progress);
    }

    /**
     * The position is read after pausing so a later startPlayback resumes where it stopped.
     */
    private void stopPlayback() {
        playing = false;
        musicService.pause();
        progress = musicService.getCurrentPosition();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end of the list get the fill type; all others get the media
        // type, which also covers footer entries.
        if (position >= items.size()) {
            return TYPE_FILL;
        }
        return TYPE_MEDIA;
    }

    public void setListener(StudioAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the shared player and ends the polling loop; it is also called when unselected music
     * rows bind.
     */
    public void releaseMusic() {
        musicService.stop();
        playing = false;
    }

    /**
     * Takes effect the next time a non-media entry is bound.
     */
    public void setFooterView(View footView) {
        footerView = footView;
    }

    /**
     * The adapter's listener
     */
    public interface StudioAdapterListener {
        /**
         * onMediaSelected fires on every play press, onMediaDelete after the confirmation dialog
         * with the bound position, and onMediaShare from the share button, which is shown only for
         * videos.
         */
        void onMediaSelected(MediaItem mediaObject);
        void onMediaDelete(MediaItem mediaObject, int position);
        void onMediaShare(MediaItem mediaObject);
    }

    /**
     * Holds both the media card and the footer container; showMediaContent and showAdContent
     * switch between them for each bind.
     */
    public class MediaHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mediaLayout = null;
        public RelativeLayout textLayout = null;
        public FrameLayout adView = null;
        public RelativeLayout selectedLayout = null;
        public ImageView iconView = null;
        public ImageView maskView = null;
        public TextView timeText = null;
        public ImageView musicIcon = null;
        public SeekBar musicTimeLine = null;
        public ImageView playButton = null;
        public ImageView deleteButton = null;
        public ImageView shareButton = null;

        public MediaHolder(View itemView) {
            super(itemView);
            // Cards are 5/4 as tall as wide; a 495 px width gives 495 * 5 / 4 = 618 px after
            // integer division.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemWidth * 5 / 4));
            mediaLayout = (RelativeLayout) itemView.findViewById(R.id.studio_media_layout);
            textLayout = (RelativeLayout) itemView.findViewById(R.id.studio_text_layout);
            adView = (FrameLayout) itemView.findViewById(R.id.studio_ad_view);
            selectedLayout = (RelativeLayout) itemView.findViewById(R.id.studio_selected_layout);
            iconView = (ImageView) itemView.findViewById(R.id.img_studio_icon);
            maskView = (ImageView) itemView.findViewById(R.id.img_studio_mask);
            musicIcon = (ImageView) itemView.findViewById(R.id.img_studio_music_icon);
            musicTimeLine = (SeekBar) itemView.findViewById(R.id.musicTimeLine);
            // The image, its selection mask and the selected overlay share one square of itemWidth
            // per side, so they line up.
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
            selectedLayout.setLayoutParams(iconParams);
            iconView.setLayoutParams(iconParams);
            maskView.setLayoutParams(iconParams);
            timeText = (TextView) itemView.findViewById(R.id.studio_time_text);
            timeText.setTypeface(MyMovieApplication.gothamTypeface);
            playButton = (ImageView) itemView.findViewById(R.id.btn_studio_play);
            deleteButton = (ImageView) itemView.findViewById(R.id.btn_studio_delete);
            shareButton = (ImageView) itemView.findViewById(R.id.btn_studio_share);
        }

        public void showMediaContent() {
            mediaLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        }

        public void showAdContent() {
            mediaLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Half the screen wide and 90 dp tall, with no content.
     */
    public class FillHolder extends RecyclerView.ViewHolder {
        public FillHolder(View itemView) {
            super(itemView);
            int width = ScreenUtil.getScreenWidth(context) / 2;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, ScreenUtil.dip2px(context, 90.0F)));
        }
    }
}
