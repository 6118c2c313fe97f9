/*
 * Builds the editor's bottom toolbar: tool buttons in a horizontal scroll strip. init inflates the
 * layout, hides any new-material red dot already marked seen in preferences, and sets the strip to
 * 7/5 of the screen width. onSizeChanged sizes the button row and, once per process, scrolls the
 * strip right and back as a hint. setOnClickListener hands the owner's listener to the seven tool
 * buttons. The sticker and effect buttons also record in preferences that their new material was
 * seen.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class VideoBottomView extends FrameLayout {

    /**
     * Static, so it is shared by every instance in the process, and only the first view to be
     * sized plays the scroll hint.
     */
    private static boolean firstLaunch = true;

    private Handler handler = new Handler();

    private HorizontalScrollView scrollView;

    private View buttonsLayout;

    private int scrollWidth;

    public VideoBottomView(Context context) {
        super(context);
        init();
    }

    public VideoBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_bottom, this, true);

        // A stored value of 5 marks the effect material as seen, the same value the effect click
        // writes; any other value leaves the dot shown.
        if (PreferencesUtil.getIntValue(getContext(),"Tag","new_effects_material") == 5){
            findViewById(R.id.effect_red_dot).setVisibility(GONE);

        }

        if (PreferencesUtil.getIntValue(getContext(),"Tag","new_sticker_material") == 5){
            findViewById(R.id.sticker_red_dot).setVisibility(GONE);

        }

        // Integer division happens first: a 1080 px screen gives 1080 / 5 = 216, times 7 = 1512
        // px.
        scrollWidth = ScreenUtil.getScreenWidth(getContext())/5*7;

        scrollView = findViewById(R.id.hor_scroll_view);
        scrollView.setMinimumWidth(scrollWidth);

        buttonsLayout = findViewById(R.id.buttons_layout);
        buttonsLayout.setMinimumWidth(scrollWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The row width becomes the larger of the screen width and scrollWidth, and requestLayout
        // applies the changed params.
        if(ScreenUtil.getScreenWidth(getContext()) < scrollWidth){
            buttonsLayout.getLayoutParams().width = scrollWidth;
            buttonsLayout.requestLayout();
        }else{
            buttonsLayout.getLayoutParams().width = ScreenUtil.getScreenWidth(getContext());
            buttonsLayout.requestLayout();
        }
        // The hint runs once: a scroll right after 1 s, then a scroll back by the same amount 1.3
        // s later.
        if(firstLaunch){
            firstLaunch = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(ScreenUtil.dip2px(getContext(), scrollWidth), 0);
                }
            }, 1000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(-ScreenUtil.dip2px(getContext(), scrollWidth), 0);
                }
            }, 1000 + 1300);
        }
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener listener) {
        super.setOnClickListener(listener);
        findViewById(R.id.btn_canvas).setOnClickListener(listener);
        findViewById(R.id.btn_edit).setOnClickListener(listener);
        findViewById(R.id.btn_sticker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner handles the click first; then 5 is stored and the sticker dot cleared,
                // so the dot stays hidden on later launches.
                listener.onClick(v);

                if (PreferencesUtil.getIntValue(getContext(),"Tag","new_sticker_material") != 5){
                    PreferencesUtil.putIntValue(getContext(),"Tag","new_sticker_material",5);
                    findViewById(R.id.sticker_red_dot).setVisibility(GONE);

                }
            }
        });
        findViewById(R.id.btn_music).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        findViewById(R.id.btn_filter).setOnClickListener(listener);
        findViewById(R.id.btn_text).setOnClickListener(listener);
        findViewById(R.id.btn_effect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                // Same seen-marking as the sticker button, for the effect dot.
                if (PreferencesUtil.getIntValue(getContext(),"Tag","new_effects_material") != 5){
                    PreferencesUtil.putIntValue(getContext(),"Tag","new_effects_material",5);
                    findViewById(R.id.effect_red_dot).setVisibility(GONE);

                }
            }
        });

        // Labels get the app typeface here, so it is applied only once setOnClickListener has been
        // called.
        setTextFace(R.id.txt_bottom_canvas);
        setTextFace(R.id.txt_bottom_edit);
        setTextFace(R.id.txt_bottom_sticker);
        setTextFace(R.id.txt_bottom_text);
        setTextFace(R.id.txt_bottom_music);
        setTextFace(R.id.txt_bottom_filter);
        setTextFace(R.id.txt_bottom_effect);

    }

    public void setTextFace(int id) {
        TextView tv = findViewById(id);
        tv.setTypeface(MyMovieApplication.gothamTypeface);
    }
}
