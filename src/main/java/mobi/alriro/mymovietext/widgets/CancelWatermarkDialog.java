/*
 * Shows a dialog with a watermark image and two text buttons, both wired to one click listener
 * supplied by the caller. The listener must be set before the dialog is first created, because
 * onCreate copies it onto the buttons at that point.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.activity.SysConfig;
import mobi.alriro.mymovietext.application.MyMovieApplication;

/**
 * <p>
 * 【概要】
 * 去水印对话框
 * </p>
 */
public class CancelWatermarkDialog extends Dialog {
    /**
     * Shared by both buttons and read only in onCreate, so setting it after the dialog is created
     * does not reach buttons that already exist.
     */
    private View.OnClickListener clickListener;

    public CancelWatermarkDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_watermark);
        // Both buttons get the same listener, which must tell them apart by view id; if none was
        // set, null is passed and taps do nothing.
        findViewById(R.id.txt_cancel_agree).setOnClickListener(clickListener);
        findViewById(R.id.txt_cancel_break).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.top_text)).setTypeface(MyMovieApplication.gothamTypeface);
        ((TextView) findViewById(R.id.txt_cancel_agree)).setTypeface(MyMovieApplication.gothamTypeface);
        ((TextView) findViewById(R.id.txt_cancel_break)).setTypeface(MyMovieApplication.gothamTypeface);
        // When this flag is set, the image the layout declares is replaced by the
        // img_watermark_cancel_zh resource.
        if(SysConfig.useFacebookAds){
            ((ImageView)findViewById(R.id.image_watermark_cancel)).setImageResource(R.mipmap.img_watermark_cancel_zh);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
