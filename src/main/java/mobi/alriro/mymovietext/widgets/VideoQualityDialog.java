/*
 * Shows five resolution buttons and three quality buttons and turns the picks into a bitrate,
 * resolution and quality code on the given VideoProject. A resolution click highlights its label
 * and stores that resolution's bitrate as the ceiling. A quality click stores a ratio. Both paths
 * then recompute the bitrate as that share of the ceiling and call updateSizeLabel, which shows
 * the estimated size and pushes the rounded bitrate to the project. Ratio and ceiling are shared
 * fields, so each click uses the other's latest value. onCreate wires the views and ends in
 * initDpiButtons, which shows the resolutions the clips can supply and fires the first quality and
 * resolution clicks itself.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoDpi;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

/**
 * Dialog that lets the user pick an output resolution and a quality level. Each pick sends a
 * bitrate to the project and updates the estimated output size label.
 */
public class VideoQualityDialog extends Dialog {
    /**
     * Buttons and labels are kept in declared order, and initDpiButtons pairs that order by index
     * with VideoDpi.values().
     */
    private View btn320p, btn480p, btn640p, btn720p, btn1080p;
    private TextView txt320p, txt480p, txt640p, txt720p, txt1080p;

    public VideoQualityDialog(Context context, VideoProject project, int theme) {
        super(context, theme);
        this.project = project;
    }

    private View lowQualityButton;
    private View mediumQualityButton;
    private View highQualityButton;
    /**
     * Share of the bitrate range set by the quality buttons (0.3, 0.63 or 1); it stays 0 until one
     * of them is clicked.
     */
    private float qualityRatio;
    private VideoProject project;
    /**
     * maxBitrate is the chosen resolution's bitrate; minBitrate is never assigned in this class,
     * so it stays 0 and the bitrate works out to the ceiling times qualityRatio.
     */
    private int maxBitrate;
    private int minBitrate;
    private float currentBitrate;
    private TextView outSizeText;
    private long duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_video_quality);

        btn320p = findViewById(R.id.btn_320p);
        btn320p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightDpiText(txt320p);
                applyDpi(VideoDpi.DPI_320);
            }
        });
        btn480p = findViewById(R.id.btn_480p);
        btn480p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightDpiText(txt480p);
                applyDpi(VideoDpi.DPI_480);
            }
        });
        btn640p = findViewById(R.id.btn_640p);
        btn640p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightDpiText(txt640p);
                applyDpi(VideoDpi.DPI_640);
            }
        });
        btn720p = findViewById(R.id.btn_720p);
        btn720p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightDpiText(txt720p);
                applyDpi(VideoDpi.DPI_720);
            }
        });
        btn1080p = findViewById(R.id.btn_1080p);
        btn1080p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightDpiText(txt1080p);
                applyDpi(VideoDpi.DPI_1080);
            }
        });

        txt320p = (TextView) findViewById(R.id.btn_320p_txt);
        txt480p = (TextView) findViewById(R.id.btn_480p_txt);
        txt640p = (TextView) findViewById(R.id.btn_640p_txt);
        txt720p = (TextView) findViewById(R.id.btn_720p_txt);
        txt1080p = (TextView) findViewById(R.id.btn_1080p_txt);

        outSizeText = (TextView) findViewById(R.id.out_size_text);
        duration = project.getDuration();

        txt320p.setTypeface(MyMovieApplication.gothamTypeface);
        txt480p.setTypeface(MyMovieApplication.gothamTypeface);
        txt640p.setTypeface(MyMovieApplication.gothamTypeface);
        txt720p.setTypeface(MyMovieApplication.gothamTypeface);
        txt1080p.setTypeface(MyMovieApplication.gothamTypeface);
        outSizeText.setTypeface(MyMovieApplication.gothamTypeface);

        // Fixes the root layout at 310 by 270 dp, converted to pixels for the current screen.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ScreenUtil.dip2px(getContext(), 310), ScreenUtil
                .dip2px(getContext(), 270));

        findViewById(R.id.root_layout).setLayoutParams(lp);

        lowQualityButton = findViewById(R.id.btn_low_quality);
        mediumQualityButton = findViewById(R.id.btn_medium_quality);
        highQualityButton = findViewById(R.id.btn_high_quality);

        lowQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a resolution bitrate of 2,000,000 this gives (2,000,000 - 0) * 0.3 + 0 =
                // 600,000; the medium and high handlers send the codes 4 and 6 instead of 2.
                qualityRatio = 0.3f;
                currentBitrate = (maxBitrate - minBitrate) * qualityRatio;
                currentBitrate += minBitrate;

                updateSizeLabel();

                selectQualityButton(lowQualityButton);
                project.setVideoQuality(2);
            }
        });
        mediumQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityRatio = 0.63f;
                currentBitrate = (maxBitrate - minBitrate) * qualityRatio;
                currentBitrate += minBitrate;

                updateSizeLabel();

                selectQualityButton(mediumQualityButton);
                project.setVideoQuality(4);
            }
        });
        highQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityRatio = 1;
                currentBitrate = (maxBitrate - minBitrate) * qualityRatio;
                currentBitrate += minBitrate;

                updateSizeLabel();

                selectQualityButton(highQualityButton);
                project.setVideoQuality(6);
            }
        });

        initDpiButtons();
    }

    /**
     * Uses the largest shorter side among the clips, so a 1920x1080 clip counts as 1080, and shows
     * resolution buttons in order until one needs more than that; with no clips the value stays 0.
     */
    private void initDpiButtons() {
        List<VideoClip> clips = project.getVideoClips();
        int maxWidth = 0;
        for (VideoClip clip : clips) {
            int w = clip.getPlayerCore().getVideoWidth();
            int h = clip.getPlayerCore().getVideoHeight();
            int min = Math.min(w, h);
            if (min > maxWidth) {
                maxWidth = min;
            }
        }

        View[] views = {btn320p, btn480p, btn640p, btn720p, btn1080p};
        View selectedView = null;
        // index of the last button made visible
        int lastIndex = 0;
        // If even the first resolution is above maxWidth, no button is shown here, selectedView
        // stays null and no resolution is applied.
        for (int i = 0; i < views.length && maxWidth >= VideoDpi.values()[i].resolution; i++) {
            selectedView = views[i];
            selectedView.setVisibility(View.VISIBLE);
            lastIndex = i;
        }
        // Runs the medium handler first so qualityRatio is 0.63 before any resolution is applied;
        // otherwise the ratio would still be 0 and the resolution click below would set a bitrate
        // of 0. maxBitrate is still 0 here, so this call alone sets a bitrate of 0 until the
        // resolution click follows.
        mediumQualityButton.callOnClick();

        // Default pick by screen width: up to 480 wide, 480p when at least two buttons are shown;
        // up to 640, 480p when at least three are; wider, 720p when all five are. In every other
        // case the highest shown button is kept.
        if (ScreenUtil.getScreenWidth(getContext()) <= 480) {
            if (lastIndex >= 1) {
                selectedView = btn480p;
            }
        } else if (ScreenUtil.getScreenWidth(getContext()) <= 640) {
            if (lastIndex >= 2) {
                selectedView = btn480p;
            }
        } else if (lastIndex == 4) {
            selectedView = btn720p;
        }

        if(selectedView != null) {
            // A programmatic click runs the same handler as a tap, so highlight, bitrate, size
            // label and project resolution are all set together.
            selectedView.callOnClick();
        }
    }

    /**
     * Resets all five labels to the default color before coloring the chosen one, so exactly one
     * stays highlighted; reversing the order would reset the chosen label as well.
     */
    private void highlightDpiText(TextView textView) {
        txt320p.setTextColor(Color.parseColor("#bebebe"));
        txt480p.setTextColor(Color.parseColor("#bebebe"));
        txt640p.setTextColor(Color.parseColor("#bebebe"));
        txt720p.setTextColor(Color.parseColor("#bebebe"));
        txt1080p.setTextColor(Color.parseColor("#bebebe"));
        textView.setTextColor(Color.parseColor("#ffcd00"));
    }

    /**
     * Clears all three before selecting one, keeping a single quality button selected.
     */
    private void selectQualityButton(View view) {
        lowQualityButton.setSelected(false);
        mediumQualityButton.setSelected(false);
        highQualityButton.setSelected(false);

        view.setSelected(true);
    }

    /**
     * Keeps the current quality ratio, so switching resolution at medium quality gives 0.63 of the
     * new ceiling.
     */
    private void applyDpi(final VideoDpi dpi) {
        maxBitrate = dpi.bitRate;
        currentBitrate = (maxBitrate - minBitrate) * qualityRatio;
        currentBitrate += minBitrate;

        updateSizeLabel();

        project.setVideoDpi(dpi);
    }

    private void updateSizeLabel() {
        DecimalFormat format = new DecimalFormat("0.00");

        // Megabytes a second: 1,300,000 bits with a duration of 60,000 gives 0.1625 * 60 = 9.75,
        // shown as "10.00M". The value is rounded before formatting, so the decimals are always .00.
        float out_size = currentBitrate / 8 / 1000000;
        format.format(out_size);
        // A duration of 0 makes the label 0.00M.
        outSizeText.setText(format.format(Math.round(out_size * duration / 1000)) + "M");
        // Each path that changes the bitrate ends here, and this is the only place in this class
        // that sets the project's bitrate.
        project.setBitRate(Math.round(currentBitrate));
    }
}
