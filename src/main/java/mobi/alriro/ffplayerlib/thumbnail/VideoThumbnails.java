package mobi.alriro.ffplayerlib.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoThumbnails {

	public static Bitmap createThumbnail(String videoPath, int destWidth, int destHeight) {
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		// A failed or unreadable decode gives null, never an exception.
		if(videoThumbnail == null || videoThumbnail.isRecycled()) {
			return null;
		}
		// OPTIONS_RECYCLE_INPUT frees the mini-kind frame, so the caller owns only the cropped
		// bitmap.
		return ThumbnailUtils.extractThumbnail(videoThumbnail, destWidth, destHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

}
