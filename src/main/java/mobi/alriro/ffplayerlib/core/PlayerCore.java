package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One source video, opened when its path is set: its facts, its frames for playback, a second
 * reader for thumbnails, and its sound.
 */
public class PlayerCore {
    protected String path;
    protected int videoWidth, videoHeight, rotation, totalFrameNumber;
    protected double frameRate;
    protected boolean highResolution;
    private VideoGrabber grabber, previewGrabber;
    private AudioGrabber audioGrabber;
    private byte[] frameBuffer;

    /**
     * For screens at least 1080 px wide.
     */
    public void setHighResolution(boolean highResolution) {
        this.highResolution = highResolution;
    }

    public void setPath(String path) {
        this.path = path;
        grabber = new VideoGrabber(path);
        videoWidth = grabber.getImageWidth();
        videoHeight = grabber.getImageHeight();
        rotation = grabber.getVideoRotate();
        totalFrameNumber = grabber.getLengthInFrames();
        frameRate = grabber.getFrameRate();
    }

    public String getPath() {
        return path;
    }

    public int getTotalFrameNumber() {
        return totalFrameNumber;
    }

    public double getFrameRate() {
        return frameRate;
    }

    /**
     * As stored, before the rotation.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Degrees clockwise that the picture is turned for showing.
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Width over height as shown, with the rotation.
     */
    public float getVideoAspectRatio() {
        return rotation % 180 == 0 ? (float) videoWidth / videoHeight : (float) videoHeight / videoWidth;
    }

    /**
     * A reader of its own for thumbnails and previews, so they do not move playback.
     */
    public synchronized VideoGrabber getGrabber() {
        if (previewGrabber == null) {
            previewGrabber = new VideoGrabber(path);
        }
        return previewGrabber;
    }

    /**
     * Playback goes on from the source frame.
     */
    public void seekFrame(int frame) {
        grabber.setFrameNumber(frame);
    }

    /**
     * Decodes the next frame into an RGB_565 bitmap of the video's size.
     */
    public void readFrame(Bitmap bitmap) {
        if (frameBuffer == null) {
            frameBuffer = new byte[videoWidth * videoHeight * 2];
        }
        grabber.readFrameToArray(frameBuffer);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frameBuffer));
    }

    /**
     * The sound, or null when the source has none.
     */
    public synchronized AudioGrabber getAudioGrabber() {
        if (audioGrabber == null) {
            audioGrabber = new AudioGrabber(path);
        }
        return audioGrabber.getSampleRate() > 0 ? audioGrabber : null;
    }

    public synchronized void release() {
        if (grabber != null) {
            grabber.release();
        }
        if (previewGrabber != null) {
            previewGrabber.release();
        }
        if (audioGrabber != null) {
            audioGrabber.release();
        }
    }
}
