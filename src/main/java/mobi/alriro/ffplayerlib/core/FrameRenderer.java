/*
 * Composes each output frame of a video timeline onto an Android Canvas; the protected fields hold
 * the current time, bitmaps and filters. drawFrame first runs drawFilteredFrame, which passes
 * resultBitmap through filterGroup and paints it, then layers touch stickers, stickers, active
 * canvas parts and the watermark, each later layer over the earlier. applyFilterWithRecycle
 * separately picks the timeline effect active at currentTime and returns a filtered bitmap. Both
 * filtering paths run the GPU call on a new thread held in the shared worker field and wait at
 * most three seconds for it under that thread's monitor.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import mobi.alriro.ffplayerlib.part.CanvasPart;
import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.touchsticker.TouchSticker;
import mobi.alriro.lib.filter.gpu.BitmapFilterUtil;
import mobi.alriro.lib.filter.gpu.FilterFactory;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.filter.gpu.anim.AnimFilter;
import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;
import mobi.alriro.lib.filter.gpu.base.GpuFilterGroup;
import mobi.alriro.lib.filter.gpu.effect.EffectFilter;
import mobi.alriro.lib.filter.gpu.overlay.OverlayFilter;

public abstract class FrameRenderer implements FrameDrawer {


    /**
     * The thread currently expected to filter; the caller nulls it after its wait, and a worker
     * that no longer finds itself here returns without work.
     */
    Thread worker;
    protected GpuEffectFilter gpuFilter;


    protected VideoProject timeline;

    // 播放器输出视频的大小
    protected int viewWidth;
    protected int viewHeight;

    protected GpuFilterGroup filterGroup;

    protected OverlayFilter overlayFilter;
    protected EffectFilter effectFilter;

    protected FilterType filterType;

    protected Bitmap sourceBitmap;
    protected Bitmap filteredBitmap;
    protected Bitmap resultBitmap;

    /**
     * Playback position; every time check below truncates it to long.
     */
    protected double currentTime = 0;

    /**
     * Created lazily by applyFilterWithRecycle the first time the timeline reports an effect.
     */
    protected EffectPartHandler effectHandler;


    // 释放effectHandler
    public void releaseEffectHandler() {
        // Does nothing until the first effect has been seen.
        if (effectHandler != null) {
            effectHandler.release();
        }
    }

    private Rect rect = new Rect();
    private RectF rectF = new RectF();

    //绘制居中裁剪框
    protected void drawFitted(Canvas canvas, Bitmap bitmap) {
        // Crops the bitmap's centre to the canvas aspect ratio (height over width) and scales it
        // to fill the whole canvas. Example: a 1000×1000 bitmap on a 1080×1920 canvas gives a
        // ratio of about 1.778; 1.0 is not larger, so the crop keeps height 1000 and width
        // (int)(1000/1.778)=562, at left (1000−562)/2=219, top 0.
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float viewAspectRatio = (float) canvas.getHeight() / (float) canvas.getWidth();
        int showWidth, showHeight;
        if ((float) bh / (float) bw > viewAspectRatio) {
            showWidth = bw;
            showHeight = (int) (bw * viewAspectRatio);
        } else {
            showHeight = bh;
            showWidth = (int) (bh / viewAspectRatio);
        }
        int left = (bw - showWidth) / 2, top = (bh - showHeight) / 2;
        rect.set(left, top, left + showWidth, top + showHeight);
        rectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, rect, rectF, null);

    }

    protected Bitmap applyFilter(final Bitmap rawBitmap) {
        // Recycles rawBitmap whenever a filtered bitmap comes back, so callers must use only the
        // returned bitmap.
        return applyFilterWithRecycle(rawBitmap, true);
    }

    /**
     * Result slot shared with the worker thread; null means no filtered output arrived.
     */
    Bitmap drawBitmap;
    /**
     * Returns a filtered bitmap for the effect active at currentTime, or reusedBitmap itself when
     * there is no effect handler, no current part, or no result within the wait.
     */
    protected Bitmap applyFilterWithRecycle(final Bitmap reusedBitmap,
                                            final boolean needRecycle) {
        // The worker needs the same monitor the caller holds, so it can only run once wait()
        // releases it and its notify cannot come before the wait. A worker that gets the monitor
        // only after the caller gave up (worker no longer names it) does nothing.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (Thread.currentThread()) {
                    if (worker != Thread.currentThread()) {
                        return;
                    }
                    if (gpuFilter != null) {
                        drawBitmap = BitmapFilterUtil.getFilteredBitmap(reusedBitmap, gpuFilter, false);
                    } else {
                        // Without a filter the worker only pauses 20 ms and leaves drawBitmap
                        // null, so the caller returns the input.
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Thread.currentThread().notify();
                }
            }
        });

        synchronized (worker) {
            // The handler is built only once the timeline has at least one effect; until then
            // every call returns the input unchanged without starting the worker.
            if (effectHandler == null) {
                if (timeline.getEffectCount() > 0) {
                    effectHandler = new EffectPartHandler(timeline, PlayerConfig.context);
                }

            }
            if (effectHandler == null) {
                return reusedBitmap;
            }

            effectHandler.setPlayTime((long) currentTime);
            EffectPart part = effectHandler.getCurrentPart();
            if (part == null) {
                return reusedBitmap;
            }
            // The handler's own filter is used only when it is a GpuFilterGroup holding at least
            // one AnimFilter; in every other case the filter comes from the current part.
            boolean isCanAnim = false;
            if (effectHandler.getFilter() instanceof GpuFilterGroup) {
                for (GpuEffectFilter filter : ((GpuFilterGroup) effectHandler.getFilter()).getFilters()) {
                    if (filter instanceof AnimFilter) {
                        isCanAnim = true;
                        break;
                    }
                }
            }

            if(isCanAnim){
                gpuFilter = effectHandler.getFilter();
            }else  {
                // A transition part is prepared and set to currentTime before its filter is taken;
                // any other part gets a new filter from FilterFactory for its filter type on every
                // call.
                if(part instanceof TransitionPart){
                    TransitionPart transitionPart = (TransitionPart)part;
                    transitionPart.prepare();
                    transitionPart.setPlayTime((long) currentTime);
                    gpuFilter = transitionPart.getFilter();
                }else {
                    gpuFilter = FilterFactory.createFilter(PlayerConfig.context, part.getFilterType());
                }
            }


            drawBitmap = null;
            worker.start();

            try {
                // Waits at most 3 s for the worker to take the monitor; once it has, the wait
                // ends only when it is done.
                worker.wait(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Nulled while the monitor is still held, so a worker that takes it later sees it was
            // dropped and skips the filter.
            worker = null;
            if (drawBitmap == null) {
                drawBitmap = reusedBitmap;
            } else {
                // The input is recycled only when a new bitmap came back and needRecycle is set;
                // on fallback it is the return value and must stay alive.
                if (needRecycle) {
                    if (reusedBitmap != null && !reusedBitmap.isRecycled()) {
                        reusedBitmap.recycle();
                    }
                }
            }
            return drawBitmap;
        }

    }

    protected void drawFilteredFrame(final Canvas canvas) {

        // Runs only when a filter group is set with a type other than NOFILTER, or an overlay
        // filter is set; otherwise nothing is painted here.
        if ((filterGroup != null && filterType != FilterType.NOFILTER) || overlayFilter != null) {

            // 叠加图层
            if (effectFilter != null) {
                effectFilter.setBitmap(sourceBitmap);
            }


            worker = new Thread(new Runnable() {
                @Override
                public void run() {

                    synchronized (Thread.currentThread()) {
                        if (worker != Thread.currentThread()) {
                            return;
                        }
                        // Same handshake as applyFilterWithRecycle; the filtered copy is drawn at
                        // the canvas origin and then recycled.
                        if (resultBitmap != null && !resultBitmap.isRecycled() && filterGroup != null) {
                            Bitmap filteredBitmap2 = BitmapFilterUtil.getFilteredBitmap(resultBitmap, filterGroup, false);

                            canvas.drawBitmap(filteredBitmap2, 0, 0, null);
                            if (filteredBitmap2!= null&& !filteredBitmap2.isRecycled()) {
                                filteredBitmap2.recycle();
                            }
                        } else {
                            // With only an overlay filter, or no usable resultBitmap, the worker
                            // just pauses 20 ms and paints nothing.
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Thread.currentThread().notify();
                    }

                }
            });

            synchronized (worker) {
                worker.start();

                try {
                    worker.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                worker = null;
            }
        }
    }

    protected void drawFrame(Canvas canvas) {
        drawFilteredFrame(canvas);
        // 绘制贴纸
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        List<TouchSticker> stickers = timeline
                .getTouchStickers();
        if (stickers != null) {
            // Each layer has its own visibility test: touch stickers by contains, stickers by a
            // start–end range inclusive at both ends, canvas parts by isActiveAt.
            for (TouchSticker s : stickers) {
                if (s.contains((long) currentTime)) {
                    s.draw(canvas, (long) currentTime);
                }

            }
        }
        //绘制主体贴图
        List<Sticker> stickers1 = timeline
                .getStickers();
        if (stickers1 != null) {
            for (Sticker s : stickers1) {
                if (currentTime>=s.getStartTime()&&currentTime<=s.getEndTime()) {
                    s.drawFitWidth(canvas, (long) currentTime);
                }
            }
        }

        //绘制特效贴图
        List<TimelineObject> stickers2 = timeline.getTimelineParts();
        if (stickers2 != null) {
            for (TimelineObject s : stickers2) {
                // Only CanvasPart entries are drawn; other timeline parts are skipped here.
                if (s instanceof CanvasPart) {
                    if (s.isActiveAt((long) currentTime)) {
                        ((CanvasPart) s).draw(canvas, (long) currentTime);
                    }
                }
            }
        }

        // 绘制角标
        WatermarkInfo watermark = timeline.getWatermark();
        if (watermark != null) {
            Bitmap wmBitmap = watermark.getBitmap();
            if (wmBitmap != null && !wmBitmap.isRecycled()) {
                // The watermark sits at the bottom right and is sized from the view width.
                // Example: a 1080×1920 view with width ratio 0.2 gives width 216; aspect ratio 2
                // gives height 108; right margin 0.05 gives 54 and bottom margin 0.02 gives 38.4,
                // so the box starts at 810, 1773.6.
                float wmWidth = viewWidth * watermark.getWidthRatio();
                float wmHeight = wmWidth / watermark.getAspectRatio();
                float wmRx = viewWidth * watermark.getMarginRightRatio();
                float wmRy = viewHeight * watermark.getMarginBottomRatio();
                float wmLeft = viewWidth - wmWidth - wmRx;
                float wmTop = viewHeight - wmHeight - wmRy;
                canvas.drawBitmap(wmBitmap, new Rect(0, 0, wmBitmap.getWidth(),
                                wmBitmap.getHeight()),
                        new RectF(wmLeft, wmTop, wmLeft + wmWidth, wmTop
                                + wmHeight), null);
            }
        }
        // Removing the draw filter keeps the added paint flags from reaching later drawing on this
        // canvas.
        canvas.setDrawFilter(null);


    }

}
