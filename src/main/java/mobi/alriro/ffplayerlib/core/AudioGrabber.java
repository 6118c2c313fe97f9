/*
 * Wraps one native audio source, opened from a media path, behind an int handle that every call
 * forwards to the native library. Each public method is synchronized on the instance and checks
 * the released flag first, so no call reaches native code after release: getters then return 0,
 * null or -1 and setters do nothing. Another grabber or FFmpegFrameRecorder takes this source by
 * its handle.
 */
package mobi.alriro.ffplayerlib.core;

public class AudioGrabber {
	static{
		// Runs once when the class is first initialised; if any library is missing,
		// System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System. loadLibrary("avutil");
		System. loadLibrary("swscale");
		System. loadLibrary("swresample");
		System. loadLibrary("avcodec");
		System. loadLibrary("avformat");
		System. loadLibrary("avfilter");
		System. loadLibrary("gnustl_shared");
		System. loadLibrary("ffplayer");
	}
	
	
	
	
	/**
	 * Set for good by release(); every method checks it so a freed handle is never passed to
	 * native code again.
	 */
	private boolean released = false;
	//native的handle
	private int handle;
	
	/**
	 * Stores whatever handle jniCreateDefault returns; no value is checked here.
	 */
	public AudioGrabber(String videoPath) {
		handle = jniCreateDefault(videoPath);
	}
	
	/**
	 * 设置需要混入的audioGrabber
	 * @param otherone
	 */
	public synchronized void setMixAudio(AudioGrabber otherone){
		
		if(released){
			return ;
		}
		
		// A null partner is sent as -1, a value distinct from the 0 that a released partner's
		// getHandle yields.
		if(otherone == null){
			jniSetMixAudio(handle, -1);
		}else{
			// getHandle gives 0 once the other grabber is released, and 0 mixes in nothing.
			jniSetMixAudio(handle, otherone.getHandle());
		}
		
	}
	
	/**
	 * 设置filter
	 */
	public synchronized void configureFilters(){
		
		if(released){
			return ;
		}
		
		jniConfigureFilters(handle);
	}
	
	public synchronized void start(){
		
		if(released){
			return ;
		}
		
		jniStartUnsafe(handle);
	}
	
	public synchronized int getLengthInSamples(){
		
		if(released){
			return 0;
		}
		
		return jniGetLengthInSamples(handle);
	}
	public synchronized int getAudioChannels(){
		
		if(released){
			return 0;
		}
		
		return jniGetAudioChannels(handle);
	}
	
	public synchronized long getLengthInTime(){
		
		if(released){
			return 0;
		}
		
		return jniGetLengthInTime(handle);
	}
	public synchronized int getSampleRate(){
		
		if(released){
			return 0;
		}
		
		return jniGetSampleRate(handle);
	}
	//返回字节数组形式的音频采样
	public synchronized byte[] readSample(){
		
		if(released){
			return null;
		}
		
		return jniReadSample(handle);
	}
	
	public synchronized byte[] readSampleFromFifo(int size){
		
		if(released){
			return null;
		}
		
		return jniReadSampleFromFifo(handle,size);
	}
	
	public synchronized int getReadSampleFifoFlag(){
		
		// After release the two FIFO queries report -1, not the 0 the other getters use.
		if(released){
			return -1;
		}
		
		return jniGetReadSampleFifoFlag(handle);
	}
	
	public synchronized int getReadFifoSampleSize(){
		
		if(released){
			return -1;
		}
		
		return jniGetReadFifoSampleSize(handle);
	}
	/**
	 * 设置当前的时间戳
	 * @param time 时间
	 */
	public synchronized void setTimestamp(long time){
		
		if(released){
			return ;
		}
		
		jniSetTimestamp(handle, time);
	}
	public synchronized void setVolume(float volume){
		
		if(released){
			return ;
		}
		
		jniSetVolume(handle, volume);
	}
	
	public synchronized float getVolume(){
		
		if(released){
			return 0;
		}
		
		return jniGetVolume(handle);
	}
	
	public synchronized void setAudioSpeed(float speed){
		
		if(released){
			return ;
		}
		
		jniSetAudioSpeed(handle,speed);
	}
	
	public synchronized float getAudioSpeed(){
		
		if(released){
			return 0;
		}
		
		return jniGetAudioSpeed(handle);
	}
	
	public synchronized void restart(){
		
		// Same as start(); the nested synchronized call re-enters the monitor this thread already
		// holds, and start() repeats the released check.
		if(released){
			return ;
		}
		
		start();
	}
	
	public synchronized int getHandle(){
		
		// Returns 0 after release, so setMixAudio or FFmpegFrameRecorder.setAudioGrabber pass 0
		// instead of a freed handle.
		if(released){
			return 0;
		}
		
		return handle;
	}
	public synchronized void release(){
		
		// Frees the native side at most once; a second call only sets the flag again.
		if(!released){
			jniRelease(handle);
		}
		released = true;
	}

	/**
	 * Every native method except jniCreateDefault takes a handle as its first argument;
	 * jniCreateDefault is the only one that produces a handle.
	 */
	private native int jniCreateDefault(String videoPath);
	private native void jniSetMixAudio(int handle,int handle_other);
	private native void jniConfigureFilters(int handle);
	private native void  jniStartUnsafe(int handle);
	private native int jniGetLengthInSamples(int handle);
	private native int jniGetAudioChannels(int handle);
	private native long jniGetLengthInTime(int handle);
	private native int jniGetSampleRate(int handle);
	private native byte[] jniReadSample(int handle);
	private native byte[] jniReadSampleFromFifo(int handle,int size);
	private native int jniGetReadSampleFifoFlag(int handle);
	private native int jniGetReadFifoSampleSize(int handle);
	private native void jniSetTimestamp(int handle,long Timestamp);
	private native void jniSetAudioSpeed(int handle,float speed);
	private native float jniGetAudioSpeed(int handle);
	private native void jniSetVolume(int handle,float value);
	private native float jniGetVolume(int handle);
	private native void jniRelease(int handle);
	
}
