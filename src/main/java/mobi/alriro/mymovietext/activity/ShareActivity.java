/*
 * Saves the edited project to a file and then offers sharing. On the first resume it exports the
 * static editProject through an exporter chosen by the intent's coding_type_key, drives a progress
 * widget from the export callbacks, and then reveals playback and share buttons. The exporter
 * field is what marks a save as unfinished: startExport fills it, while onFinish, onError, the
 * rate dialog's confirm and onDestroy clear it, and the back handlers and onPause read it. A
 * failed hardware exporter sets softOnly, and the export restarts once on the software path.
 * Alongside this, the screen shows a placeholder, loads a native ad or a banner over it, and logs
 * share events to Answers.
 */
package mobi.alriro.mymovietext.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.AudioSegment;
import mobi.alriro.ffplayerlib.core.ExportListener;
import mobi.alriro.ffplayerlib.core.Exporter;
import mobi.alriro.ffplayerlib.core.HardVideoExporter;
import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.SoftVideoExporter;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoDpi;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.tools.AudioExporter;
import mobi.alriro.ffplayerlib.tools.HardClipExporter;
import mobi.alriro.ffplayerlib.tools.SoftClipExporter;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.ad.AdFactory;
import mobi.alriro.lib.ad.AdmobAd;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.instatextview.textview.InstaTextConfig;
import mobi.alriro.lib.platform.SharePlatform;
import mobi.alriro.lib.rate.dialog.RateDialog;
import mobi.alriro.lib.share.ShareUtil;
import mobi.alriro.lib.sysutillib.AdSwitch;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.widgets.SaveProgressWidget;
import mobi.alriro.mymovietext.widgets.TagDialog;

/**
 * Expects editProject to be set before launch. onCreate's event logging, the export, the share
 * cases, playback and releaseProject all read it.
 */
public class ShareActivity extends FragmentActivityTemplate {
    /**
     * Progress ring fed by onProgress. onStart starts it and onFinish stops it.
     */
    private SaveProgressWidget saveProgressWidget;
    private Exporter exporter;
    // Set once a hard exporter fails, so startExport chooses the software one.
    private boolean softOnly;
    private ImageView videoPlayButton;
    /**
     * A full wake lock keeps the screen on while the export runs. Each onResume acquires it and
     * each onPause releases it, so the two calls stay paired across visits to share apps.
     */
    private PowerManager.WakeLock wakeLock;
    private TextView processText;
    private TextView saveDoneText;
    private TextView saveProgressText;
    /**
     * Selects the work. Types 1 and 4 export the whole project as video. Type 2 exports the first
     * clip with the first music clip. Type 3 exports audio only. It defaults to 1 when the intent
     * lacks the extra.
     */
    private int codingType = 1;
    /**
     * Lets onResume size the ad area and schedule the export only once, so returning from a share
     * or player app doesn't start a second save.
     */
    private boolean firstResume = true;
    private Handler handler = new Handler();
    /**
     * Formats the progress label with one decimal place, for example 0.0 or 53.7.
     */
    private DecimalFormat percentFormat = new DecimalFormat("#0.0");
    private View shareContentLayout;
    private FrameLayout dialogContainer;
    private TagDialog tagDialog;
    private ShareTarget shareTarget;
    private ImageView adImage;
    private FrameLayout adView;
    /**
     * Static project handed over by the launching screen. Export, sharing, playback and
     * releaseProject all read it, and releaseProject empties its clip, music and sticker lists.
     */
    public static VideoProject editProject;

    /**
     * Buttons here only ever set YOUTUBE, INSTAGRAM, WHATSAPP and MORE. The remaining targets are
     * reached only through shareTo's own cases.
     */
    private enum ShareTarget {
        YOUTUBE,
        INSTAGRAM,
        WHATSAPP,
        MORE, WEICHAT, WEIBO, YOUKU
    }

    private NativeAd facebookAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        codingType = getIntent().getIntExtra("coding_type_key", 1);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is created here but held only between onResume and onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");
        saveProgressWidget = (SaveProgressWidget) findViewById(R.id.save_progress_widget);

        adImage = (ImageView) findViewById(R.id.ad_preview);
        shareContentLayout = findViewById(R.id.share_content_layout);
        processText = (TextView) findViewById(R.id.process_text);
        // When SysConfig.useFacebookAds is false, the path label gets white text on a shaped
        // background. onFinish then hides it, which doesn't happen when the flag is true.
        if (!SysConfig.useFacebookAds) {
            processText.setTextColor(Color.WHITE);
            processText.setBackgroundResource(R.drawable.shape_share_path_text_bg);
        }
        saveDoneText = (TextView) findViewById(R.id.txt_save_done);
        saveProgressText = (TextView) findViewById(R.id.save_progress_text);

        processText.setTypeface(MyMovieApplication.gothamTypeface);
        saveDoneText.setTypeface(MyMovieApplication.gothamTypeface);
        TextView share_title = (TextView) findViewById(R.id.text_share);
        share_title.setTypeface(MyMovieApplication.gothamTypeface);


        videoPlayButton = (ImageView) findViewById(R.id.video_save_done_play);


        dialogContainer = (FrameLayout) findViewById(R.id.dialog);
        adLayout = (FrameLayout) findViewById(R.id.ad_layout);
        adView = (FrameLayout) findViewById(R.id.ad_view);

        // Consumes every touch, so taps on the path label never reach views underneath it.
        processText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // While a save is running, leaving goes through the rate dialog. Once the exporter has
        // been cleared, it finishes and reopens VideoActivity.
        findViewById(R.id.gallery_bark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exporter != null) {
                    showRateDialog();
                } else {
                    finish();
                    Intent intent = new Intent(ShareActivity.this, VideoActivity.class);
                    startActivity(intent);
                }
            }
        });

        //share buttons
        findViewById(R.id.btn_share_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = ShareTarget.YOUTUBE;
                shareTo(shareTarget);
            }
        });
        findViewById(R.id.btn_share_ins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = ShareTarget.INSTAGRAM;
                shareTo(shareTarget);
            }
        });
        findViewById(R.id.btn_share_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = ShareTarget.WHATSAPP;
                shareTo(shareTarget);
            }
        });
        findViewById(R.id.btn_share_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = ShareTarget.MORE;
                shareTo(shareTarget);
            }
        });

        // The share buttons are hidden when useFacebookAds is set and for audio-only saves. The
        // play button and the save still work.
        if (SysConfig.useFacebookAds || codingType == 3) {
            findViewById(R.id.abroad_share_layout).setVisibility(View.GONE);
        }
        InstaTextConfig.init(this);

        // The asset image fills the ad area until a real ad loads and hides it. With
        // useFacebookAds true the banner loads directly; otherwise the native ad is tried first,
        // and its onError falls back to the banner.
        setupAdPreview();
        if (SysConfig.useFacebookAds) {
            loadAdmobBanner();
        } else {
            loadFacebookAd();
        }
        //打点统计
        if (editProject != null) {
            // Each attribute goes out as its own "share" event rather than as one event carrying
            // every attribute. An empty sticker list counts as NO, just like a null one.
            if (editProject.getStickers() != null && (editProject.getStickers() != null && editProject.getStickers().size() != 0)) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("isSticker", "YES"));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("isSticker", "NO"));
            }

            if (editProject.getMusicCount() > 0) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("isMusic", "YES"));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("isMusic", "NO"));
            }

            boolean isFilter = false;
            boolean isCut = false;
            // A clip counts as cut when its range doesn't run from frame 0 to its player's total
            // frame count. A single such clip makes isCut true, and filters work the same way,
            // with null treated as no filter.
            for (VideoClip clip : editProject.getVideoClips()) {
                if (clip.getFilterType() != FilterType.NOFILTER && clip.getFilterType() != null) {
                    isFilter = true;
                }
                if (clip.getStartFrame() != 0 || clip.getEndFrame() != clip.getPlayerCore().getTotalFrameNumber()) {
                    isCut = true;
                }
            }
            Answers.getInstance().logCustom(new CustomEvent("share")
                    .putCustomAttribute("isFilter", isFilter ? "YES" : "NO"));


            Answers.getInstance().logCustom(new CustomEvent("share")
                    .putCustomAttribute("isCut", isCut ? "YES" : "NO"));


            boolean isVignetting = editProject.isVignetting();
            Answers.getInstance().logCustom(new CustomEvent("share")
                    .putCustomAttribute("isVignetting", isVignetting ? "YES" : "NO"));
            // Duration is in milliseconds and every bound is inclusive. For example, 45000 fails
            // <=30000 and passes <=60000, so it is logged as the 30s to 1min bucket, while exactly
            // 30000 stays in the first bucket.
            Long outputTime = editProject.getDuration();
            String timeRange = "";
            if (outputTime <= 1000 * 30) {
                timeRange = "time <=30s";
            } else if (outputTime <= 1000 * 60) {
                timeRange = "30s< time <=1min";
            } else if (outputTime <= 1000 * 60 * 3) {
                timeRange = "1min< time <=3min";
            } else if (outputTime <= 1000 * 60 * 8) {
                timeRange = "3min< time <=8min";
            } else {
                timeRange = "time >8min";
            }


            Answers.getInstance().logCustom(new CustomEvent("share")
                    .putCustomAttribute("output time", timeRange));

            // A resolution other than these five logs no video size event.
            VideoDpi videoResolution = editProject.getVideoDpi();
            if (videoResolution == VideoDpi.DPI_320) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("video size", "320"));
            } else if (videoResolution == VideoDpi.DPI_480) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("video size", "480"));
            } else if (videoResolution == VideoDpi.DPI_640) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("video size", "640"));
            } else if (videoResolution == VideoDpi.DPI_720) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("video size", "720"));
            } else if (videoResolution == VideoDpi.DPI_1080) {
                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("video size", "1080"));
            }

        }
        // Logged on every create, even when editProject is null.
        Answers.getInstance().logCustom(new CustomEvent("share")
                .putCustomAttribute("save operation2", "iniData save"));

    }

    /**
     * Builds an exporter only when none is held, then starts it with a listener whose callbacks
     * drive the progress UI, completion and fallback. Any exception thrown while building or
     * starting is caught and only printed.
     */
    private void startExport() {
        try {
            // Choose the exporter by coding type; API 18 and up use a different exporter
            if (exporter == null) {
                // Devices below API 18 always take the software branch, and so do later calls
                // after a hardware failure has set softOnly.
                if (!softOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (codingType == 1 || codingType == 4) {
                        exporter = new HardVideoExporter(editProject);
                    } else if (codingType == 2) {
                        // Exports clip 0 only. Music clip 0 is attached when the project has any
                        // music; otherwise it is passed as null.
                        VideoClip videoClip = editProject.getClip(0);
                        MusicClip musicClip = null;
                        if (editProject.getMusicCount() > 0) {
                            musicClip = editProject.getMusicClip(0);
                        }
                        exporter = new HardClipExporter(editProject, videoClip, musicClip);
                    }
                } else {
                    if (codingType == 1 || codingType == 4) {
                        exporter = new SoftVideoExporter(editProject);
                    } else if (codingType == 2) {
                        VideoClip videoClip = editProject.getClip(0);
                        MusicClip mc = null;
                        if (editProject.getMusicCount() > 0) {
                            mc = editProject.getMusicClip(0);
                        }
                        exporter = new SoftClipExporter(editProject, videoClip, mc);
                    }
                }
                // An audio-only save replaces whatever video exporter the branch above built,
                // whatever the API level or softOnly value.
                if (codingType == 3) {
                    exporter = new AudioExporter(editProject);
                }
            }
            exporter.export(new ExportListener() {
                @Override
                public void onStart() {
                    // The start time feeds the save_time bucket logged in onFinish.
                    saveStartTime = System.currentTimeMillis();
                    saveProgressWidget.start2();
                    saveProgressText.setText("0.0%");
                }

                @Override
                public void onFinish() {
                    Toast.makeText(MyMovieApplication.appContext, "Lumi : Save done", Toast.LENGTH_LONG).show();

                    if (!SysConfig.useFacebookAds) {
                        processText.setVisibility(View.GONE);
                    }
                    saveProgressText.setVisibility(View.GONE);
                    saveProgressWidget.stop();
                    shareContentLayout.setVisibility(View.VISIBLE);
                    videoPlayButton.setVisibility(View.VISIBLE);

                    // The button opens the output file in a viewer app, with a MIME type that
                    // matches the save type. Without an output path, the tap does nothing.
                    videoPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it1 = new Intent("android.intent.action.VIEW");
                            if (editProject.getOutputPath() != null) {
                                File videoFile = new File(editProject.getOutputPath());
                                try {
                                    // The authority is the package name, so a FileProvider must be
                                    // declared under that authority, or the call throws and the
                                    // error is printed. Below API 23 a plain file URI replaces the
                                    // content URI.
                                    Uri apkURI = FileProvider.getUriForFile(ShareActivity.this, getPackageName(), videoFile);
                                    if (Build.VERSION.SDK_INT < 23) {
                                        apkURI = Uri.fromFile(videoFile);
                                    }
                                    it1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (codingType == 3) {
                                        it1.setDataAndType(apkURI, "audio/*");
                                    } else {
                                        it1.setDataAndType(apkURI, "video/*");
                                    }

                                    startActivity(it1);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }
                    });
                    // The output is registered with MediaStore and its save time logged only when
                    // the path is non-empty.
                    if (!editProject.getOutputPath().isEmpty()) {
                        if (SysConfig.useFacebookAds) {
                            saveDoneText.setVisibility(View.GONE);
                        } else {
                            saveDoneText.setText("Save to ：" + editProject.getOutputPath());
                        }
                        try {
                            // Inserts a row into the external video table so gallery apps can find
                            // the file. Audio saves go into the same table with an audio MIME
                            // type. A failure here is printed and the rest of onFinish still runs.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Video.Media.DATA, editProject.getOutputPath());
                            values.put(MediaStore.Video.VideoColumns.DURATION, editProject.getDuration());
                            if (codingType == 3) {
                                values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "audio/mp3");
                            } else {
                                values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                            }
                            ContentResolver ct = getContentResolver();
                            ct.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        // Buckets are inclusive at 1, 3 and 8 minutes. For example, 150000 ms
                        // fails <=60000 and passes <=180000, so it is logged as the 1 to 3 minute
                        // bucket.
                        long saveTime = System.currentTimeMillis() - saveStartTime;
                        String saveTimeRange = "";

                        if (saveTime <= 1000 * 60) {
                            saveTimeRange = "save time<=1min";
                        } else if (saveTime <= 1000 * 60 * 3) {
                            saveTimeRange = "1min<save time <=3min";
                        } else if (saveTime <= 1000 * 60 * 8) {
                            saveTimeRange = "3min<save time<=8min";
                        } else {
                            saveTimeRange = "save time>8min";
                        }
                        Answers.getInstance().logCustom(new CustomEvent("share")
                                .putCustomAttribute("save_time", saveTimeRange));
                    }
                    // Clearing the field marks the save as complete, so the back key and the
                    // gallery control leave directly instead of opening the rate dialog.
                    exporter = null;

                    Answers.getInstance().logCustom(new CustomEvent("share")
                            .putCustomAttribute("save operation2", "save finish"));


                }

                @Override
                public void onError() {
                    Log.i("MyData", "recorder  onError");

                    //收集错误信息
                    Answers.getInstance().logCustom(new CustomEvent("share")
                            .putCustomAttribute("save operation2", "Switch to soft decoding"));

                    // A hard exporter hands over to its software twin, which startExport then
                    // chooses; the export restarts from the beginning. Any other exporter's error
                    // ends the save.
                    if (exporter instanceof HardVideoExporter || exporter instanceof HardClipExporter) {
                        softOnly = true;
                        exporter = null;
                    } else {
                        exporter = null;
                        Toast.makeText(MyMovieApplication.appContext, "Save failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The recursive call rebuilds the exporter. Because softOnly is now set, the
                    // hard branch is skipped, and a software failure ends in the return above, so
                    // the fallback happens at most once.
                    startExport();
                }

                @Override
                public void onProgress(int progress) {
                    saveProgressWidget.setProgress(progress);
                    // Progress arrives in thousandths. For example, 537 becomes 537 / 1000 * 100 =
                    // 53.7 and is shown as "53.7%".
                    String pStr = percentFormat.format((float) progress / 1000 * 100);
                    saveProgressText.setText(pStr + "%");
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Asks the user whether to leave. Confirming cancels any running export, clears the field,
     * finishes, and reopens VideoActivity for coding type 1 only. The negative button just closes
     * the dialog.
     */
    protected void showRateDialog() {

        RateDialog rateDialog = new RateDialog(this);
        rateDialog.show();
        rateDialog.setMessage(R.string.dialog_message, MyMovieApplication.gothamTypeface);
        rateDialog.setPositiveButton(R.string.dialog_ok, MyMovieApplication.gothamTypeface, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (exporter != null) {
                    exporter.cancel();
                }
                exporter = null;
                rateDialog.dismiss();
                finish();
                if (codingType == 1) {
                    Intent intent2 = new Intent(ShareActivity.this, VideoActivity.class);
                    startActivity(intent2);
                }

                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("save operation2", "exit save"));
            }
        });


        rateDialog.setNegativeButton(R.string.dialog_cancel, MyMovieApplication.gothamTypeface, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
            }
        });
    }

    private FrameLayout adLayout;

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();

        // Size the ad area and start saving only on the first resume
        if (firstResume) {
            // The ad area takes 420/800 of the usable height. For example, a 1920 px screen at
            // density 3 with a navigation bar loses 50 dp = 150 px, leaving 1770, and 1770 * 420 /
            // 800 = 929 px. The same 150 px becomes the bottom margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
            int screenHeight = ScreenUtil.getScreenHeight(this);
            if (ScreenUtil.hasNavigationBar(this)) {
                screenHeight = screenHeight - ScreenUtil.dip2px(this,50f);
                params.bottomMargin = ScreenUtil.dip2px(this,50f);
            }

            params.height = (int) (screenHeight * 420/800f) ;
            adLayout.setLayoutParams(params);

            // The export starts 100 ms later on the main thread's handler, and the label then
            // shows the output path.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startExport();
                    if (processText != null && editProject != null) {
                        processText.setText("Save to : " + editProject.getOutputPath());
                    }
                }
            }, 100);
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the lock acquired in onResume. The export itself keeps running while the screen
        // is paused.
        wakeLock.release();

        //统计当前保存还在一个Exporter 这样就说明是中途退出了保存
        if (exporter != null) {
            // A non-null exporter here means the user left during a save. It is only logged, and
            // the export is not stopped.
            Answers.getInstance().logCustom(new CustomEvent("share").putCustomAttribute("save error", "saveing onPause activity"));
        }

    }

    /**
     * Shows a 300x250 dp centred placeholder loaded from assets, with the asset chosen by
     * useFacebookAds. The ad load callbacks hide it once a real ad arrives.
     */
    private void setupAdPreview() {
        adImage.setVisibility(View.VISIBLE);
        String adBitmapPath;
        if (SysConfig.useFacebookAds) {
            adBitmapPath = "ad/img_share_ad_bj_zh.png";
        } else {
            adBitmapPath = "ad/img_share_ad_bg.jpg";
        }
        Bitmap adBitmap = BitmapUtil.loadAssetBitmap(this, adBitmapPath, 1);

        FrameLayout.LayoutParams adImageLayoutParams = (FrameLayout.LayoutParams) adImage.getLayoutParams();
        adImageLayoutParams.width = ScreenUtil.dip2px(this, 300);
        adImageLayoutParams.height = ScreenUtil.dip2px(this, 250);
        adImageLayoutParams.gravity = Gravity.CENTER;

        adImage.setLayoutParams(adImageLayoutParams);
        adImage.setImageBitmap(adBitmap);

    }

    /**
     * Set in onStart and read in onFinish to compute the logged save duration.
     */
    private long saveStartTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exporter != null) {
                showRateDialog();
            } else {
                if (codingType != 1) {
                    finish();
                } else {
                    if (tagDialog != null) {
                        hideTagDialog();
                    } else {
                        finish();
                        Intent intent = new Intent(this, VideoActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the placeholder bitmap held by the ImageView.
        BitmapUtil.recycleImageView(adImage);

        if (exporter != null) {
            Answers.getInstance().logCustom(new CustomEvent("share").putCustomAttribute("save error", "saveing destroy activity"));
            // Stopped before releaseProject frees the players it reads.
            exporter.cancel();
        }
        exporter = null;
        if (codingType == 2 || codingType == 4) {
            releaseProject();
        }
    }

    /**
     * Collects each distinct PlayerCore before releasing, because clips may share a player and
     * indexOf finds repeats. Each player is therefore released once, and then the clip list is
     * cleared.
     */
    private void releaseProject() {
        if (editProject == null) return;
        List<PlayerCore> playerList = new ArrayList<PlayerCore>();
        for (VideoClip videoClip : editProject.getVideoClips()) {
            if (playerList.indexOf(videoClip.getPlayerCore()) < 0) {
                playerList.add(videoClip.getPlayerCore());
            }
        }
        for (PlayerCore player : playerList) {
            player.release();
        }
        editProject.getVideoClips().clear();

        // Releases only the audio player of segment 0 in each music clip, then clears the music
        // list. Stickers are released and their list cleared when the list is non-null.
        if (editProject.getMusicCount() > 0) {
            for (MusicClip mc : editProject.getMusicClips()) {
                if (mc.getAudioSegments() != null && mc.getAudioSegments().size() > 0) {
                    ((AudioSegment) mc.getAudioSegments().get(0)).getAudioPlayer().release();
                }
            }
            editProject.getMusicClips().clear();
        }
        if (editProject.getStickers() != null) {
            if (editProject.getStickers().size() > 0) {
                for (Sticker s : editProject.getStickers()) {
                    s.release();
                }
            }
            editProject.getStickers().clear();
        }
    }

    /**
     * Hands the output path to ShareUtil for each platform and logs the choice. Nothing happens
     * when editProject is null.
     */
    private void shareTo(ShareTarget target) {
        if (editProject == null) return;
        switch (target) {
            case YOUTUBE:
                // YouTube shares are the only ones that carry a preset hashtag string as text.
                ShareUtil.share(this, SharePlatform.YOUTUBE, "", "#lumi-text-on-videos #lumiapps #funimate #videooftheday #video #love #bestoftheday #happiness #cool #family #lol #like4like #followme", editProject.getOutputPath());

                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("share to", "youtube"));
                break;
            case INSTAGRAM:
                // A missing hashtag preference, or the value "y", opens the tag dialog instead.
                // The dialog's copy button then performs the share. Any other stored value shares
                // straight away.
                String hashtag = PreferencesUtil.getString(this, "sysconfig", "hashtag");
                if (hashtag == null || "y".equals(hashtag)) {
                    showTagDialog();
                } else {
                    ShareUtil.share(this, SharePlatform.INSTAGRAM, "", "", editProject.getOutputPath());

                    Answers.getInstance().logCustom(new CustomEvent("share")
                            .putCustomAttribute("share to", "instagram"));
                }
                break;
            case WHATSAPP:
                ShareUtil.share(this, SharePlatform.WHATSAPP, "", "", editProject.getOutputPath());

                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("share to", "whatsapp"));
                break;
            case WEICHAT:
                ShareUtil.share(this, SharePlatform.WECHAT, "", "", editProject.getOutputPath());
                break;
            case WEIBO:
                ShareUtil.share(this, SharePlatform.WEIBO, "", "", editProject.getOutputPath());
                break;
            case YOUKU:
                ShareUtil.share(this, SharePlatform.YOUKU, "", "", editProject.getOutputPath());
                break;
            case MORE:
                // MORE builds its own ACTION_SEND intent with a FileProvider content URI and read
                // permission. A failure is printed, and the choice is still logged.
                try {
                    File videoFile = new File(editProject.getOutputPath());
                    Uri apkURI = FileProvider.getUriForFile(this, getPackageName(), videoFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                Answers.getInstance().logCustom(new CustomEvent("share")
                        .putCustomAttribute("share to", "more"));

                break;
        }
    }

    /**
     * Adds the dialog to the container only when none exists, so repeated calls while one is
     * showing do nothing. Copy puts the dialog's tag text on the clipboard, shares to Instagram
     * and hides the dialog. A tap on the root only hides it.
     */
    private void showTagDialog() {
        if (tagDialog == null) {
            tagDialog = new TagDialog(this);
            dialogContainer.addView(tagDialog);
            tagDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_dialog_copy:
                            // Newer API levels use the ClipData clipboard; older ones fall back to
                            // the text-only clipboard service.
                            if (Build.VERSION.SDK_INT > 11) {
                                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("share_ins", tagDialog.getTag());
                                cmb.setPrimaryClip(clip);
                            } else {
                                android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cmb.setText(tagDialog.getTag());
                            }
                            ShareUtil.share(ShareActivity.this, SharePlatform.INSTAGRAM, "", "", editProject.getOutputPath());
                            hideTagDialog();
                            break;
                        case R.id.root_dialog:
                            hideTagDialog();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Plays the hide animation and removes the view after the dialog's own delay. tagDialog stays
     * non-null until then, so showTagDialog won't add a second dialog during the animation.
     */
    private void hideTagDialog() {
        if (tagDialog != null) {
            tagDialog.hideWithAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogContainer.removeView(tagDialog);
                    tagDialog = null;
                }
            }, tagDialog.getDelay());
        }
    }

    /**
     * Requests a native ad. On load it hides the placeholder and fills the ad view through
     * showNativeAd; on error it falls back to loadAdmobBanner.
     */
    private void loadFacebookAd() {
        String placementId = "";

        facebookAd = new NativeAd(this, placementId);
        facebookAd.setAdListener(new com.facebook.ads.AbstractAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                super.onLoggingImpression(ad);
            }

            @Override
            public void onAdLoaded(Ad ad) {

                adImage.setVisibility(View.GONE);
                showNativeAd((NativeAd) ad);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

                loadAdmobBanner();
            }

        });
        facebookAd.loadAd();
    }

    /**
     * Drops any earlier view registration and clears adView, then inflates the native layout into
     * it. It fills the title, social text, body, action label, icon and media, adds the choices
     * badge when its container exists, and makes only the title and the action button clickable.
     */
    private synchronized void showNativeAd(NativeAd nativeAd) {
        if (nativeAd != null) {

            nativeAd.unregisterView();

            adView.setVisibility(View.VISIBLE);
            adView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_facebook_native, null, true);
            adView.addView(layout);

            // Create native UI using the ad metadata.
            ImageView nativeAdIcon = (ImageView) layout.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) layout.findViewById(R.id.native_ad_title);
            MediaView nativeAdMedia = (MediaView) layout.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = (TextView) layout.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = (TextView) layout.findViewById(R.id.native_ad_body);
            Button nativeAdCallToAction = (Button) layout.findViewById(R.id.native_ad_call_to_action);

            // Setting the Text.
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBody());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // Downloading and setting
            // the ad icon.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

            // Download and setting the cover image.
            nativeAdMedia.setNativeAd(nativeAd);

            LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
            if (adChoicesContainer != null)
                adChoicesContainer.addView(adChoicesView);


            // Register the Title and CTA button to listen for clicks.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);
            nativeAd.registerViewForInteraction(adView, clickableViews);
        }
    }

    /**
     * Does nothing when ads are removed or not allowed. Otherwise it shows adView and loads a
     * banner into it, and the placeholder is hidden only once the banner loads. Failures to load
     * leave the placeholder showing, and thrown exceptions are printed.
     */
    private void loadAdmobBanner() {
        if (AdSwitch.isAdRemoved(this)) {
            return;
        }

        if (AdSwitch.isAdAllowed(this)) {
            if (AdSwitch.isAdRemoved(this))
                return;
            try {
                adView.setVisibility(View.VISIBLE);
                AdmobAd adMobAd = (AdmobAd) AdFactory.getAd();
                adMobAd.load(this, adView, "ca-app-pub-0000000000000000/0000000000");
                adMobAd.getAdView().setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adImage.setVisibility(View.GONE);

                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                });

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
