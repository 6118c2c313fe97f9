/*
 * Shows one list of tracks and plays them through its own MusicPlayService. Selecting a track
 * prepares it and plays it from the start. Dragging the controller pauses playback and moves the
 * mark; a progress change then restarts playback from that time. Every start reports the chosen
 * span to the listener. A repeating task moves the adapter's mark while the player runs, and
 * switches the adapter to paused once playback stops. The listener must be set before the fragment
 * attaches, and musicType before its view is created.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.mymovietext.resources.MusicManager;
import mobi.alriro.mymovietext.service.MusicPlayService;
import mobi.alriro.mymovietext.utils.MusicInfoProvider;
import mobi.alriro.mymovietext.view.MyRecyclerView;
import mobi.alriro.mymovietext.widgets.PlayMusicControllerView;
import mobi.alriro.mymovietext.widgets.adapters.LockLinearLayoutManager;
import mobi.alriro.mymovietext.widgets.adapters.MusicListAdapter;

/**
 * One tab of the music picker: the bundled tracks or the device's. A tapped track plays; dragging
 * its bar picks where the part taken starts, and the part is as long as the movie the track is
 * for ("video_time" on the screen's intent), or the rest of the track.
 */
public class MusicListFragment extends Fragment {

    public enum MusicType {
        ASSETS, NATIVE
    }

    /**
     * Callbacks to the host screen; onFragmentAttached is called from onAttach, so the host must
     * set this listener before the fragment is added.
     */
    public interface StartPlayListener {
        /**
         * The part of the track taken, in ms.
         */
        void onProgressUpdated(long start, long end);

        void onFragmentAttached(MusicListFragment fragment);

        void onMusicSelected(MusicRes musicRes);
    }

    /** How often the play mark moves, in ms. */
    private static final int TICK = 200;
    /**
     * Read in onCreateView and loadMusics; if it is never set, it stays null and loadMusics takes
     * the device-query branch.
     */
    private MusicType musicType;
    private StartPlayListener startPlayListener;
    private MusicPlayService player;
    private MusicListAdapter adapter;
    private final List<MusicRes> musics = new ArrayList<>();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every TICK while playing; the first run that finds playback stopped shows
     * paused and ends the loop, so a pause from anywhere stops it within one tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                adapter.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, TICK);
            } else {
                adapter.showPaused();
            }
        }
    };

    public void setMusicType(MusicType musicType) {
        this.musicType = musicType;
    }

    public void setStartPlayListener(StartPlayListener startPlayListener) {
        this.startPlayListener = startPlayListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener that was never set makes this throw NullPointerException.
        startPlayListener.onFragmentAttached(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view gets a new player; onDestroyView stops it.
        player = new MusicPlayService(getContext());
        loadMusics();
        adapter = new MusicListAdapter(getContext(), musics, musicType);
        adapter.setListener(new MusicListAdapter.MusicAdapterListener() {
            @Override
            public void onMusicSelected(MusicRes musicRes) {
                // The duration is read after prepare and passed to the adapter, and then the track
                // plays from 0.
                player.setPath(musicRes.getFilePath());
                player.prepare();
                adapter.setDuration(player.getDuration());
                startFrom(0);
                startPlayListener.onMusicSelected(musicRes);
            }

            @Override
            public void onPlayClicked(View playView) {
                // Pausing needs nothing more: the next tick sees the stopped player and shows the
                // paused state.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                    adapter.showPlaying();
                    // The tick loop ended when playback paused, so it is started again here.
                    handler.post(tick);
                }
            }

            @Override
            public boolean isPlaying() {
                return player.isPlaying();
            }

            @Override
            public void onAddClicked() {
                // Reloads the whole list and redraws it, so tracks added since the last load
                // appear.
                loadMusics();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMusicDeselected(MusicRes musicRes) {
                player.pause();
            }
        });
        adapter.setControllerListener(new PlayMusicControllerView.OnMusicPlayControllerListener() {
            @Override
            public void onControlStart() {
                // Pausing during a drag makes the tick show paused and stop, so it stops moving
                // the mark under the finger.
                player.pause();
            }

            @Override
            public void onTimeChanged(long time) {
                // Only the mark moves here; playback restarts and the span is reported only in
                // onProgressChanged.
                adapter.setProgress(time);
            }

            @Override
            public void onProgressChanged(long progress) {
                startFrom(progress);
            }

            @Override
            public void onControlEnd() {
            }
        });
        MyRecyclerView list = new MyRecyclerView(getContext());
        list.setLayoutManager(new LockLinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * The bundled tracks, or the device's that MediaStore lists.
     */
    private void loadMusics() {
        // Cleared first, so a reload replaces the list instead of appending to it; a null result
        // leaves it empty.
        musics.clear();
        List<MusicRes> found = musicType == MusicType.ASSETS ? MusicManager.getInstance().getMusicList()
                : new MusicInfoProvider(getContext()).queryMusic();
        if (found != null) {
            musics.addAll(found);
        }
    }

    /**
     * Plays from the time, and takes the part from there.
     */
    private void startFrom(long start) {
        // With no "video_time" extra, the length equals the track's duration. Example: a track of
        // 180000 ms, video_time 30000 and start 170000 give an end of min(200000, 180000) =
        // 180000.
        long duration = player.getDuration(), length = getActivity().getIntent().getLongExtra("video_time", duration);
        player.seekTo(start);
        player.play();
        adapter.setProgress(start);
        adapter.showPlaying();
        // Removing before posting leaves only one tick chain running when this is called while a
        // tick is still pending.
        handler.removeCallbacks(tick);
        handler.post(tick);
        startPlayListener.onProgressUpdated(start, Math.min(start + length, duration));
    }

    public void stopPlayback() {
        // player is null until the view has been created, so before that this does nothing.
        if (player != null) {
            player.pause();
            adapter.clearSelection();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ticks are removed first so the runnable cannot reach the player or adapter after the
        // view is gone.
        handler.removeCallbacks(tick);
        player.stop();
    }
}
