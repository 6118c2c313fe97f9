/*
 * Shows count thumbnails of a video clip, 8 by default, between two half-screen fillers. Binding a
 * thumbnail queues a job on a single background thread. There, renderThumbnail seeks the shared
 * grabber to an evenly spaced frame, reads its pixels into a shared buffer, copies them into
 * frameBitmap and draws that scaled, rotated and centered into a new bitmap. The result is halved
 * and set on the view through the main-thread handler. release sets released, which
 * renderThumbnail checks between its slow steps, then takes the adapter lock before recycling
 * frameBitmap and shutting the executor down.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.image.IgnoreRecycleImageView;
import mobi.alriro.mymovietext.R;

public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Number of thumbnails; the item count is this plus the two fillers.
     */
    private int count = 8;
    private VideoClip clip;
    /**
     * Given in dp here and converted to pixels in the constructor.
     */
    private int thumbWidth = 40;
    private int thumbHeight = 50;
    private Handler handler = new Handler();
    private Bitmap frameBitmap;
    /**
     * Two bytes per pixel to match the RGB_565 frameBitmap, e.g. 1280×720 gives 1,843,200 bytes;
     * shared by every render, which the lock on renderThumbnail serializes.
     */
    private byte[] pixelBuffer;
    private VideoGrabber grabber;
    private ExecutorService executor;
    private boolean released;

    public PreviewAdapter(Context context, VideoClip clip, VideoGrabber grabber) {
        this.context = context;
        this.clip = clip;
        this.grabber = grabber;
        int width = this.grabber.getImageWidth();
        int height = this.grabber.getImageHeight();
        // With a zero width or height, frameBitmap stays null and each thumbnail comes back blank.
        pixelBuffer = new byte[width * height * 2];
        if (width > 0 && height > 0) {
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        thumbWidth = ScreenUtil.dip2px(context, thumbWidth);
        thumbHeight = ScreenUtil.dip2px(context, thumbHeight);
        thumbHolders = new ArrayList<>();
        // One thread, so thumbnails render one at a time in the order their rows were bound.
        executor = Executors.newSingleThreadExecutor();
    }

    private List<ThumbHolder> thumbHolders;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an end filler and type 2 a thumbnail.
        if (viewType == 1) {
            View view = new View(context);
            return new FillHolder(view);
        } else if (viewType == 2) {
            ImageView imageView = new IgnoreRecycleImageView(context);
            imageView.setBackgroundResource(R.mipmap.img_placeholder);
            ThumbHolder holder = new ThumbHolder(imageView);
            thumbHolders.add(holder);
            return holder;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FillHolder) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ScreenUtil.getScreenWidth(context) / 2, thumbHeight);
            holder.itemView.setLayoutParams(layoutParams);
        } else if (holder instanceof ThumbHolder) {
            final ImageView thumbView = (ImageView) holder.itemView;
            BitmapUtil.recycleImageView(thumbView);
            // After release the executor is null, so a late bind only sizes the view.
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Position 1 renders thumbnail 0, because the leading filler takes
                        // position 0.
                        final Bitmap bitmap = renderThumbnail(position - 1);
                        if (bitmap == null) {
                            return;
                        }
                        // The full-size render is halved for display and then recycled on the main
                        // thread, once the scaled copy is on the view.
                        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                thumbView.setImageBitmap(scaled);
                                bitmap.recycle();
                            }
                        });
                    }
                });
            }
            // Sized immediately, so the strip's layout does not wait for the render.
            thumbView.setLayoutParams(new RecyclerView.LayoutParams(thumbWidth, thumbHeight));
        }
    }

    /**
     * Width of the thumbnails alone, without the two fillers.
     */
    public int getTotalWidth() {
        return thumbWidth * count;
    }

    /**
     * Synchronized so that release can wait for a render in progress before it recycles
     * frameBitmap.
     */
    private synchronized Bitmap renderThumbnail(int index) {
        if (released) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        if (released) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        }
        // Integer division spreads the samples. For example, 100 frames and 8 thumbnails give a
        // step of 12, so frames start+0, 12, … 84 are used. With fewer frames than thumbnails, the
        // step is 0 and every thumbnail shows the start frame.
        int step = clip.getFrameCount() / count;
        Canvas canvas = new Canvas(bitmap);
        final Matrix matrix = new Matrix();
        float dispRatio = (float) thumbWidth / thumbHeight;
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            int width, height;
            width = frameBitmap.getWidth();
            height = frameBitmap.getHeight();
            int rotate = grabber.getVideoRotate();
            // For a 90° or 270° rotation, the sides are swapped so the ratio describes the frame
            // as displayed.
            if (rotate == 90 || rotate == 270) {
                width = frameBitmap.getHeight();
                height = frameBitmap.getWidth();
            }

            // Scale, rotate and center the decoded frame inside the thumbnail
            float frameRatio = (float) width / height;
            float factor;
            // Picks the scale from the aspect ratios. For example, a 120×150px thumbnail (ratio
            // 0.8) and an unrotated 1280×720 frame (1.78) take the else branch: factor = 150/720 ≈
            // 0.208. That scales the frame to about 267×150, and the translate of about −73px
            // centers it, cropping the sides.
            if (dispRatio > frameRatio) {
                if (rotate == 90 || rotate == 270) {
                    factor = (float) thumbHeight / width;
                } else {
                    factor = (float) thumbWidth / width;
                }
            } else {
                factor = (float) thumbHeight / height;
            }
            matrix.setScale(factor, factor);
            // Scale, then rotate about the thumbnail center, then shift to center; the matrix
            // applies them in that order.
            matrix.postRotate(rotate, thumbWidth / 2, thumbHeight / 2);
            matrix.postTranslate((thumbWidth - width * factor) / 2, (thumbHeight - height * factor) / 2);
            grabber.setFrameNumber(clip.getStartFrame() + index * step);
            // released is checked again after each slow grabber call, so a release during a render
            // stops it before frameBitmap is touched.
            if (released) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return null;
            }
            grabber.readFrameToArray(pixelBuffer);
            if (released) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return null;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(pixelBuffer);
            // Copies the raw pixels into the reusable frame bitmap before it is drawn through the
            // matrix.
            frameBitmap.copyPixelsFromBuffer(byteBuffer);
            canvas.drawBitmap(frameBitmap, matrix, null);
            matrix.postTranslate(thumbWidth, 0);
        }

        // Without a usable frameBitmap, this is the blank bitmap created above.
        return bitmap;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == getItemCount() - 1) {
            return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount() {
        return count + 2;
    }

    /**
     * Does not notify; the item count and frame step use the new value on their next call.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Setting released first makes queued and running renders return early. Recycling frameBitmap
     * inside the lock waits for a render already holding it. shutdown lets queued jobs run, but
     * they then return null. Finally, the grabber is seeked back to frame 0.
     */
    public void release() {
        released = true;
        for (ThumbHolder holder : thumbHolders) {
            if (holder.itemView instanceof ImageView) {
                BitmapUtil.recycleImageView((ImageView) holder.itemView);
            }
        }
        thumbHolders.clear();
        // Waits for a thumbnail being drawn, which holds this lock.
        synchronized (this) {
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                frameBitmap.recycle();
            }
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (grabber != null) {
            grabber.setFrameNumber(0);
        }
    }

    /**
     * The item view is the thumbnail ImageView itself.
     */
    public class ThumbHolder extends RecyclerView.ViewHolder {

        public ThumbHolder(View itemView) {
            super(itemView);
        }
    }

    public class FillHolder extends RecyclerView.ViewHolder {

        public FillHolder(View itemView) {
            super(itemView);
        }
    }
}
