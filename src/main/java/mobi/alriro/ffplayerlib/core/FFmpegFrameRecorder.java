/*
 * Drives a native encoder that writes video frames and audio to an output file. The object keeps
 * no fields: the constructor sends path, width and height to the native side, and each setter
 * passes its setting straight through. Audio comes from an AudioGrabber, identified by its handle,
 * while images are pushed one at a time with a timestamp through recordImage.
 */
package mobi.alriro.ffplayerlib.core;

public class FFmpegFrameRecorder {

	static {
		// Same library sequence as the other native wrappers; whichever class initialises first
		// loads them, and System.loadLibrary ignores repeat loads of a library already loaded.
		System.loadLibrary("avutil");
		System.loadLibrary("swscale");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("avfilter");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ffplayer");
	}

	/**
	 * 生成录制器
	 * @param videoPath 输出路径
	 * @param imageWidth 宽度
	 * @param imageHeight 高度
	 */
	public FFmpegFrameRecorder(String videoPath, int imageWidth, int imageHeight) {
		
		jniSetVideoPath(videoPath);
		jniSetImageWidth(imageWidth);
		jniSetImageHeight(imageHeight);
	}
	
	/**
	 * 设置采样率
	 * @param sampleRate
	 */
	public void setSampleRate(int sampleRate){
		jniSetSampleRate(sampleRate);
	}
	
	/**
	 * 设置音频质量
	 * @param audioQuality
	 */
	public void setAudioQuality(double audioQuality){
		jniSetAudioQuality(audioQuality);
	}
	
	/**
	 * 设置视频质量
	 * @param videoQuality
	 */
	public void setVideoQuality(double videoQuality){
		jniSetVideoQuality(videoQuality);
	}
	
	/**
	 * 设置帧率
	 * @param frameRate
	 */
	public void setFrameRate(double frameRate){
		jniSetFrameRate(frameRate);
	}
	
	/**
	 * 设置视频码率
	 * 
	 * @param bitrate
	 */
	public void setVideoBitrate(int bitrate){
		jniSetVideoBitrate(bitrate);;
	}
	
	
	/**
	 * 设置音频来源
	 * @param audioGrabber
	 */
	public void setAudioGrabber(AudioGrabber audioGrabber){
		
		// A null grabber throws NullPointerException here; a released one yields handle 0, which
		// is passed on unchanged.
		int handle = audioGrabber.getHandle();
		
		jniSetAudioGrabber(handle);
		
	}
	
	/**
	 * 开始录制
	 */
	public void start(){
		jniStartUnsafe();
	}
	
	/**
	 * 结束录制
	 */
	public void stop(){
		jniStop();
	}
	
	
	
	//录制图片
	public void recordImage(byte[] imageData,long t){
		
		// The boolean from jniRecordImageTimestamp is dropped, so a caller cannot see whether the
		// frame was accepted.
		jniRecordImageTimestamp(imageData, t);
	}
	//录制音频
	public void recordAudio(){
		jniRecordAudioFromAudioGrabber();
	}
	
	public int recordAudioReverse(){
		// The native result is returned as is, with no check or mapping here.
		return jniRecordAudioReverseData();
	}
	
	
	
	
	private native int jniRecordAudioReverseData();
	
	private native void jniRecordAudioFromAudioGrabber();
	
	private native boolean  jniRecordImageTimestamp(byte[] imageData,long t);
	
	private native void jniSetSampleRate(int sampleRate);
	
	private native void jniSetFrameRate(double frameRate);
	
	private native void jniSetAudioGrabber(int handle);
	
	private native void jniSetVideoQuality(double videoQuality);
	
	private native void jniSetAudioQuality(double audioQuality);
	
	private native void jniSetVideoBitrate(int bitrate);
	
	private native void jniSetImageHeight(int height);

	private native void jniStartUnsafe();

	private native void jniStop();

	private native void jniSetVideoPath(String videoPath);

	private native void jniSetImageWidth(int imageWidth);


}
