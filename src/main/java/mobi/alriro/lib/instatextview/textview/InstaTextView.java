/*
 * A vertical editor view: a single-line field over a row of equal-width buttons, one for each
 * typeface in the static list plus OK. The buttons are told apart by tag, either "font" plus an
 * index or "ok". A font button changes the selected typeface and its highlight, and OK hands the
 * listener the trimmed text drawn in white on a transparent bitmap. The list must be set through
 * setTfList before any view is built, because the constructor reads it and selects index 0.
 */
package mobi.alriro.lib.instatextview.textview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * The text editor: a line of text, one of the typefaces of its list, and OK, which gives the text
 * drawn on a clear bitmap.
 */
public class InstaTextView extends LinearLayout {
    /**
     * The typefaces that text can be set in, in FontManager's order.
     */
    private static List<Typeface> tfList;

    public interface OnTextListener {
        /**
         * The text drawn, or null when none was typed.
         */
        void onText(Bitmap text);
    }

    private final EditText editText;
    private int selectedFont;
    private OnTextListener listener;

    public static void setTfList(List<Typeface> list) {
        tfList = list;
    }

    public InstaTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#FF202020"));
        editText = new EditText(context);
        editText.setSingleLine();
        editText.setTextColor(Color.WHITE);
        addView(editText);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < tfList.size(); i++) {
            // Each button has width 0 and weight 1, so all of them share the row equally, and each
            // is 44 dp high.
            row.addView(button("Aa", tfList.get(i), "font" + i), new LayoutParams(0, ScreenUtil.dip2px(context, 44), 1));
        }
        row.addView(button(context.getString(android.R.string.ok), Typeface.DEFAULT, "ok"), new LayoutParams(0, ScreenUtil.dip2px(context, 44), 1));
        addView(row);
        // This needs at least one typeface, because index 0 is selected at once.
        selectFont(0);
    }

    private TextView button(String text, Typeface typeface, String tag) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTypeface(typeface);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("ok".equals(v.getTag())) {
                    // With no listener set, OK does nothing.
                    if (listener != null) {
                        listener.onText(drawText());
                    }
                } else {
                    // The tag's first four characters are "font", so "font2" gives index 2.
                    selectFont(Integer.parseInt(((String) v.getTag()).substring(4)));
                }
            }
        });
        return button;
    }

    private void selectFont(int index) {
        selectedFont = index;
        editText.setTypeface(tfList.get(index));
        for (int i = 0; i < tfList.size(); i++) {
            // Buttons are found by the same tags they were given, so only the chosen one stays
            // dark.
            findViewWithTag("font" + i).setBackgroundColor(i == index ? Color.DKGRAY : Color.TRANSPARENT);
        }
    }

    public void setOnTextListener(OnTextListener listener) {
        this.listener = listener;
    }

    private Bitmap drawText() {
        String text = editText.getText().toString().trim();
        // A blank or spaces-only text gives null rather than an empty bitmap.
        if (text.isEmpty()) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(tfList.get(selectedFont));
        paint.setTextSize(ScreenUtil.dip2px(getContext(), 32));
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width is the measured text plus 4 px of margin on each side, and the height spans
        // the font from top to bottom, so a top of −30 and a bottom of 8 give 38.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 8,
                (int) Math.ceil(metrics.bottom - metrics.top), Bitmap.Config.ARGB_8888);
        // The baseline sits at −top, 30 in that example, so the tallest glyphs start at the
        // bitmap's top edge.
        new Canvas(bitmap).drawText(text, 4, -metrics.top, paint);
        return bitmap;
    }
}
