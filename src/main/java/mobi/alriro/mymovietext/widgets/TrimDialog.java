/*
 * Builds a plain vertical dialog holding two labelled seek bars over the source's frames and a
 * button. Pressing the button writes both bar positions into the clip and runs the callback, but
 * only when start lies before end. The dialog closes either way.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.mymovietext.R;

/**
 * Sets where a clip starts and ends in its source, by frame.
 */
public class TrimDialog extends Dialog {

    public TrimDialog(Context context, final VideoClip clip, final Runnable onTrimmed) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final SeekBar start = bar(context, layout, R.string.trim_start, clip.getStartFrame(), clip);
        final SeekBar end = bar(context, layout, R.string.trim_end, clip.getEndFrame(), clip);
        Button ok = new Button(context);
        ok.setText(R.string.trim);
        ok.setOnClickListener(v -> {
            // A start at or after the end is dropped without notice: the clip keeps its old frames
            // and onTrimmed is not run, yet the dialog still closes.
            if (start.getProgress() < end.getProgress()) {
                clip.setStartFrame(start.getProgress());
                clip.setEndFrame(end.getProgress());
                onTrimmed.run();
            }
            dismiss();
        });
        layout.addView(ok);
        setContentView(layout);
    }

    private static SeekBar bar(Context context, LinearLayout layout, int label, int frame, VideoClip clip) {
        TextView text = new TextView(context);
        text.setText(label);
        SeekBar bar = new SeekBar(context);
        // Frames count from zero, so a source of 20 frames gives the range 0 to 19. The max is set
        // before the progress because a ProgressBar clamps progress to its current max, which is
        // 100 by default.
        bar.setMax(clip.getPlayerCore().getTotalFrameNumber() - 1);
        bar.setProgress(frame);
        layout.addView(text);
        layout.addView(bar);
        return bar;
    }
}
