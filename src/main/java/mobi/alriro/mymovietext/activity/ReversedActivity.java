/*
 * Loads one video description saved as JSON in preferences, builds a VideoProject from it on a
 * background thread, and previews it in VideoPlayView while the user picks one of three reverse
 * orders and an audio choice. The worker thread creates the project, adds one clip per VideoInfo
 * and prepares it. It then posts setupPlayer to the main-thread Handler, and posts
 * updateReverseSelection 70 ms after that. updateReverseSelection ends in applyAudioSettings
 * whenever a project exists, so the audio mode is re-derived after every reverse change. Export
 * hands the shared project to ShareActivity through a static field and finishes this screen.
 * Tapping the watermark may show an interstitial ad before the watermark is removed.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AudioSegment;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.ImagePlayerCore;
import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.ffplayerlib.resource.StickerIndexRes;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.NetworkUtil;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.view.VideoPlayView;
import mobi.alriro.mymovietext.widgets.CancelWatermarkDialog;
import mobi.alriro.mymovietext.widgets.OnAdListener;
import mobi.alriro.mymovietext.widgets.VideoQualityDialog2;

public class ReversedActivity extends FragmentActivityTemplate {
    /**
     * Inputs for the project. onCreate fills it with at most one entry, and the worker thread
     * reads it again to build clips and to log analytics.
     */
    private List<VideoInfo> mediaInfos;

    /**
     * Shared by the worker thread that builds it, the UI callbacks that change its modes, and
     * onDestroy, which sets it to null; most readers check for null first.
     */
    private VideoProject project;

    private VideoPlayView videoPlayView;

    private ImageView playButton;

    private View reversedButton;

    private View reversedOriginalButton;

    private View originalReversedButton;

    private View exportButton;

    private View originalAudioLayout;

    private View addMusicButton;

    /**
     * Music returned by FindMusicActivity. When it is non-null, applyAudioSettings adds it as a
     * music clip instead of using the original track.
     */
    private MusicRes music;

    /**
     * Shows the chosen music's name, and is emptied when the original-audio toggle is tapped.
     */
    private TextView reverseText;
    private com.facebook.ads.InterstitialAd facebookAd;
    private InterstitialAd adMobInterstitial;

    /**
     * Makes onResume size the bottom bar and start processing only once; later resumes only rebind
     * the texture.
     */
    private boolean isFirstResume = true;
    /**
     * Created together with the activity on the main thread, so runnables that the worker thread
     * posts here run on the UI thread.
     */
    private Handler handler=new Handler();

    private boolean isPlaying = true;

    /**
     * Held from onResume to onPause so the screen stays on during the preview; each acquire is
     * paired with the release in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse);

        mediaInfos = new ArrayList<VideoInfo>();
        Gson gson = new Gson();
        // Only one VideoInfo is read, as JSON under this key; when the key is absent the list
        // stays empty.
        String addVideoInfo = PreferencesUtil.getString(ReversedActivity.this, "Tag", "add_one_video_info_key");
        if (addVideoInfo != null) {
            VideoInfo info = gson.fromJson(addVideoInfo, VideoInfo.class);
            mediaInfos.add(info);
        }
        // With no input there is nothing to reverse, so the screen closes before any view or wake
        // lock is set up.
        if (mediaInfos.size() == 0) {
            finish();
            return;
        }
        initViews();
        PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Screen Lock");
    }

    private void initViews() {
        videoPlayView = (VideoPlayView) findViewById(R.id.video_play_view);
        playButton=(ImageView) findViewById(R.id.btn_play);
        // Starts bound to pause because playback is treated as running; pausePlayback and
        // resumePlayback re-bind this listener on each toggle.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });
        reversedButton = findViewById(R.id.btn_reversed);
        reversedOriginalButton = findViewById(R.id.btn_reversed_original);
        originalReversedButton = findViewById(R.id.btn_original_reversed);
        originalAudioLayout = findViewById(R.id.original_audio_ll);
        addMusicButton = findViewById(R.id.btn_add_music);
        exportButton = findViewById(R.id.btn_export);

        reverseText=(TextView)findViewById(R.id.reverse_txt);


        // Each mode button stores its mode in the project, then re-syncs all three highlights and
        // the audio setting.
        reversedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                project.setReverseMode(VideoReverse.ReverseMode.REVERSE);
                updateReverseSelection();
            }
        });
        reversedOriginalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                project.setReverseMode(VideoReverse.ReverseMode.REVERSE_ORIGINAL);
                updateReverseSelection();
            }
        });
        originalReversedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                project.setReverseMode(VideoReverse.ReverseMode.ORIGINAL_REVERSE);
                updateReverseSelection();
            }
        });

        // Export pauses the preview and opens the quality dialog on the project. Confirming passes
        // the project to ShareActivity through a static field, with the extra "coding_type_key"
        // set to 2. It then closes the dialog and finishes this screen.
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(project != null){
                    pausePlayback();
                    final VideoQualityDialog2 dialog = new VideoQualityDialog2(ReversedActivity.this,
                            project, R.style.dialog);
                    dialog.show();
                    dialog.setExportListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (project == null) {
                                return;
                            }
                            ShareActivity.editProject = project;
                            Intent codingShare = new Intent(ReversedActivity.this,
                                    ShareActivity.class);
                            codingShare.putExtra("coding_type_key", 2);
                            startActivity(codingShare);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    });
                }
            }
        });

        // Toggles the original track, drops the music, its highlight and the shown music name,
        // then re-applies audio.
        originalAudioLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                music = null;
                addMusicButton.setSelected(false);
                if (originalAudioLayout.isSelected()) {
                    originalAudioLayout.setSelected(false);
                } else {
                    originalAudioLayout.setSelected(true);
                }
                reverseText.setText("");
                applyAudioSettings();
            }
        });

        // Opens the music picker with the project duration under request code 1. The button is
        // marked selected, and the original track deselected, immediately rather than when a
        // result arrives.
        addMusicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addmusic = new Intent(ReversedActivity.this,
                        FindMusicActivity.class);
                addmusic.putExtra("video_time", project.getDuration());
                startActivityForResult(addmusic, 1);
                addMusicButton.setSelected(true);
                originalAudioLayout.setSelected(false);
            }
        });


        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // set the original audio selected by default
        originalAudioLayout.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizing and starting the project happen only on the first resume, after the views exist.
        // The bottom bar gets 0.47 of the screen height; for example, 1920 px rounds to 902 px.
        if(isFirstResume){


            View bottomView=findViewById(R.id.bottom_bar_rl);
            RelativeLayout.LayoutParams layout=(RelativeLayout.LayoutParams)bottomView.getLayoutParams();
            layout.height= Math.round(ScreenUtil.getScreenHeight(this)*0.47f);
            bottomView.setLayoutParams(layout);



            videoPlayView.setVisibility(View.VISIBLE);
            startProcessing();
            isFirstResume=false;
        }else{
            // Later resumes rebind the texture, because onPause released the player view.
            videoPlayView.bindTexture();
        }
        wakeLock.acquire();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results from the music picker; when no data comes back, music and the audio mode
        // stay as they were.
        if (requestCode == 1) {

            if (data != null) {
                music = data.getParcelableExtra("AUDIO_RES");
                applyAudioSettings();
            }
        }
    }



    /**
     * Derives the project's audio from the UI state. With chosen music it sets ADD_MUSIC and a
     * single MusicClip that plays the music's trimmed segment from 0 to the project duration.
     * Otherwise it sets REVERSE when the original-audio toggle is selected, or NONE when it is
     * not, and clears all music clips.
     */
    public void applyAudioSettings() {
        if (project != null && music != null) {
            project.setAudioMode(VideoReverse.AudioMode.ADD_MUSIC);
            AudioSource fileSource = new AudioSource();
            fileSource.setPath(music.getFilePath());
            AudioSegment musicSource = new AudioSegment(fileSource,
                    music.getTrimStart(), music.getTrimEnd());

            long duration = project.getDuration();

            MusicClip musicClip = new MusicClip(musicSource, 0, duration);
            musicClip.setMusicRes(music);
            // Clearing first keeps at most one music clip in the project.
            project.getMusicClips().clear();
            project.addMusicClip(musicClip);

            reverseText.setText(music.getName());
        }else{
            if (originalAudioLayout.isSelected()) {
                project.setAudioMode(VideoReverse.AudioMode.REVERSE);
            }else{
                project.setAudioMode(VideoReverse.AudioMode.NONE);
            }
            project.getMusicClips().clear();
        }
    }

    //--------------------------------------工程处理-----------------------------------------

    /**
     * 开始进行工程的处理
     */
    private void startProcessing(){
        // Building and preparing the project runs off the main thread; only the view work is
        // posted back through handler.
        new Thread(){
            @Override
            public void run() {
                // Each run replaces project with a new one in the default REVERSE mode.
                project = new VideoProject();

                project.setReverseMode(VideoReverse.ReverseMode.REVERSE);

                if(mediaInfos == null){
                    return;
                }
                for (VideoInfo info : mediaInfos){
                    addMediaClip(info);
                }
                // Read once: onDestroy may null the field while this thread works.
                final VideoProject project = ReversedActivity.this.project;
                if (project == null) {
                    return;
                }
                project.prepare();
                // A project with no clips is never handed to the player.
                if (project.getClipCount() == 0) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupPlayer();

                        // Progress reset and the sync of buttons and audio run 70 ms after
                        // setupPlayer, in a separate post rather than the same one.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoPlayView.resetProgress();
                                updateReverseSelection();
                            }
                        }, 70);
                    }
                });

                // "Multiple input" is NO for exactly one input and YES otherwise. "input time"
                // splits at 60 000 ms, so a 45 s project logs time<60s.
                Answers.getInstance().logCustom(new CustomEvent("main").putCustomAttribute("Multiple input", mediaInfos.size()==1? "NO":"YES"));
                Answers.getInstance().logCustom(new CustomEvent("main").putCustomAttribute("input time", project.getDuration()<60*1000? "time<60s":"time>60s"));
            }
        }.start();
    }

    /**
     * Wraps one input in a player core (ImagePlayerCore for images, PlayerCore otherwise) and
     * appends it to the project as a clip. High resolution is on when the screen is at least 1080
     * px wide; for example, 1080 gives true and 720 gives false.
     */
    private VideoClip addMediaClip(VideoInfo info){
        if (project == null) {
            project = new VideoProject();
        }
        PlayerCore core;
        if(info.isImage()){
            core = new ImagePlayerCore();
        }else{
            core = new PlayerCore();
        }
        boolean p1080 = false;
        if (ScreenUtil.getScreenWidth(this) >= 1080) {
            p1080 = true;
        }
        core.setHighResolution(p1080);
        core.setPath(info.getPath());
        int startTime = 0;
        // The clip stops two frames short of the frame count, e.g. 50 frames give 0..48; fewer
        // than 2 frames give a negative end.
        int endTime = core.getTotalFrameNumber() - 2;
        VideoClip clip = new VideoClip(core, startTime, endTime);
        if (project != null) {
            project.addClip(clip);
        }
        return clip;
    }

    /**
     * Runs on the main thread. Fills in the aspect ratio from the first clip when none is set,
     * then picks the background: a black StickerIndexRes on small screens, IndexedRes otherwise.
     * It then binds the project to the view and wires the end-of-play and watermark callbacks.
     */
    private void setupPlayer() {
        if (project == null) {
            return;
        }
        synchronized (project) {
            if (project == null) {
                finish();
                return;
            }
            if(videoPlayView == null){
                finish();
                return;
            }
            if (project.getClipCount() == 0) {
                return;
            }
            // A ratio of zero or less counts as unset.
            if (project.getAspectRatio() <= 0 && project.getClipCount() > 0) {
                project.setAspectRatio(project.getClip(0).getPlayerCore()
                        .getVideoAspectRatio());
            }

            FfResource fr;
            if (MyMovieApplication.isSmallScreen) {
                StickerIndexRes ifr = new StickerIndexRes();
                ifr.setColor(Color.BLACK);
                fr=ifr;
            } else {
                fr=new IndexedRes();
            }
            project.setBackgroundRes(fr);
            videoPlayView.setVideoProject(project);
            videoPlayView
                    .setVideoPlayListener(new VideoPlayListener() {
                        // At the end of play only the progress is reset; this callback does not
                        // restart playback.
                        @Override
                        public void onPlayEnd() {
                            if(videoPlayView != null){
                                videoPlayView.resetProgress();
                            }
                        }
                    });
            //设置贴图控件点击事件
            videoPlayView.setWatermarkClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The agree button tries to show an interstitial when a network is available,
                    // and removes the watermark whether or not an ad loads. The break button only
                    // closes the dialog. Any tap leaves the dialog dismissed.
                    final CancelWatermarkDialog dialog = new CancelWatermarkDialog(
                            ReversedActivity.this, R.style.dialog);
                    dialog.setClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.txt_cancel_agree) {
                                if(NetworkUtil.isNetworkAvailable(ReversedActivity.this)){
                                    if(SysConfig.useFacebookAds){
                                        loadAdMobAd(new OnAdListener() {
                                            @Override
                                            public void onAdClicked() {

                                            }

                                            @Override
                                            public void onAdClosed() {

                                            }
                                        });
                                    }else{
                                        loadFacebookAd(new OnAdListener() {
                                            @Override
                                            public void onAdClicked() {

                                            }

                                            @Override
                                            public void onAdClosed() {

                                            }
                                        });
                                    }
                                }
                                videoPlayView.removeWatermark();
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            } else if (v.getId() == R.id.txt_cancel_break) {
                                dialog.dismiss();
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Highlights only the button for the project's current reverse mode, then re-applies audio so
     * the two stay in step. A mode outside the three leaves the highlights unchanged.
     */
    public void updateReverseSelection() {
        if(project == null){
            return;
        }
        VideoReverse.ReverseMode mode = project.getReverseMode();
        if (mode == VideoReverse.ReverseMode.REVERSE) {
            reversedButton.setSelected(true);
            originalReversedButton.setSelected(false);
            reversedOriginalButton.setSelected(false);
        } else if (mode == VideoReverse.ReverseMode.ORIGINAL_REVERSE) {
            originalReversedButton.setSelected(true);
            reversedButton.setSelected(false);
            reversedOriginalButton.setSelected(false);
        } else if (mode == VideoReverse.ReverseMode.REVERSE_ORIGINAL) {
            reversedOriginalButton.setSelected(true);
            reversedButton.setSelected(false);
            originalReversedButton.setSelected(false);
        }

        applyAudioSettings();
    }

    //-----------------------------------播放状态--------------------------------------------------

    public void resumePlayback() {
        // resumePlayback and pausePlayback swap the play button's icon and listener, so one button
        // alternates between them. Each call installs a fresh listener.
        isPlaying = true;
        if(videoPlayView!=null) {
            videoPlayView.start();
        }
        if(playButton!=null){
            playButton.setImageResource(R.mipmap.img_stop);
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pausePlayback();
                }
            });
        }
    }

    public void pausePlayback() {
        isPlaying = false;
        if(videoPlayView != null){
            videoPlayView.pause();
        }
        playButton.setImageResource(R.mipmap.img_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumePlayback();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing first keeps the button showing play on return. The view is released here and
        // rebound in onResume, and the wake lock taken in onResume is released.
        pausePlayback();
        videoPlayView.release();
        wakeLock.release();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(facebookAd!=null){
            facebookAd.destroy();
        }
        if(videoPlayView!=null) {
            videoPlayView.release();
        }
        // Nulling these lets the worker thread and setupPlayer see that the screen is gone.
        videoPlayView = null;
        project = null;
    }

    /**
     * Loads an interstitial and shows it as soon as it loads. The given listener's onAdClicked is
     * called at load time and onAdClosed on dismissal. A load error falls back to loadAdMobAd with
     * the same listener.
     */
    private void loadFacebookAd(final OnAdListener listener) {
        facebookAd = new com.facebook.ads.InterstitialAd(this, "");
        facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadAdMobAd(listener);
            }
            @Override
            public void onAdLoaded(Ad ad) {
                listener.onAdClicked();
                facebookAd=(com.facebook.ads.InterstitialAd)ad;
                // A failure while showing the ad is printed and ignored, so the screen keeps
                // running.
                try{
                    ((com.facebook.ads.InterstitialAd)ad).show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onAdClicked(Ad ad) {
            }
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {
                listener.onAdClosed();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        facebookAd.loadAd();
    }

    private void loadAdMobAd(final OnAdListener listener) {
        // The interstitial is created once and reused, but every call still sends a new ad
        // request.
        if (adMobInterstitial == null) {
            adMobInterstitial = new InterstitialAd(this);
            adMobInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            InterstitialAd interstitialAd = adMobInterstitial;
            // The listener is created but never attached to the interstitial.
            new AdListener() {
                @Override
                public void onAdClosed() {
                    listener.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    listener.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    listener.onAdClicked();
                    adMobInterstitial.show();
                }
            };
        }
        loadAdRequest();
    }

    /**
     * Sends the request only when the interstitial exists; showing the ad is not done here.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adMobInterstitial != null) {
            adMobInterstitial.loadAd(adRequest);
        }
    }

}
