/*
 * Resource entry that stands for a sticker group by holding a VideoStickerManager, which is set
 * and read through plain accessors.
 */
package mobi.alriro.mymovietext.resources;

import mobi.alriro.lib.resource.BaseRes;

public class StickerGroupRes extends BaseRes {

	private VideoStickerManager stickerManager;

	public VideoStickerManager getStickerManager() {
		return stickerManager;
	}

	public void setStickerManager(VideoStickerManager stickerManager) {
		this.stickerManager = stickerManager;
	}
}
