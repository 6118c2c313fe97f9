/*
 * Lets the user preview one stored video and export only its audio at a chosen bit rate. onCreate
 * reads a single VideoInfo as JSON from preferences and wires up the quality and export buttons.
 * The first onResume sizes the bottom bar and starts a worker thread that prepares a VideoProject
 * with a 192 kbit/s default, posts setupPlayer to the main thread and logs two analytics events.
 * The low, medium and high buttons set the project's audio bit rate, and selectQuality highlights
 * the matching button. Export passes the project to ShareActivity through a static field and
 * closes this screen.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.ImagePlayerCore;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.ffplayerlib.resource.StickerIndexRes;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.view.VideoPlayView;

/**
 * 视频转音频
 */
public class VideoToMP3Activity extends FragmentActivityTemplate {

    private VideoPlayView playView;
    private ImageView playButton;
    private View lowButton;
    private View mediumButton;
    private View highButton;
    private List<VideoInfo> videoClips;
    private VideoProject videoProject;
    private View exportButton;
    /**
     * True until the first onResume, which sizes the layout and starts loading.
     */
    private boolean firstResume = true;
    private PowerManager.WakeLock wakeLock;
    private Handler handler = new Handler();
    /**
     * Tracks whether playback is running; startPlayback sets it and pausePlayback clears it.
     */
    private boolean playing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videomp3);

        videoClips = new ArrayList<>();
        Gson gson = new Gson();

        // Only the JSON stored under this key is loaded; without it the list stays empty and the
        // activity finishes before any view is set up.
        String videoInfoStr = PreferencesUtil.getString(this, "Tag", "add_one_video_info_key");
        if (videoInfoStr != null) {
            VideoInfo videoInfo = gson.fromJson(videoInfoStr, VideoInfo.class);
            videoClips.add(videoInfo);
        }

        if (videoClips.size() == 0) {
            finish();
            return;
        }

        initViews();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");
    }

    private void initViews() {
        playView = (VideoPlayView) findViewById(R.id.video_play_view);
        playButton = (ImageView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
            }
        });
        lowButton = findViewById(R.id.btn_low);
        mediumButton = findViewById(R.id.btn_medium);
        highButton = findViewById(R.id.btn_high);

        lowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bit rates are in bits per second: 128000, 192000 and 320000 for low, medium and
                // high. These handlers need videoProject, which the loader thread creates.
                videoProject.setAudioBitRate(128 * 1000);
                selectQuality(lowButton);
            }
        });

        mediumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoProject.setAudioBitRate(192 * 1000);
                selectQuality(mediumButton);
            }
        });

        highButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoProject.setAudioBitRate(320 * 1000);
                selectQuality(highButton);
            }
        });
        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoProject != null) {
                    ShareActivity.editProject = videoProject;
                    // The output name is the first clip's name with its last extension cut off, so
                    // holiday.mp4 becomes holiday. The project goes to ShareActivity in a static
                    // field, and the intent carries coding_type_key 3.
                    String videoPath = videoClips.get(0).getName();
                    String outputPath = videoPath.substring(0, videoPath.lastIndexOf("."));
                    videoProject.setOutputName(outputPath);
                    Intent intent = new Intent(VideoToMP3Activity.this, ShareActivity.class);
                    intent.putExtra("coding_type_key", 3);
                    startActivity(intent);
                    finish();

                }
            }
        });

        TextView txt_low = (TextView) findViewById(R.id.txt_low);
        // Labels use the shared typeface held by MyMovieApplication.
        txt_low.setTypeface(MyMovieApplication.gothamTypeface);

        TextView txt_medium = (TextView) findViewById(R.id.txt_medium);
        txt_medium.setTypeface(MyMovieApplication.gothamTypeface);

        TextView txt_high = (TextView) findViewById(R.id.txt_high);
        txt_high.setTypeface(MyMovieApplication.gothamTypeface);


        TextView txt_export = (TextView) findViewById(R.id.txt_export);
        txt_export.setTypeface(MyMovieApplication.gothamTypeface);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Medium is highlighted at the start to match the 192000 default that loadVideos sets.
        selectQuality(mediumButton);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume lays out and loads; later resumes just take the wake lock again.
        if (firstResume) {

            View bottomLayout = findViewById(R.id.bottom_bar_rl);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            int w = ScreenUtil.getScreenHeight(this);
            // The bottom bar gets 29% of the screen height, which w holds: 1920 pixels gives
            // round(556.8) = 557.
            int h = Math.round(w * 0.29f);
            layoutParams.height = h;
            bottomLayout.setLayoutParams(layoutParams);
            playView.setVisibility(View.VISIBLE);
            loadVideos();
            firstResume = false;
        }
        wakeLock.acquire();
    }

    private void loadVideos() {
        new Thread() {
            @Override
            public void run() {
                // Runs on a worker thread; only setupPlayer and the loading dismissal are posted
                // back to the main thread.
                videoProject = new VideoProject();
                videoProject.setReverseMode(VideoReverse.ReverseMode.REVERSE);

                if (videoClips == null)
                    return;

                for (VideoInfo itemInfo : videoClips) {
                    addClip(itemInfo);
                }

                // prepare runs before the clip count is checked; with no clips nothing is posted
                // to the main thread.
                videoProject.prepare();
                if (videoProject == null) return;
                if (videoProject.getClipCount() == 0) return;
                // Default audio bit rate, matching the medium button selected in initViews.
                videoProject.setAudioBitRate(192 * 1000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupPlayer();
                        // dismissLoading is called 70 ms after the player is set up, on the main
                        // thread.
                        handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissLoading();
                                                }
                                            },
                                70);
                    }
                });

                // Two analytics events: whether more than one input was loaded, and whether
                // getDuration is below 60 * 1000, labelled time<60s or time>60s.
                Answers.getInstance().logCustom(new CustomEvent("main").putCustomAttribute("Multiple input", videoClips.size() == 1 ? "NO" : "YES"));
                Answers.getInstance().logCustom(new CustomEvent("main").putCustomAttribute("input time", videoProject.getDuration() < 60 * 1000 ? "time<60s" : "time>60s"));
            }
        }.start();

    }

    private VideoClip addClip(VideoInfo vinfo) {
        if (videoProject == null) {
            videoProject = new VideoProject();
        }

        PlayerCore player;
        if (vinfo.isImage()) {
            player = new ImagePlayerCore();
        } else {
            player = new PlayerCore();
        }

        player.setHighResolution(ScreenUtil.getScreenWidth(this) >= 1080);
        player.setPath(vinfo.getPath());
        // The clip runs from frame 0 to two frames before the reported total, as in SpeedActivity,
        // but no field keeps a reference to it.
        VideoClip movieClip = new VideoClip(player, 0, player.getTotalFrameNumber() - 2);

        if (videoProject != null) {
            videoProject.addClip(movieClip);
        }

        return movieClip;
    }

    private void setupPlayer() {
        if (videoProject == null) {
            return;
        }

        // onDestroy is not overridden here, yet the null checks still end setup if the view or
        // project is missing.
        synchronized (videoProject) {
            if (videoProject == null) {
                finish();
                return;
            }

            if (playView == null) {
                finish();
                return;
            }

            if (videoProject.getClipCount() == 0) {
                return;
            }

            if (videoProject.getAspectRatio() <= 0 && videoProject.getClipCount() > 0) {
                videoProject.setAspectRatio(videoProject.getClip(0).getPlayerCore().getVideoAspectRatio());
            }

            FfResource fx;
            if (MyMovieApplication.isSmallScreen) {
                fx = new StickerIndexRes();
                ((StickerIndexRes) fx).setColor(0xFF000000);
            } else {
                fx = new IndexedRes();
            }
            videoProject.setBackgroundRes(fx);

            playView.setVideoProject(videoProject);
            // Only the end of playback is handled, by setting progress back to the start.
            playView.setVideoPlayListener(new VideoPlayListener() {
                @Override
                public void onPlayEnd() {
                    if (playView != null)
                        playView.resetProgress();
                }
            });
        }
    }

    private void selectQuality(View view) {
        // Clears all three selections, then selects the button passed in; any other view leaves
        // all three unselected.
        lowButton.setSelected(false);
        mediumButton.setSelected(false);
        highButton.setSelected(false);

        if (view == lowButton) {
            lowButton.setSelected(true);
        } else if (view == mediumButton) {
            mediumButton.setSelected(true);
        } else if (view == highButton) {
            highButton.setSelected(true);
        }
    }

    /**
     * Swaps the button to the stop icon and its listener to pause.
     */
    public void startPlayback() {
        playing = true;
        if (playView != null)
            playView.start();

        if (playButton != null) {
            playButton.setImageResource(R.mipmap.img_stop);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pausePlayback();
                }
            });
        }
    }

    public void pausePlayback() {
        // Swaps the button to the play icon and its listener to start, so the button toggles.
        playing = false;
        if (playView != null) {
            playView.pause();
        }
        playButton.setImageResource(R.mipmap.img_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing, releasing the play view and releasing the wake lock undo what onResume and
        // playback set up.
        pausePlayback();
        playView.release();
        wakeLock.release();


    }
}
