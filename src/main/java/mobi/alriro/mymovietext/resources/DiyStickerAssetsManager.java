/*
 * Lists the user-made stickers saved as files on external storage and serves them through
 * ResManager. For the DIY type, the constructor scans the diySticker folder, turns each non-empty
 * file into an ImageRes, and sorts the list newest first by a timestamp taken from the file name.
 * prependSwapSticker can then put one extra sticker at the front, and removeSticker deletes a
 * sticker's file and list entry together.
 */
package mobi.alriro.mymovietext.resources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;
import mobi.alriro.lib.storage.FolderUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.type.StickerTypeEnum;
import mobi.alriro.mymovietext.utils.StickerSwap;

public class DiyStickerAssetsManager implements ResManager {

    private List<ImageRes> stickers;

    private Context context;

    /**
     * Only the DIY type fills the list. Other types leave it empty, and a null type returns before
     * the list is even created.
     */
    public DiyStickerAssetsManager(Context context, StickerTypeEnum stickerType) {
        this.context = context;
        if (stickerType == null)
            return;

        stickers = new ArrayList<>();
        switch (stickerType) {
            case DIY:
                loadDiyStickers();
                break;
        }
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public BaseRes getRes(int i) {
        return stickers.get(i);
    }

    private void loadDiyStickers() {
        String madeFolderName = FolderUtil.getFolderName(context.getPackageName());
        // Builds the folder path as external storage root, then the app's folder name, then
        // diySticker.
        String diyPath = Environment.getExternalStorageDirectory().getPath() + "/" + madeFolderName + "/diySticker";
        File diyStickerDir = new File(diyPath);
        if (!diyStickerDir.isDirectory()) {
            return;
        }

        File[] files = diyStickerDir.listFiles();
        if (files == null)
            return;

        // Each sticker is sized to one sixth of the screen width, rounded; a 1080-pixel-wide
        // screen gives 180.
        final float TARGET_SIZE = ScreenUtil.getScreenWidth(context) / 6.0f;
        int diyTargetSize = Math.round(TARGET_SIZE);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Files of length zero are deleted rather than listed.
            if (f != null && f.length() != 0) {
                String path = f.getAbsolutePath();
                String filename = path.substring(path.lastIndexOf("/") + 1);
                long time;
                try {
                    // The timestamp is the text between the first underscore and the first dot, so
                    // "s_1500.png" gives 1500. A name that does not parse, such as "abc.png"
                    // (which gives "abc"), falls back to the current time and so sorts as the
                    // newest.
                    String timeStamp = filename.substring(filename.indexOf("_") + 1, filename.indexOf("."));
                    time = Long.valueOf(timeStamp);
                } catch (Exception e) {
                    time = System.currentTimeMillis();
                }
                ImageRes item = new ImageRes();
                item.setContext(context);

                //id
                item.setName(filename);
                item.setImageType(BaseRes.LocationType.CACHE);
                item.setImageFileName(path);

                //path
                item.setIconFileName(path);
                // This overwrites the name set above, so the stored name is the file name with a
                // "diySticker_" prefix.
                item.setName("diySticker_" + filename);

                //size
                item.setSize(diyTargetSize);

                item.setTime(time);

                stickers.add(item);
            } else {
                f.delete();
            }

        }

        // Sorted newest first; a failed sort is only logged and leaves the file listing order.
        if (stickers.size() > 1) {
            TimestampDescComparator comparator = new TimestampDescComparator();
            try {
                Collections.sort(stickers, comparator);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Inserts the first StickerSwap item at index 0, ahead of the sorted stickers; calling it
     * twice adds the item twice.
     */
    public void prependSwapSticker() {
        if (StickerSwap.items != null && StickerSwap.items.size() > 0) {
            ImageRes item = StickerSwap.items.get(0);
            if (item != null) {
                stickers.add(0, item);
            }
        }
    }

    /**
     * An index at or past the end does nothing. Otherwise it deletes the file, broadcasts a media
     * scan for its path so the media index drops it, and then removes the entry, shifting later
     * indices down by one.
     */
    public void removeSticker(int index) {
        if (index < stickers.size()) {
            ImageRes item = stickers.get(index);
            File file = new File(item.getIconFileName());
            if (file.exists()) {
                file.delete();
            }
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);
            stickers.remove(index);
        }
    }

    /**
     * Orders stickers by time, largest first. Equal times return 0, and because Collections.sort
     * is stable, such stickers keep their listing order.
     */
    private class TimestampDescComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            ImageRes res1 = (ImageRes) obj1;
            ImageRes res2 = (ImageRes) obj2;
            return compareByTimestamp(res1, res2);
        }

        public int compareByTimestamp(ImageRes stickerItem1, ImageRes stickerItem2) {
            long a = stickerItem1.getTime();
            long b = stickerItem2.getTime();

            if (a > b) {
                return -1;
            } else if (a < b) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
