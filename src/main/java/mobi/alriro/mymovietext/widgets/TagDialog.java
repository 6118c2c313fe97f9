/*
 * Builds a dialog overlay whose card holds an editable tag text prefilled with defaultTags, plus a
 * copy button. The constructor inflates the layout and sizes the card from the screen width. 100
 * ms later it reveals the card by growing a circular clip from the card centre. hideWithAnimation
 * runs the same clip in reverse and then hides the card. Clicks on the backdrop and copy button go
 * to whatever listener setOnClickListener receives, and getTag returns the edited text.
 */
package mobi.alriro.mymovietext.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.layout.ZoomCircleLayout;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class TagDialog extends FrameLayout {

    private EditText contentEdit;
    private ZoomCircleLayout zoomLayout;
    private FrameLayout copyButton;

    public TagDialog(@NonNull Context context) {
        this(context, null);
    }

    public TagDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagDialog(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_tag_dialog, this, true);
        TextView title = findViewById(R.id.txt_dialog_title);
        contentEdit = findViewById(R.id.txt_dialog_content);
        contentEdit.setText(defaultTags);
        // The cursor goes after the last character, so typing appends to the default tags.
        contentEdit.setSelection(defaultTags.length());
        TextView copy = findViewById(R.id.txt_dialog_copy);
        zoomLayout = findViewById(R.id.content);
        copyButton = findViewById(R.id.btn_dialog_copy);

        title.setTypeface(MyMovieApplication.gothamTypeface);
        contentEdit.setTypeface(MyMovieApplication.gothamTypeface);
        copy.setTypeface(MyMovieApplication.gothamTypeface);


        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) zoomLayout.getLayoutParams();
        // The card is 80.6% of the screen width and 1.1034 times as tall as it is wide; on a 1000
        // px screen that is 806 by 889 px.
        lp.width = (int) (ScreenUtil.getScreenWidth(getContext()) * 0.806f);
        lp.height = (int) (lp.width * 1.1034f);
        zoomLayout.setLayoutParams(lp);
        zoomLayout.setClipOutLines(true);
        // Setting even a null listener makes the card clickable, so taps inside it are consumed
        // and do not reach the backdrop listener.
        zoomLayout.setOnClickListener(null);
        // The centre is recomputed with the same formula as the card size, so it lands in the
        // card's middle, for example 403, 444 on a 1000 px screen.
        zoomLayout.setClipCenter((int) (ScreenUtil.getScreenWidth(getContext()) * 0.806f) / 2, (int) (ScreenUtil.getScreenWidth(getContext()) * 0.806f * 1.1034f) / 2);
        // The Handler is bound to the constructing thread's looper, and the reveal is posted so it
        // runs 100 ms after the constructor returns rather than during it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWithAnimation();
            }
        }, 100);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        findViewById(R.id.root_dialog).setOnClickListener(l);
        copyButton.setOnClickListener(l);
    }

    @Override
    public String getTag(){
        return contentEdit.getText().toString();
    }

    private void showWithAnimation(){
        zoomLayout.setVisibility(VISIBLE);
        // The radius runs from 0 to 1.2 times the screen width, well past the card's half-diagonal
        // of about 0.6 screen widths, so the clip ends fully open.
        ValueAnimator animator = ValueAnimator.ofInt(0,
                (int) (ScreenUtil.getScreenWidth(getContext()) * 1.2f));
        animator.setDuration(getDelay());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int cur = (int) animator.getAnimatedValue();
                zoomLayout.setClipRadius(cur);
            }
        });
        animator.setTarget(zoomLayout);
        animator.start();
    }

    public void hideWithAnimation(){
        // Reverse of the reveal; the card is made invisible only in onAnimationEnd, so it stays
        // visible while the circle shrinks.
        ValueAnimator animator = ValueAnimator.ofInt((int) (ScreenUtil.getScreenWidth(getContext()) * 1.2f), 0);
        animator.setDuration(getDelay());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int cur = (int) animator.getAnimatedValue();
                zoomLayout.setClipRadius(cur);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                zoomLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setTarget(zoomLayout);
        animator.start();
    }

    /**
     * Both animations use this duration in milliseconds, so overriding it in a subclass changes
     * both.
     */
    public int getDelay(){
        return 500;
    }

    /**
     * Public and non-final, so assigning it changes the text of dialogs created afterwards.
     */
    public static String defaultTags = "@sample-caption-maker #samplestudio #funimate \n" +
            "#sample-caption-maker #videooftheday\n" +
            "#video#love #bestoftheday\n" +
            "#happiness #cool #family\n" +
            "#lol #like4like #followme";
}
