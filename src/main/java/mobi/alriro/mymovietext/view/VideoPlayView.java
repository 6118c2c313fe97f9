/*
 * Previews a VideoProject in a square view that stacks a background bitmap, an OES GL video
 * surface, a sticker overlay and a watermark button. setVideoProject must be called first: it
 * attaches the watermark, builds the MultiPlayer that feeds frames to the GL view, creates the
 * effect handler and waits for the GL texture, which is handed to the player on the handler's
 * thread before the first layout. Layout runs in two steps: updateSize fits the project aspect
 * ratio into the view's shorter side, then updateLayout fits the video into that box and positions
 * stickers and watermark. Cached inputs let updateLayout skip work when nothing changed. Player
 * events are forwarded to a caller's listener and also drive sticker and effect timing.
 */
package mobi.alriro.mymovietext.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.EffectPart;
import mobi.alriro.ffplayerlib.core.EffectPartHandler;
import mobi.alriro.ffplayerlib.core.ImagePlayerCore;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.PlayerListener;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.WatermarkInfo;
import mobi.alriro.ffplayerlib.player.BitmpBgView;
import mobi.alriro.ffplayerlib.player.OESPlayView;
import mobi.alriro.ffplayerlib.player.MultiPlayer;
import mobi.alriro.ffplayerlib.player.FrameListener;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.lib.filter.gpu.FilterFactory;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;
import mobi.alriro.lib.filter.gpu.display.surface.TextureListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.activity.SysConfig;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class VideoPlayView extends FrameLayout {
    private OESPlayView oesPlayView;
    private MultiPlayer player;
    private VideoProject videoProject;
    private FilterType filterType = FilterType.NOFILTER;
    private BitmpBgView colorBgView;
    /**
     * Bound to the Looper of the thread that constructs the view, so texture and clip-change
     * callbacks posted here run there.
     */
    private Handler handler = new Handler();
    private TouchStickerView stickerView;
    private ImageView watermarkView;
    private ImageView watermarkDelView;
    private LinearLayout watermarkButton;
    /**
     * Size in pixels of the project's display box, derived by updateSize from the shorter side and
     * the project aspect ratio.
     */
    private int validWidth, validHeight;
    /**
     * Inputs of the last layout pass that actually ran, compared by updateLayout to skip repeated
     * work.
     */
    private int videoWidth, videoHeight, rotation, extraRotation,
            lastValidWidth,lastValidHeight;
    /**
     * updatingLayout forces updateLayout to run even when every cached value matches; it is raised
     * only around refreshLayout in setBackground.
     */
    private boolean lastFlipH,lastFlipV,updatingLayout;
    private EffectPartHandler effectHandler;

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        stickerView.invalidate();
    }

    private void initViews() {
        //加载布局文件
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_video_play, this, true);
        //获取关联
        colorBgView = (BitmpBgView) findViewById(R.id.color_bg_view);
        oesPlayView = (OESPlayView) findViewById(R.id.oes_play_view);
        stickerView = (TouchStickerView) findViewById(R.id.draw_sticker_view);
        watermarkView = (ImageView) findViewById(R.id.img_watermark);
        watermarkDelView = (ImageView) findViewById(R.id.img_watermark_del);
        watermarkButton = (LinearLayout) findViewById(R.id.btn_watermark);
        // On small screens the background layer is shown from the start rather than only once a
        // bitmap background is set.
        if (MyMovieApplication.isSmallScreen) colorBgView.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before the playback, effect and listener methods that use the player or effect
     * handler, since those objects are built here.
     */
    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
        WatermarkInfo wi = new WatermarkInfo();
        // The watermark image asset is chosen by a config flag.
        wi.load(getResources(), SysConfig.useFacebookAds
                ? "watermark/img_watermark02.png" : "watermark/img_watermark01.png");
        videoProject.setWatermark(wi);
        watermarkView.setImageBitmap(wi.getBitmap());
        stickerView.setVideoProject(videoProject);
        if (videoProject.getBackground() != null) {
            FfResource bg = videoProject.getBackground();
            // An IndexedRes background needs no bitmap layer; any other resource is drawn behind
            // the video.
            if (!(bg instanceof IndexedRes)) {
                colorBgView.setVisibility(VISIBLE);
                colorBgView.setBmp(bg.getBitmap());
            }
        }
        initPlayer();
        effectHandler = new EffectPartHandler(videoProject, getContext());
        effectHandler.setEffectPartListener(new EffectPartHandler.EffectPartListener() {
            @Override
            public void onEffectChanged(GpuEffectFilter effectFilter) {
                setVideoEffect(effectFilter);
            }
        });
        // Forces the view square at screen width; this needs layout params already present, as
        // when the view is inflated from XML.
        int wh = ScreenUtil.getScreenWidth(getContext());
        getLayoutParams().width = wh;
        getLayoutParams().height = wh;

        // The texture callback is reposted to the handler, so createTexture and the first layout
        // run on the view's thread; refreshPart then sizes everything for the first clip.
        oesPlayView.setTextureListener(new TextureListener() {
            @Override
            public void onTextureCreated(final int textureId, final SurfaceTexture surfaceTexture) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        player.createTexture(textureId, surfaceTexture);
                        refreshPart();
                        Log.i("MyData", " createTexture " + textureId);
                    }
                });

            }
        });
    }

    /**
     * Same steps as refreshLayout without the player null check; it is only reached from the
     * texture callback after initPlayer has run.
     */
    private void refreshPart() {
        updateSize();
        updateLayout(player.getVideoWidth(), player.getVideoHeight(),
                player.getPlayerCore().getRotation(),
                player.getNowPart().getExtraRotation());
        requestLayout();
    }

    public void updateLayout(int videoWidth, int videoHeight, int rotation, int extraRotation) {
        // Runs only when the video size, rotation, box size, flip state or the forced flag differs
        // from the last pass.
        if (videoWidth != this.videoWidth
                || videoHeight != this.videoHeight
                || rotation != this.rotation
                || extraRotation != this.extraRotation
                || validWidth != lastValidWidth
                || validHeight != lastValidHeight
                || lastFlipH != getNowPart().isFlipH()
                || lastFlipV != getNowPart().isFlipV()
                || updatingLayout //last call for updateLayout
                ) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.rotation = rotation;
            this.extraRotation = extraRotation;
            lastValidWidth = validWidth;
            lastValidHeight = validHeight;
            lastFlipH = getNowPart().isFlipH();
            lastFlipV = getNowPart().isFlipV();
            // Combined rotation in degrees that decides whether the frame is shown sideways.
            int r = rotation + extraRotation;
            //修正剪切位置
            oesPlayView.setValidWidthScale(getNowPart().getWidthScale());
            oesPlayView.setValidHeightScale(getNowPart().getHeightScale());
            //修改图像世界位置
            if (!(videoProject.getBackground() instanceof IndexedRes)) {
                // True when the combined rotation is a multiple of 180 (including 0 and negative
                // multiples), so the frame keeps its orientation; the ratio below is then height
                // over width, otherwise width over height.
                boolean rotated = (r == 0 || r % 180 == 0);
                float validRatio;
                //视频比例
                validRatio = rotated
                        ? ((float) videoHeight / videoWidth) //横向
                        : ((float) videoWidth / videoHeight) //纵向
                ;
                //容器比例
                float boxRatio = (float) validHeight / validWidth;

                //显示到黑框中
                float boxWidth = validWidth;
                float boxHeight = validHeight;
                //容器比视频更高，按宽度缩放
                if (boxRatio > validRatio) {
                    //计算缩放
                    float scale = rotated
                            ? ((float) videoWidth / validWidth) //横向
                            : ((float) videoHeight / validWidth); //纵向
                    float w = videoWidth / scale;
                    float h = videoHeight / scale;
                    boxWidth = rotated ? w : h;
                    boxHeight = rotated ? h : w;
                } else if (boxRatio < validRatio) { //容器比视频更扁，按高度缩放
                    //计算缩放
                    float scale = rotated
                            ? ((float) videoHeight / validHeight) //横向
                            : ((float) videoWidth / validHeight); //纵向
                    float w = videoWidth / scale;
                    float h = videoHeight / scale;
                    boxWidth = rotated ? w : h;
                    boxHeight = rotated ? h : w;
                }
                // Passes the natural video size and the fitted box; the GL view applies rotation
                // and flip itself.
                oesPlayView.setDisplayLayout(
                        videoWidth, videoHeight, boxWidth, boxHeight,
                        rotation, extraRotation,
                        getNowPart().isFlipH(), getNowPart().isFlipV());
            } else {
                VideoClip part = getNowPart();
                oesPlayView.setDisplayLayout(
                        videoWidth, videoHeight, validWidth, validHeight,
                        rotation, extraRotation, part.isFlipH(), part.isFlipV());
            }

            //设置绘制层
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
            params.width = validWidth;
            params.height = validHeight;
            stickerView.setLayoutParams(params);
            //更新水印位置
            WatermarkInfo wi = videoProject.getWatermark();
            if (wi != null) {
                float ratio = wi.getWidthRatio();
                // The delete button is one fifth of the watermark width; e.g. width ratio 0.3 in a
                // 1000 px box gives a 300 px watermark and a 60 px button.
                int btnWidth = Math.round(ratio * validWidth / 5f);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) watermarkButton.getLayoutParams();
                // (getWidth() - validWidth) / 2 is the gap between the view edge and the box,
                // which treats the box as centred; half the button width is subtracted so the
                // button sits over the watermark's right edge.
                layoutParams.rightMargin = (getWidth() - validWidth) / 2 +
                        Math.round(validWidth * wi.getMarginRightRatio()) - (btnWidth / 2);
                layoutParams.bottomMargin = (getHeight() - validHeight) / 2 +
                        Math.round(validHeight * wi.getMarginBottomRatio());
                watermarkButton.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) watermarkDelView.getLayoutParams();
                p2.width = btnWidth;
                p2.height = btnWidth;
                watermarkDelView.setLayoutParams(p2);

                LinearLayout.LayoutParams p_ = (LinearLayout.LayoutParams) watermarkView.getLayoutParams();
                p_.width = Math.round(ratio * validWidth);
                // Height follows from the watermark's aspect ratio taken as width over height.
                p_.height = Math.round(p_.width / wi.getAspectRatio());
                // Matches the half-button subtracted from the container's right margin above,
                // keeping the watermark's right edge at the intended margin.
                p_.rightMargin = btnWidth / 2;
                watermarkView.setLayoutParams(p_);
            }
        }
    }

    public void updateSize() {
        // Starts from a square box on the shorter side; with no project the box stays square.
        int ww = getWidth() > getHeight() ? getHeight() : getWidth();
        validWidth = validHeight = ww;
        if (videoProject == null) return;
        float aspectRatio = videoProject.getAspectRatio();
        // Example with a 1080 px side: aspect 2.0 gives 1080x540, aspect 0.5 gives 540x1080,
        // aspect 1 keeps 1080x1080.
        if (aspectRatio > 1) {
            validHeight = Math.round(ww / aspectRatio);
        } else if (aspectRatio < 1) {
            validWidth = Math.round(ww * aspectRatio);
        }
        //使用了背景图片的，需要同步尺寸
        if (!(videoProject.getBackground() instanceof IndexedRes))
            colorBgView.setSize(validWidth, validHeight);
   }

    public void initPlayer() {
        // The GL view is the player's only frame listener, so decoded frames go straight to it.
        List<FrameListener> listenerList = new ArrayList<>();
        listenerList.add(oesPlayView);
        player = new MultiPlayer(videoProject, listenerList);
        player.setPlayerListener(new PlayerListener() {
            @Override
            public void onClipChanged(VideoClip oldPart, final VideoClip newPart) {
                if (filterType != newPart.getFilterType())
                    setVideoFilter(newPart.getFilterType());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout();
                    }
                });
            }
        });
        player.setAutoPlay(true);
    }

    /**
     * Frees the GL renderer and, when the player core is image-based, that core too.
     */
    public void release() {
        if (player != null && oesPlayView != null) {
            oesPlayView.renderView.getRenderer().release();
            if (player != null) {
                PlayerCore player_core = player.getPlayerCore();
                if (player_core instanceof ImagePlayerCore) {
                    ((ImagePlayerCore) player_core).release();
                }
            }
        }
    }

    /**
     * Replaces the texture listener so a recreated texture is passed to updateTexture instead of
     * createTexture, without re-running the first layout; it does nothing while the player is
     * null.
     */
    public void bindTexture() {
        oesPlayView.setTextureListener(new TextureListener() {
            @Override
            public void onTextureCreated(final int textureId, final SurfaceTexture surfaceTexture) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null) {
                            player.updateTexture(textureId, surfaceTexture);
                        }
                    }
                });
            }
        });
    }

    public String getTimeText() {
        if (player != null) return player.getTimeText();
        // Placeholder time shown before a player exists.
        return "0:00";
    }

    public void start() {
        if (player != null)
            player.start();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    /**
     * Resuming is the same start call as start.
     */
    public void resume() {
        if (player != null)
            player.start();
    }

    public void seekTo(long time) {
        if (player != null)
            player.seekTo(time);
    }

    public void setPlayProgress(int progress) {
        if (player != null)
            player.setPlayProgress(progress);
    }

    public void setPlayFrameNumber(int progress) {
        if (player != null)
            player.setPlayFrameNumber(progress);
    }

    public void setPreviewProgress(int progress) {
        player.setPreviewProgress(progress);
    }

    public void setPreviewFrameNumber(int progress) {
        if (player != null)
            player.setPreviewFrameNumber(progress);
    }

    public void addSticker(Sticker stkRes) {
        stickerView.addSticker(stkRes);
    }

    public void removeSticker(Sticker sticker) {
        stickerView.removeSticker(sticker);
    }

    /**
     * Restarts play progress at zero through the null-checked setter.
     */
    public void resetProgress() {
        setPlayProgress(0);
    }

    /**
     * Requires the player to exist, so it must follow setVideoProject; every event is forwarded to
     * the given listener first.
     */
    public void setVideoPlayListener(final VideoPlayListener listener) {
        player.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onStop() {
                listener.onStop();
            }

            @Override
            public void onPrepared() {
                listener.onPrepared();
            }

            @Override
            public void onSeek(int progress) {
                listener.onSeek(progress);
                // The seek progress is converted through the project's getFrameTime so sticker and
                // effect timing follow scrubbing as well as playback.
                long time = videoProject.getFrameTime(progress);
                stickerView.setPlaybackTime(time);
                effectHandler.setPlaybackTime(time);
            }

            @Override
            public void onPlayProgress(long time, String text) {
                listener.onPlayProgress(time, text);
                stickerView.setPlaybackTime(time);
                effectHandler.setPlaybackTime(time);
            }

            @Override
            public void onVolumeChanged(int volume, double decibel) {
                listener.onVolumeChanged(volume, decibel);
            }

            @Override
            public void onPause() {
                listener.onPause();

            }

            @Override
            public void onPlayEnd() {
                listener.onPlayEnd();

            }
        });
    }

    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        return false;
    }

    /**
     * Records the type so clip changes can skip rebuilding an identical filter; each call creates
     * a new filter object.
     */
    public void setVideoFilter(FilterType filterType) {
        this.filterType = filterType;
        oesPlayView.setVideoFilter(
                FilterFactory.createFilter(getContext(), filterType));
    }

    /**
     * Builds an effect filter from a type; the other overload installs a ready filter, as the
     * effect handler's callback does.
     */
    public void setVideoEffect(FilterType filterType) {
        oesPlayView.setEffectFilter(
                FilterFactory.createFilter(getContext(), filterType));
    }

    public void setVideoEffect(GpuEffectFilter effectFilter) {
        oesPlayView.setEffectFilter(effectFilter);
    }

    public void setVignetting(boolean vignetting) {
        oesPlayView.setUseVignetteFilter(vignetting);
    }

    /**
     * A null project only skips the project update; the background layer still switches.
     */
    public void setBackground(FfResource bg) {
        if(videoProject != null)
            videoProject.setBackgroundRes(bg);
        //将背景更新
        if (!(bg instanceof IndexedRes)) {
            //背景使用了图片的
            colorBgView.setVisibility(VISIBLE);
            colorBgView.setBmp(bg.getBitmap());
        } else {
            //使用了无背景的
            colorBgView.setVisibility(GONE);
        }
        //必须将更新标记设置到为正，否则无法更新播放区域的大小
        updatingLayout = true;
        refreshLayout();
        updatingLayout = false;
    }

    /**
     * Does nothing until initPlayer has built the player.
     */
    public void refreshLayout() {
        if (player != null) {
            updateSize();
            updateLayout(player.getVideoWidth(), player.getVideoHeight(),
                    player.getPlayerCore().getRotation(),
                    player.getNowPart().getExtraRotation());
            requestLayout();
        }
    }

    public void clearBackground() {
        if (colorBgView != null)
            colorBgView.clear();
    }

    /**
     * Requires a project to be set.
     */
    public FfResource getBackgroundRes() {
        return videoProject.getBackground();
    }

    public void updateEffectPart(FilterType type, long startTime, long endTimeBacked) {
        if (effectHandler != null)
            effectHandler.updateEffect(type, startTime, endTimeBacked);
    }

    public void setEffectPart(EffectPart effectPart) {
        effectHandler.setEffectPart(effectPart);
    }

    /**
     * Returns null before setVideoProject has created the effect handler.
     */
    public EffectPart getNowEffectPart() {
        if (effectHandler != null) return effectHandler.getEffectPart();
        return null;
    }

    public VideoClip getNowPart() {
        if (player != null)
            return player.getNowPart();
        else
            return null;
    }

    public int getNowPartFrameNumber() {
        if (player != null)
            return player.getFrameNumber();
        else
            return 0;
    }

    /**
     * With an IndexedRes background the GL view defines the shown area; otherwise the background
     * layer does.
     */
    public int getShowWidth() {
        if(videoProject != null && videoProject.getBackground() instanceof IndexedRes)
            return oesPlayView.getWidth();
        else
            return colorBgView.getWidth();
    }

    public int getShowHeight() {
        if(videoProject != null && !(videoProject.getBackground() instanceof IndexedRes))
            return colorBgView.getHeight();
        else
            return oesPlayView.getHeight();
    }

    /**
     * The image is cleared from the view before the bitmap is recycled, and the project watermark
     * set to null makes updateLayout skip watermark placement.
     */
    public void removeWatermark() {
        watermarkView.setImageBitmap(null);
        watermarkButton.setVisibility(GONE);
        WatermarkInfo wi = videoProject.getWatermark();
        if(wi != null) wi.recycle();
        videoProject.setWatermark((WatermarkInfo) null);
    }

    public void setStickerListener(TouchStickerView.TouchStickerListener listener) {
        stickerView.setListener(listener);
    }

    public void setWatermarkClickListener(OnClickListener listener) {
        watermarkButton.setOnClickListener(listener);
    }

    /**
     * Ignored until the effect handler exists.
     */
    public void setFilterPartHandlerType(FilterType type) {
        if (effectHandler != null) effectHandler.setFilterType(type);
    }

    public void setStickerListener(DrawStickerView.DrawStickerListener listener) {
    }
}
