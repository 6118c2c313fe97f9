/*
 * Builds a horizontal strip of video thumbnails for a RecyclerView. Position 0 and the last
 * position are blank spacers half a screen wide, and the zoomLevel positions between them are
 * thumbs. Each thumb bind queues renderFrame on one background thread. renderFrame maps the thumb
 * index to a clip through the slot widths in iconDataList, switches decoding to that clip's
 * PlayerCore when it differs, seeks and reads one frame into the shared pixelBuffer and
 * frameBitmap, and draws it scaled into a new bitmap. A half-size copy is posted to the main
 * thread and set on the ImageView, and release stops further rendering and frees frameBitmap under
 * the lock renderFrame holds.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;
import mobi.alriro.mymovietext.R;

public class PreviewAllPartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private VideoProject movieClips;
    /**
     * Number of thumb slots in the strip; getItemCount adds the two spacers to it, and
     * setZoomLevel replaces it.
     */
    private int zoomLevel = 8;
    private PlayerCore currentSource;
    private VideoClip currentClip;
    /**
     * Thumbs are laid out at this size, but the bitmap they show is half these dimensions.
     */
    private int thumbWidth = 40;
    private int thumbHeight = 50;
    /**
     * Holds one raw RGB_565 frame for the current source; switchSource reallocates it whenever
     * frameBitmap is replaced.
     */
    private byte[] pixelBuffer;
    /**
     * Bound to the looper of the thread that constructs the adapter; decoded thumbnails are posted
     * through it.
     */
    private Handler mainHandler = new Handler();

    /**
     * Set by release and checked repeatedly in renderFrame, so a pending decode stops early and
     * returns null.
     */
    private boolean released = false;

    /**
     * One clip and the number of thumb slots it occupies in the strip.
     */
    public class PreviewIconData {
        public VideoClip video;

        public int width;
    }

    /**
     * A synchronized list, because setZoomLevel can rebuild it while the decode thread walks it;
     * renderFrame still locks it around its loop, as iterating a synchronized list requires.
     */
    private List<PreviewIconData> iconDataList = Collections.synchronizedList(new ArrayList<PreviewIconData>());

    private int edgeWidth;

    /**
     * Starts false, so the end spacer is exactly edgeWidth wide.
     */
    private boolean endPadded;

    /**
     * Every thumb holder created, kept so release can clear their images.
     */
    private List<ThumbHolder> holderList;

    public PreviewAllPartAdapter(Context context, VideoProject movieClips) {
        this.context = context;
        this.movieClips = movieClips;

        long duration = movieClips.getDuration();

        for (VideoClip video : movieClips.getVideoClips()) {
            // Slot count for this clip: its duration relative to the project's, scaled by
            // zoomLevel, then rounded; renderFrame sums these widths to find which clip covers a
            // thumb index.
            double w = video.getDuration() / duration * 10d * zoomLevel / 10d;
            PreviewIconData data = new PreviewIconData();
            data.video = video;
            data.width = (int) Math.round(w);
            iconDataList.add(data);
        }

        // The fields thumbWidth and thumbHeight are converted from dp to px here, after the loop.
        thumbWidth = ScreenUtil.dip2px(context, thumbWidth);
        thumbHeight = ScreenUtil.dip2px(context, thumbHeight);

        holderList = new ArrayList<>();
        // Both spacers use this width, which is half the screen.
        edgeWidth = ScreenUtil.getScreenWidth(context) / 2;

        endPadded = false;

        // With one thread, renders run one at a time in bind order, since they share
        // currentSource, frameBitmap and pixelBuffer.
        decodeExecutor = Executors.newSingleThreadExecutor();

    }

    private ExecutorService decodeExecutor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType values come from getItemViewType: 1 is the start spacer, 2 is a thumb, and
        // anything else (3) is the end spacer.
        if (viewType == 1) {
            final View layout = new View(context);
            return new StartHolder(layout);
        } else if (viewType == 2) {
            final ImageView imageView = new IgnoreRecycleImageView(context);
            imageView.setBackgroundResource(R.mipmap.img_placeholder);
            ThumbHolder thumbHolder = new ThumbHolder(imageView);
            // Recorded so release can reach every thumb view, including ones not currently
            // attached.
            holderList.add(thumbHolder);

            return thumbHolder;
        } else {
            final View layout = new View(context);
            return new EndHolder(layout);
        }
    }

    public class StartHolder extends RecyclerView.ViewHolder {
        public StartHolder(View itemView) {
            super(itemView);
        }
    }

    public class ThumbHolder extends RecyclerView.ViewHolder {
        public ThumbHolder(View itemView) {
            super(itemView);
        }
    }

    public class EndHolder extends RecyclerView.ViewHolder {
        public EndHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For zoomLevel 8 there are 10 items: 0 is the start spacer, 9 is the end spacer, and 1 to
        // 8 are thumbs.
        if (position == 0) {
            return 1;
        } else if (position == getItemCount() - 1) {
            return 3;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StartHolder) {
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(getEdgeWidth(), thumbHeight);
            holder.itemView.setLayoutParams(lp);
        } else if (holder instanceof ThumbHolder) {
            final ImageView iv = (ImageView) holder.itemView;
            // The holder may still show a thumb from another position, so its image is cleared
            // before the new decode is queued.
            BitmapUtil.recycleImageView(iv);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(thumbWidth, thumbHeight);
            iv.setLayoutParams(lp);
            // After release this is null, and the thumb keeps only its placeholder background.
            if(decodeExecutor!=null) {
                decodeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Thumb positions start at 1, so position 1 renders slot index 0.
                        final Bitmap bitmap = renderFrame(position - 1);
                        if(bitmap==null) {
                            return;
                        }
                        // The full thumbnail is shrunk to half width and height; the original is
                        // recycled on the main thread only after the ImageView holds the smaller
                        // copy.
                        final Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth/2, thumbHeight/2, true);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(thumbnailBitmap);
                                bitmap.recycle();
                            }
                        });
                    }
                });
            }
        } else {
            // When endPadded is set, the end spacer gets an extra 40dp past half a screen.
            final int w2 = ScreenUtil.dip2px(context, endPadded ? 40 : 0);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(getEdgeWidth() + w2, thumbHeight);
            holder.itemView.setLayoutParams(lp);
        }
    }

    public int getEdgeWidth() {
        return edgeWidth;
    }

    @Override
    public int getItemCount() {
        return zoomLevel + 2;
    }

    /**
     * Total width in px of all thumb slots, not counting the two spacers.
     */
    public int getThumbTotalWidth() {
        return thumbWidth * zoomLevel;
    }

    /**
     * Rebuilds the slot widths for the new factor with the constructor's formula; getItemCount and
     * getThumbTotalWidth read zoomLevel directly.
     */
    public void setZoomLevel(int factor) {
        this.zoomLevel = factor;
        long duration = movieClips.getDuration();
        iconDataList.clear();
        for (VideoClip video : movieClips.getVideoClips()) {
            double w = video.getDuration() / duration * 10d * factor / 10d;
            PreviewIconData data = new PreviewIconData();
            data.video = video;
            data.width = (int) Math.round(w);
            iconDataList.add(data);

        }
    }

    // Finds the clip covering the thumb at the given index and draws its frame scaled to the thumb size.
    private synchronized Bitmap renderFrame(int index) {
        // Checked before any work and again before each costly step, such as allocating, seeking
        // and reading, so release can cut a render short.
        if(released) {
            return null;
        }
        int offset = 0;
        // These defaults stay only when no clip covers the index.
        int slots = zoomLevel;
        int lastTotal = 0;
        synchronized (iconDataList) {
            for (PreviewIconData iconData : iconDataList) {
                int totalWidth = lastTotal + iconData.width;
                // Running totals find the clip. With widths 3 and 5, index 4 fails the first total
                // of 3 and matches the second total of 8, which gives offset 5 - (8 - 4) = 1
                // within a clip of 5 slots.
                if(index<totalWidth) {
                    VideoClip video = iconData.video;
                    // The source is switched only when the clip belongs to a different PlayerCore
                    // than the last frame drawn, so thumbs from one source reuse frameBitmap and
                    // pixelBuffer.
                    if(currentSource != video.getPlayerCore()) {
                        switchSource(video.getPlayerCore());
                    }
                    currentClip = video;
                    offset = iconData.width - (totalWidth - index);
                    slots = iconData.width;
                    break;
                }
                lastTotal = totalWidth;
            }
        }

        // When no slot matches, currentClip keeps the clip from an earlier call. So it is null only
        // until the first match.
        if(currentClip ==null) {
            return null;
        }

        if(released) {
            return null;
        }
        // Allocated before the frame is read; if frameBitmap is missing or recycled, this blank
        // bitmap is returned unchanged.
        Bitmap thumbnail = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);


        // Frames between consecutive thumbs of one clip. For example, 240 frames over 8 slots
        // gives 30, so offset 2 reads startFrame + 60.
        final int delta = Math.round((float)currentClip.getFrameCount()/slots);
        Canvas canvas = new Canvas(thumbnail);
        Matrix matrix = new Matrix();

        float dstWRatio = (float) thumbWidth / thumbHeight;

        if (released) {
            if (!thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            return null;
        }

        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            int frameWidth = frameBitmap.getWidth();
            int frameHeight = frameBitmap.getHeight();

            VideoGrabber grabber = currentSource.getGrabber();
            if(grabber==null) {
                return null;
            }
            int rotate = grabber.getVideoRotate();
            // For 90 or 270 degrees, width and height are swapped so the fit test uses the
            // orientation seen after rotation.
            if(rotate == 90 || rotate == 270){
                int temp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = temp;
            }
            float rateW;
            // Scales to fill the thumb while keeping the aspect ratio. An 80x100 px thumb (ratio
            // 0.8) with a 1280x720 frame (ratio 1.78) takes the else branch: rateW = 100/720 ≈
            // 0.139, so the frame becomes about 178x100, and the translate below shifts it by (80
            // - 178)/2 ≈ -49 px, cropping both sides equally.
            if (dstWRatio > (float) frameWidth / frameHeight) {
                if(rotate != 90 && rotate != 270) {
                    rateW = (float) thumbWidth / frameWidth;
                }else{
                    rateW = (float) thumbHeight / frameWidth;
                }
            } else {
                rateW = (float) thumbHeight / frameHeight;
            }
            matrix.setScale(rateW, rateW);
            // Rotation is applied after scaling, about the thumb centre; the translate then
            // centres the scaled frame.
            matrix.postRotate(rotate, thumbWidth / 2, thumbHeight / 2);
            matrix.postTranslate((thumbWidth - frameWidth * rateW) / 2f, (thumbHeight - frameHeight * rateW) / 2f);

            int frameNumber = currentClip.getStartFrame() + delta * offset;
            // Seeks the grabber so that the read below fills pixelBuffer with this frame.
            grabber.setFrameNumber(frameNumber);

            if(released) {
                if(!thumbnail.isRecycled()) {
                    thumbnail.recycle();
                }
                return null;
            }
            grabber.readFrameToArray(pixelBuffer);

            if(released) {
                if(!thumbnail.isRecycled()) {
                    thumbnail.recycle();
                }
                return null;
            }
            ByteBuffer byteBuffer =  ByteBuffer.wrap(pixelBuffer);
            // The buffer must hold a full RGB_565 frame at two bytes per pixel, which is why
            // switchSource sizes pixelBuffer from frameBitmap.
            frameBitmap.copyPixelsFromBuffer(byteBuffer);


            if(canvas != null && matrix != null && frameBitmap != null) {
                canvas.drawBitmap(frameBitmap, matrix, null);
            }
            matrix.postTranslate(thumbWidth, 0);
        }

        return thumbnail;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    private Bitmap frameBitmap;

    /**
     * Rewinds the previous source's grabber to frame 0, then sizes frameBitmap to the new video,
     * or 100x100 when a size is not positive. It allocates pixelBuffer at two bytes per pixel, so
     * 1280x720 gives 1,843,200 bytes.
     */
    private void switchSource(PlayerCore source) {
        if(currentSource != null) {
            if(this.currentSource.getGrabber()!=null) {
                this.currentSource.getGrabber().setFrameNumber(0);
            }
        }
        this.currentSource = source;

        int videoWidth = currentSource.getVideoWidth();
        int videoHeight = currentSource.getVideoHeight();

        // The old frame bitmap is recycled first, so only one full-size frame is held at a time.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        if(videoWidth>0 && videoHeight>0) {
            frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
        }else {
            frameBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        }
        this.pixelBuffer = new byte[frameBitmap.getWidth() * frameBitmap.getHeight() * 2];

    }

    /**
     * Call once when the strip is discarded; afterwards binds queue nothing, and renderFrame
     * returns null.
     */
    public void release() {
        this.released = true;
        // Clears the images of every thumb holder created, not only the visible ones.
        for (ThumbHolder holder : holderList) {
            if (holder.itemView instanceof ImageView) {
                ImageView imageView = (ImageView) holder.itemView;
                BitmapUtil.recycleImageView(imageView);
            }
        }
        holderList.clear();

        // Waits for a frame being drawn, which holds this lock.
        synchronized (this) {
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }

        if(decodeExecutor!=null) {
            // shutdown still lets queued tasks run, but each one sees released at its first check
            // and returns null.
            decodeExecutor.shutdown();
            decodeExecutor = null;
        }
    }
}
