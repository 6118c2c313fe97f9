/*
 * Draws a ring-shaped progress arc that can spin while a save runs. setProgress stores a value
 * from 0 to 1000, and onDraw turns it into the arc's sweep. start2 starts a background thread that
 * posts a 2-degree rotation step to the main thread every 20 ms. stop clears the shared volatile
 * flag that ends that loop.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import mobi.alriro.lib.sysutillib.ScreenUtil;

public class SaveProgressWidget extends View{

	private Paint paint;

	private int progress;

	private float rotation;

	private volatile boolean running;

	private Handler handler = new Handler();

	private int strokeWidth;

	public SaveProgressWidget(Context context) {
		super(context);
		initPaint();
	}

	public SaveProgressWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	/**
	 * 初始化画笔
	 */
	private void initPaint() {
		paint = new Paint();
		// The 3 dp stroke width also insets the arc's bounds in onDraw, so the stroke isn't
		// clipped at the view edge.
		strokeWidth = ScreenUtil.dip2px(getContext(), 3.0F);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.parseColor("#ffcd00"));
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
		// e.g. progress 250 gives 360 * 0.25 = 90 degrees; the float cast keeps the division from
		// truncating to 0.
		int sweepAngle = Math.round(360 * ((float)progress/1000));
		RectF rectF = new RectF(strokeWidth, strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth);

		canvas.drawArc(rectF, 0f, sweepAngle, false, paint);
	}

	public void start2(){
		running = true;
		new Thread(){
			public void run() {
				while (running) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						ThrowableExtension.printStackTrace(e);
					}
					// Posting to the handler, which was created on the constructing thread, makes
					// the rotation change and invalidate() run on the UI thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							rotation += 2;
							// 2 degrees every 20 ms is about 100 degrees per second.
							if (rotation > 360) {
								rotation = 0;
							}
							invalidate();
						}
					});
				}
			}
		}.start();
	}

	public void stop(){
		// The loop sees this only after its current sleep, so one more rotation step can still be
		// posted.
		running = false;
	}

	/**  (0~1000)
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

}
