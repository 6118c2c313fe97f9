/*
 * Animated sticker that decodes frames through FrameSequenceHolder into one reused ARGB_8888
 * bitmap and draws the frame that matches the elapsed timeline time. The constructor loads the
 * frames and derives the total duration from the per-frame wait. draw and drawFitWidth compute the
 * frame index from time minus startTime and decode a new frame only when the index changes.
 * release frees the holder and sets it to null, and the next draw call loads it again.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.rastermill.FrameSequenceHolder;

public class GifSticker extends PointTrackSticker {
	private FrameSequenceHolder frames;
	private String path;
	private int frameCount;
	private int currentFrame = 0;
	private long totalDuration;
	private double frameDuration;
	private double speed;

	public GifSticker(Context context, String path) {
		super(context);
		this.path = path;
		loadFrames();
		frameCount = frames.getFrameCount();
		// Example: 40 frames at 100 ms per frame give a totalDuration of 4000 ms.
		totalDuration = Math.round(frameDuration * frameCount);
	}

	private void loadFrames() {
		frames = new FrameSequenceHolder(context, path);
		frames.createFrameSequence();
		frameDuration = frames.getWaitGifFrameTime();
		// A non-positive frame time is replaced by 100, so the frame index math that follows has a
		// usable step.
		if (frameDuration <= 0) {
			frameDuration = 100;
		}
		width = frames.getWidth();
		height = frames.getHeight();
		// The bitmap is sized to the GIF and shared by all frames; getFrame overwrites its pixels
		// in place.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frames.getFrame(bitmap, currentFrame);
	}

	@Override
	public void draw(Canvas canvas, long time) {
		if (startTime > time || time > endTime) {
			return;
		}
		if (frames == null) {
			loadFrames();
		}

		if (fadeEnabled) {
			updateAlpha(time);
		} else {
			alpha = 255;
		}
		paint.setAlpha(alpha);

		final Matrix matrix;
		if (keyframeMatrix) {
			StickerShowState state = keyframeAt(time);
			if (state == null) {
				matrix = null;
			} else {
				matrix = state.matrix;
			}
		} else {
			matrix = matrixAt(time);
		}

		// 计算某个帧下标
		long pasttime = time - startTime;
		long rate = Math.round(frameDuration);
		if (rate == 0) {// 当读取不到时间时,采用默认
			rate = 100;
		}
		// Example: 250 ms past start at 100 ms per frame is step 2, and with 3 frames 2 % 3 gives
		// frame 2; at 350 ms step 3 wraps back to frame 0.
		long localTime = pasttime / rate;
		int frame = (int) localTime % frameCount;
		if (frames == null) {
			return;
		}
		if (bitmap != null) {
			// Holding the bitmap's lock means decoding a frame and drawing it cannot interleave
			// with other code that synchronizes on the same bitmap.
			synchronized (bitmap) {
				if (bitmap != null && !bitmap.isRecycled() && matrix != null) {
					if (frame != currentFrame) {
						currentFrame = frame;
						frames.getFrame(bitmap, currentFrame);
					}
					canvas.drawBitmap(bitmap, matrix, paint);
					if (super.showBorder) {
						super.drawControls(canvas, matrix, bitmap.getWidth(), bitmap.getHeight());
					}
				}
			}
		}

	}

	@Override
	public void drawFitWidth(Canvas canvas, long time) {
		if (startTime > time || time > endTime) {
			return;
		}
		if (frames == null) {
			loadFrames();
		}

		updateAlpha(time);
		paint.setAlpha(alpha);

		final Matrix matrix;
		matrix = matrixAt(time);

		// 计算某个帧下标
		long pasttime = time - startTime;
		long localTime = pasttime / Math.round(frameDuration);
		int frame = (int) localTime % frameCount;
		if (frames == null) {
			return;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			if (frame != currentFrame) {
				currentFrame = frame;
				frames.getFrame(bitmap, currentFrame);
			}

			Matrix m = new Matrix(matrix);
			float designScalex = (float) canvas.getWidth() / (float) designWidth;
			m.postScale(designScalex, designScalex);
			canvas.drawBitmap(bitmap, m, paint);
		}
	}

	@Override
	public void release() {
		super.release();
		if (frames != null) {
			frames.release();
		}
		frames = null;
	}

	/**
	 * 非默认速度
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * @return 返回Gif动画时长
	 */
	public long getTotalDuration() {
		return totalDuration;
	}

	public FrameSequenceHolder getFrames() {
		return frames;
	}

}
