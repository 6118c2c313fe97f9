/*
 * Builds the canvas panel: one list with two tabs, canvas aspect-ratio choices and background
 * colours. Only one of canvasAdapter and bgColorAdapter is set at a time, tapping the tab already
 * shown does nothing, and the scale tab is shown on creation. Scale choices come from the
 * project's clips, one thumbnail per distinct video aspect ratio, followed by four fixed presets.
 * applyScaleSize gives each a box whose shorter side is 48 dp. Scale and back clicks go to
 * OnCanvasScaleListener, colour clicks to the OnClickResListener.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.widgets.adapters.BgColorAdapter;
import mobi.alriro.mymovietext.widgets.adapters.CanvasAdapter;
import mobi.alriro.mymovietext.widgets.adapters.OnClickResListener;

public class VideoCanvasView extends FrameLayout {

    private Handler handler = new Handler();
    private CanvasAdapter canvasAdapter;
    private BgColorAdapter bgColorAdapter;
    private OnCanvasScaleListener scaleListener;
    private RecyclerView recyclerView;
    private View colorSelectView;
    private View scaleSelectView;
    private OnClickResListener bgListener;
    private VideoProject videoData;

    /**
     * videoData must be non-null, because the scale list is built from its clips during
     * construction.
     */
    public VideoCanvasView(@NonNull Context context, VideoProject videoData) {
        super(context);
        this.videoData = videoData;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_canvas, this, true);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scaleListener != null){
                    scaleListener.onBackClicked();
                }
            }
        });
        findViewById(R.id.btn_canvas_scale).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab switches only when the other tab is active, because the switch methods
                // null the adapter they replace.
                if(canvasAdapter == null){
                   showScaleAdapter();
                }
            }
        });
        findViewById(R.id.btn_canvas_color).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bgColorAdapter == null){
                    showColorAdapter();
                }
            }
        });
        colorSelectView = findViewById(R.id.img_canvas_color_select);
        scaleSelectView = findViewById(R.id.img_canvas_scale_select);
        ((TextView)findViewById(R.id.txt_canvas_scale)).setTypeface(MyMovieApplication.gothamTypeface);
        ((TextView)findViewById(R.id.txt_canvas_color)).setTypeface(MyMovieApplication.gothamTypeface);
        showScaleAdapter();
    }

    private void showScaleAdapter() {
        colorSelectView.setVisibility(GONE);
        scaleSelectView.setVisibility(VISIBLE);
        // The colour adapter is released before it is dropped, while showColorAdapter drops the
        // canvas adapter without a release call.
        if(bgColorAdapter != null){
            bgColorAdapter.release();
        }
        bgColorAdapter = null;
        canvasAdapter = new CanvasAdapter(getContext(), buildCanvasScales());
        // A new adapter is built on every switch, so the stored listener is applied again each
        // time.
        if(scaleListener != null){
            canvasAdapter.setListener(scaleListener);
        }
        recyclerView.setAdapter(canvasAdapter);
    }

    private void showColorAdapter() {
        colorSelectView.setVisibility(VISIBLE);
        scaleSelectView.setVisibility(GONE);
        canvasAdapter = null;
        bgColorAdapter = new BgColorAdapter(getContext());
        // The stored bgListener is handed on in the same way to each new colour adapter.
        if(bgListener != null){
            bgColorAdapter.setListener(bgListener);
        }
        recyclerView.setAdapter(bgColorAdapter);
    }

    private List<CanvasScale> buildCanvasScales(){
        List<CanvasScale> scales = new ArrayList<>();

        //clip
        List<PlayerCore> all = new ArrayList<>();
        // The first pass keeps each PlayerCore once even when several clips share it, matching
        // through equals in indexOf.
        for (VideoClip clip : videoData.getVideoClips()) {
            if(all.indexOf(clip.getPlayerCore()) == -1){
                all.add(clip.getPlayerCore());
            }
        }

        List<PlayerCore> unique = new ArrayList<>();

        // The second pass keeps the first core for each aspect ratio, compared by exact float
        // equality, so one thumbnail appears per ratio.
        for (PlayerCore core : all) {
            boolean noSame = true;
            for(PlayerCore u : unique){
                if(core.getVideoAspectRatio() == u.getVideoAspectRatio()){
                    noSame = false;
                    break;
                }
            }
            if(noSame){
                unique.add(core);
            }
        }
        for(PlayerCore core : unique){
            CanvasScale cs = new CanvasScale();
            cs.ratio = core.getVideoAspectRatio();
            applyScaleSize(cs);
            // The thumbnail starts as a blank bitmap of the scale's pixel size; its rounded-corner
            // copy (2 dp radius) takes its place, and the original is recycled after the copy is
            // made.
            cs.bitmap = Bitmap.createBitmap(cs.width,
                    cs.height, Bitmap.Config.RGB_565);
            Bitmap temp = BitmapUtil.getRoundedCornerBitmap(cs.bitmap, ScreenUtil.dip2px(getContext(), 2f));
            cs.bitmap.recycle();
            cs.bitmap = temp;
            // hasBitmap marks entries that carry a generated bitmap; the presets below leave it
            // false and use iconRes instead.
            cs.hasBitmap = true;

            // The label reduces the rounded pixel size: at a height of 144 px a 16:9 video gives
            // 256 by 144, gcd 16, label 16:9.
            int gcd = greatestCommonDivisor(cs.width, cs.height);
            cs.label = (cs.width / gcd) + ":" + (cs.height / gcd);
            scales.add(cs);
        }

        // 1 : 1
        CanvasScale cs = new CanvasScale();
        cs.iconRes = R.drawable.btn_canvas_scale_11_selector;
        // ratio is width over height throughout, since applyScaleSize widens the box when it
        // exceeds 1.
        cs.ratio = 1;
        applyScaleSize(cs);
        scales.add(cs);

        // 4 : 5
        cs = new CanvasScale();
        cs.iconRes = R.drawable.btn_canvas_scale_45_selector;
        cs.ratio = 0.8f;
        applyScaleSize(cs);
        scales.add(cs);

        //16 : 9
        cs = new CanvasScale();
        cs.iconRes = R.drawable.btn_canvas_scale_169_selector;
        cs.ratio = 1.77777777778f;
        applyScaleSize(cs);
        scales.add(cs);

        //9 : 16
        cs = new CanvasScale();
        cs.iconRes = R.drawable.btn_canvas_scale_916_selector;
        cs.ratio = 0.5625f;
        applyScaleSize(cs);
        scales.add(cs);

        return scales;
    }

    public void setListener(OnCanvasScaleListener listener) {
        // The scale tab must be showing, because this calls the current canvasAdapter directly;
        // storing the listener also hands it to adapters built later.
        this.scaleListener = listener;
        canvasAdapter.setListener(listener);
    }

    public void setBgListener(OnClickResListener bgListener) {
        // Only stored; it reaches a colour adapter the next time showColorAdapter builds one.
        this.bgListener = bgListener;
    }

    public void releaseAdapter(){
        // Releases the colour adapter if it is showing; with the scale tab active there is nothing
        // to release.
        if(bgColorAdapter != null){
            bgColorAdapter.release();
        }
    }

    private void applyScaleSize(CanvasScale scale){
        // The shorter side stays 48 dp: at 3x density that is 144 px, so ratio 0.8 gives width 144
        // and height round(144 / 0.8) = 180.
        int height = ScreenUtil.dip2px(getContext(), 48);
        int width = height;
        if(scale.ratio > 1){
            width = Math.round(height * scale.ratio);
        }else if(scale.ratio < 1){
            height = Math.round(width / scale.ratio);
        }
        scale.width = width;
        scale.height = height;
    }

    public int greatestCommonDivisor(int a, int b) {
        // The arithmetic swap puts the larger value in a, then Euclid's loop runs: gcd(144, 256)
        // swaps to 256 and 144, takes remainders 112, 32, 16 and 0, and returns 16.
        if (a < b) {
            a = a + b;
            b = a - b;
            a = a - b;
        }
        while (a % b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return b;
    }

    /**
     * One entry in the scale list: the pixel size and ratio from applyScaleSize, plus either a
     * generated bitmap with a label or an icon resource.
     */
    public static class CanvasScale{
        public int width;
        public int height;
        public float ratio;
        public int iconRes;
        public Bitmap bitmap;
        public boolean hasBitmap;
        public String label;
    }

    /**
     * Adds the back button to the adapter's item-click callback, so a single listener serves both.
     */
    public interface OnCanvasScaleListener extends CanvasAdapter.OnItemClickListener{
        void onBackClicked();
    }

}
