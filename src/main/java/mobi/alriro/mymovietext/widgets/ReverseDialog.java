/*
 * Dialog that reverses a video clip with a reverse task, showing a growing progress bar and a
 * percentage, then reports finish or cancel to a listener. setup() must be called before the start
 * or cancel button is pressed, since both use the project and clip it stores; it also marks the
 * project as reversing. Finishing and cancelling both close the dialog, set the reverse status
 * back to NONE and free the background image. The output path is kept in a static field when a
 * task starts so deleteReversedFile can remove that file later without an instance.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;

import mobi.alriro.ffplayerlib.core.ExportListener;
import mobi.alriro.ffplayerlib.core.ReverseTask;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.tools.ReverseTaskApi18;
import mobi.alriro.ffplayerlib.tools.ReverseTaskLegacy;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class ReverseDialog extends Dialog {

    private VideoProject reverseSource;

    private VideoClip movie;

    /**
     * Shared by all instances: it holds the output path of the last task that reported onStart.
     */
    private static String reversedPath;

    /**
     * Formats the percentage with one decimal digit, such as 45.6.
     */
    private DecimalFormat format = new DecimalFormat("#0.0");
    private View progressView, progressBg;
    private Button cancelButton, startButton;
    private TextView progressText, remindText;
    private ImageView reversBg;
    private ReverseTask reverseTask;
    private FrameLayout adBg;


    public interface ReverseDialogListener {

        void onFinished(String reversedPath);

        void onCancelled();
    }

    private ReverseDialogListener listener;

    public ReverseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reverse);

        progressView = findViewById(R.id.reverse_progress);
        progressBg = findViewById(R.id.reverse_progress_bg);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        startButton = (Button) findViewById(R.id.btn_start);
        progressText = (TextView) findViewById(R.id.progress_txt);
        remindText = (TextView) findViewById(R.id.remind_txt);
        reversBg = (ImageView) findViewById(R.id.reverse_start_bg);


        progressText.setTypeface(MyMovieApplication.gothamTypeface);
        remindText.setTypeface(MyMovieApplication.gothamTypeface);

        adBg = (FrameLayout) findViewById(R.id.reverse_dialog_ad);


        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReverse();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel order: close, reset the project status, free the background, stop any
                // running task, then tell the listener.
                dismiss();
                reverseSource.setReverseStatus(VideoReverse.ReverseStatus.NONE);
                recycleBackground();
                if (reverseTask != null) {
                    reverseTask.cancel();
                }
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        // Both touch-outside and back are disabled, so only the two buttons close the dialog and
        // the status reset always runs.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        loadBackground();
    }

    public void setup(VideoProject source,VideoClip clip, ReverseDialogListener listener) {
        this.reverseSource = source;
        this.movie = clip;
        // Marks the project before the dialog starts the task; cancel or finish sets the status
        // back to NONE.
        source.setReverseStatus(VideoReverse.ReverseStatus.REVERSE);
        source.setReverseMode(VideoReverse.ReverseMode.REVERSE);

        this.listener = listener;
    }


    private void loadBackground() {
        Bitmap bitmap = BitmapUtil.loadAssetBitmap(getContext(), "home/img_reverse_ad_bg.png", 1);
        reversBg.setImageBitmap(bitmap);
    }

    private void recycleBackground() {
        BitmapUtil.recycleImageView(reversBg);
    }

    private void startReverse() {
        // From API 18 the Api18 task is used; earlier versions use the legacy one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            reverseTask = new ReverseTaskApi18(reverseSource, movie, null);
        } else {
            reverseTask = new ReverseTaskLegacy(reverseSource,movie, null);
        }
        reverseTask.setReverseListener(new ExportListener() {
            @Override
            public void onStart() {
                // Recorded at start so the file can be deleted later even if the dialog is gone.
                reversedPath = reverseSource.getReverseVideoPath();

                progressView.setVisibility(View.VISIBLE);

                progressText.setVisibility(View.VISIBLE);

                startButton.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    // The listener gets the output path before the dialog closes and the task
                    // reference is dropped.
                    listener.onFinished(reverseSource.getReverseVideoPath());
                }
                dismiss();
                reverseSource.setReverseStatus(VideoReverse.ReverseStatus.NONE);
                recycleBackground();
                reverseTask = null;
            }

            @Override
            public void onError() {

            }

            @Override
            public void onProgress(int pos) {

                updateProgress(pos);
                // progress is reported in thousandths
                float f = (float) pos / 1000 * 100;

                String s = format.format(f);

                progressText.setText(s + "%");
            }
        });
        reverseTask.start();

    }

    private void updateProgress(int pos) {
        int maxWidth = progressBg.getWidth();

        // The bar is never narrower than 8dp: with a 600 px track at density 2, pos 10 gives 6 px,
        // below 16, so 16 is used. Before layout the track width is 0, so the minimum applies.
        int realWidth = ScreenUtil.dip2px(getContext(), 8) > Math.round((float) pos / 1000 * maxWidth) ?
                ScreenUtil.dip2px(getContext(), 8) : Math.round((float) pos / 1000 * maxWidth);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        params.width = realWidth;
        progressView.setLayoutParams(params);
    }


    public static void deleteReversedFile() {
        // Does nothing until some task has started.
        if (reversedPath != null) {
            File f = new File(reversedPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }
}
