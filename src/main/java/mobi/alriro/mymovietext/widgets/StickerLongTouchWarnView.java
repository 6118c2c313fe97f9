/*
 * Inflated hint view that shows the long-touch illustration from the app assets. init loads the
 * bitmap once, choosing its argument by the screen class read from MyMovieApplication.
 * recycleImage hands the image view to BitmapUtil.recycleImageView.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class StickerLongTouchWarnView extends FrameLayout{

    public StickerLongTouchWarnView(@NonNull Context context) {
        super(context);
        init();
    }

    private ImageView imageView;

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sticker_long_touch_warn, this, true);
        imageView = (ImageView) findViewById(R.id.image);
        Bitmap bitmap;
        // Small screens pass 4 and medium screens pass 2; other screens use the overload without
        // that argument.
        if(MyMovieApplication.isSmallScreen){
            bitmap = BitmapUtil.loadAssetBitmap(getContext(), "home/long_touch.webp", 4);
        }else if(MyMovieApplication.isMediumScreen){
            bitmap = BitmapUtil.loadAssetBitmap(getContext(), "home/long_touch.webp", 2);
        }else{
            bitmap = BitmapUtil.loadAssetBitmap(getContext(), "home/long_touch.webp");
        }
        imageView.setImageBitmap(bitmap);
    }

    public void recycleImage(){
        BitmapUtil.recycleImageView(imageView);
    }
}
