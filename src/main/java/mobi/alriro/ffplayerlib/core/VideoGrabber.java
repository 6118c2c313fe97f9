/*
 * Wraps one native video decoder, opened from a path, behind an int handle. Most calls are
 * synchronized and skip native code once release() has run, then return 0 or do nothing; getHandle
 * and stop are the exceptions. Frames are read either into one byte array or into a byte[][]
 * through readFrameYUV, after seeking with setFrameNumber or skipFrame as needed.
 */
package mobi.alriro.ffplayerlib.core;

public class VideoGrabber {

	static {
		// Same load sequence as the other native wrappers; only the first class initialised
		// actually loads them.
		System.loadLibrary("avutil");
		System.loadLibrary("swscale");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("avfilter");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ffplayer");
	}

	private int handle;
	private boolean released = false;

	public VideoGrabber(String videoPath) {
		handle = jniCreateDefault(videoPath);
	}

	/**
	 * Unlike AudioGrabber.getHandle, this is not synchronized and is not reset by release, so a
	 * released grabber still reports its old handle.
	 */
	public int getHandle() {
		return handle;
	}

	/**
	 * 开始读取到当前帧
	 */
	public synchronized void start() {
		if (released) {
			return;
		}

		jniStartUnsafe(handle);
	}

	public synchronized int getLengthInFrames() {

		if (released) {
			return 0;
		}

		return jniGetLengthInFrames(handle);
	}

	public synchronized int getImageWidth() {
		if (released) {
			return 0;
		}

		return jniGetImageWidth(handle);
	}

	public synchronized int getImageHeight() {

		if (released) {
			return 0;
		}

		return jniGetImageHeight(handle);
	}

	public synchronized void setFrameNumber(int frameNumber) {

		if (released) {
			return;
		}

		jniSetFrameNumber(handle, frameNumber);
	}

	public synchronized long getLengthInTime() {

		if (released) {
			return 0;
		}

		return jniGetLengthInTime(handle);
	}

	public synchronized double getFrameRate() {

		if (released) {
			return 0;
		}

		return jniGetFrameRate(handle);
	}

	public synchronized void readFrameToArray(byte[] buffer) {
		if (released) {
			return;
		}

		jniReadFrameToArray(handle, buffer);
	}

	public synchronized void readFrameYUV(byte[][] buffer) {

		if (released) {
			return;
		}
		// A null buffer is ignored, and any Throwable from native code, errors included, is
		// swallowed, so a failed read returns silently.
		if (buffer != null) {
			try {
				jniReadFrameYUV(handle, buffer);
			} catch (Throwable e) {
			}
		}
	}

	public synchronized int getVideoRotate() {

		if (released) {
			return 0;
		}

		return jniGetVideoRotate(handle);
	}

	public synchronized void release() {

		// Frees the native side at most once; later calls only set the flag again.
		if (!released) {
			jniRelease(handle);
		}
		released = true;
	}

	private native void jniSkipFrame(int handle);

	private native int jniCreateDefault(String videoPath);

	private native void jniStartUnsafe(int handle);

	private native int jniGetLengthInFrames(int handle);

	private native int jniGetImageWidth(int handle);

	private native int jniGetImageHeight(int handle);

	private native void jniSetFrameNumber(int handle, int frameNumber);

	private native long jniGetLengthInTime(int handle);

	private native double jniGetFrameRate(int handle);

	private native void jniReadFrameToArray(int handle, byte[] frameBufferArray);

	private native void jniReadFrameYUV(int handle, byte[][] frameBufferArray);

	private native int jniGetVideoRotate(int handle);

	private native void jniRelease(int handle);

	public synchronized void skipFrame(){
		if (released) {
			return;
		}

		jniSkipFrame(handle);
	}

	public synchronized void restart() {
		if (released) {
			return;
		}

		// Same as start(); the nested synchronized call re-enters the monitor already held.
		start();
	}

	// 空实现
	public void stop() {
	}

}
