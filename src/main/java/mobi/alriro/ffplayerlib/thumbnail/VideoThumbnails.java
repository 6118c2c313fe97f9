/*
 * Turns a media file into a bitmap of exactly the requested size, decoding it as an image or
 * taking a video frame according to the file name's type.
 */
package mobi.alriro.ffplayerlib.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.net.URLConnection;

public class VideoThumbnails {

	public static Bitmap createThumbnail(String videoPath, int destWidth, int destHeight) {
		// A photo has no video frame: it is its own picture.
		String type = URLConnection.guessContentTypeFromName(videoPath);
		Bitmap videoThumbnail = type != null && type.startsWith("image/") ? BitmapFactory.decodeFile(videoPath)
				: ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if(videoThumbnail == null || videoThumbnail.isRecycled()) {
			return null;
		}
		// extractThumbnail crops the centre to the target size, and OPTIONS_RECYCLE_INPUT frees
		// the decoded source.
		return ThumbnailUtils.extractThumbnail(videoThumbnail, destWidth, destHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

}
