/*
 * Lists the mp4 videos and the audio files that MediaStore has indexed directly inside the app's
 * folder on external storage, and deletes such files. queryLocalMedia runs one query on the video
 * table and one on the audio table with the same path filter. It turns each row into a MediaItem
 * through addMp4Entry or addAudioEntry, then sorts the combined list newest first with
 * ModifiedTimeComparator. Each item stores its modified time as a string of milliseconds, which
 * the comparator parses back to a long. deleteMediaFile removes a file and asks the media scanner
 * to rescan its path.
 */
package mobi.alriro.mymovietext.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MediaItem;
import mobi.alriro.ffplayerlib.player.PlayerConfig;

/**
 * 提供工作室信息。
 */
public class StudioInfoProvider {

    /**
     * Used for content resolver queries and broadcasts; when it is null, queryLocalMedia skips
     * both queries and returns an empty list.
     */
    private Context context;


    public StudioInfoProvider(Context context) {
        this.context = context;
    }


    /**
     * 查询工作室目录下的本地媒体数据。
     * 媒体数据按照修改日期从新到旧排序。
     *
     * @return 工作室目录下的本地媒体数据。
     */
    public List<MediaItem> queryLocalMedia() {
        // Never returns null. An exception inside the query block is printed, and any rows already
        // collected are kept and still sorted.
        Cursor cursor = null;
        List<MediaItem> ret = null;

        try {
            if (null != context) {
                File recordFile = Environment.getExternalStorageDirectory();
                if ( recordFile != null) {
                    String studioPath = recordFile.getAbsolutePath() + "/" + PlayerConfig.appName;
                    String[] columns = null;
                    // The LIKE accepts paths that start with the folder path, and the NOT LIKE
                    // drops anything two levels deeper. So "<root>/<appName>/a.mp4" matches while
                    // "<root>/<appName>/sub/a.mp4" does not. The null projection returns every
                    // column, which the add methods read by name.
                    String selection = MediaStore.MediaColumns.DATA + " LIKE '" + studioPath
                        + "%' AND " + MediaStore.MediaColumns.DATA  + " NOT LIKE '" + studioPath + "/%/%'";

                    // 查询本地视频
                    cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                        selection, null, null);
                    if (cursor != null) {
                        // The list is created as soon as the video query yields a cursor, even one
                        // with no rows, so an empty folder gives an empty list.
                        ret = new ArrayList<MediaItem>();
                        // On an empty cursor moveToFirst returns false, so the count check has to
                        // come before the do-while; reading columns at an invalid position would
                        // throw.
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        if (count == 0) {
                            cursor.close();
                        } else {
                            do {
                                addMp4Entry(cursor, ret);
                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                    }

                    // 查询本地音频
                    cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                        selection, null, null);
                    if (cursor != null) {
                        // Audio rows join the list made for videos; it is created here only when
                        // the video query returned no cursor.
                        if(ret == null) {
                          ret = new ArrayList<MediaItem>();
                        }
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        if (count == 0) {
                            cursor.close();
                        } else {
                            do {
                                addAudioEntry(cursor, ret);
                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                    }

                }

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached with a null list when context or the storage directory was null, or when an
        // exception came before any cursor was read.
        if (ret == null) {
            ret = new ArrayList<MediaItem>();
        }

        // 排序
        if (ret.size() > 1) {
            Comparator comparator = new ModifiedTimeComparator();
            try {
                Collections.sort(ret, comparator);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return ret;
    }

    /**
     * 从设备中删除媒体文件。
     *
     * @param media 要删除的媒体数据。
     */
    public void deleteMediaFile(MediaItem media) {
        // The scan broadcast is sent even when the file did not exist or the delete failed, so the
        // media index is refreshed for that path every time.
        File file = new File(media.getPath());
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * Reads one video row. Only rows whose MIME type is exactly "video/mp4" are added; other video
     * types are read and dropped.
     */
    private void addMp4Entry(Cursor cursor, List<MediaItem> ret) {
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int id = cursor.getInt(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
        String title = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);
        String album = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
        String artist = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        String name = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        String mimeType = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        String path = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        long modifyTime = cursor.getLong(column_index);
        // DATE_MODIFIED is in seconds, and multiplying gives milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        modifyTime = modifyTime*1000;

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        // Read as an int and widened to long.
        long duration = cursor.getInt(column_index);


        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        long size = cursor.getLong(column_index);

        MediaItem entry = new MediaItem(id, title, album, artist,
                name, mimeType, path, size, duration);


        // Keeps the text after the last '/', so "/x/y/clip.mp4" gives "clip.mp4". A path with no
        // '/' is kept whole, since lastIndexOf returns -1 and the substring starts at 0.
        entry.setFileName(path.substring( path.lastIndexOf("/")+1 , path.length() ));
        entry.setModifiedTime(String.valueOf(modifyTime));
        entry.setVideo(true);
        if ("video/mp4".equals(mimeType)) {
            ret.add(entry);
        }
    }

    /**
     * Reads the audio table the same way as addMp4Entry, marks the item as not video, and adds
     * every row with no MIME check.
     */
    private void addAudioEntry(Cursor cursor, List<MediaItem> ret) {
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int id = cursor.getInt(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
        String title = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);
        String album = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
        String artist = cursor.getString(column_index);
        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        String name = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        String mimeType = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        String path = cursor.getString(column_index);

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        long modifyTime = cursor.getLong(column_index);


        modifyTime = modifyTime*1000;

        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        long duration = cursor.getInt(column_index);


        column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        long size = cursor.getLong(column_index);

        MediaItem entry = new MediaItem(id, title, album, artist,
                name, mimeType, path, size, duration);


        entry.setFileName(path.substring( path.lastIndexOf("/")+1 , path.length() ));

        entry.setModifiedTime(String.valueOf(modifyTime));
        entry.setVideo(false);

        ret.add(entry);

    }

    /**
     * Orders MediaItems by their stored modified time, newest first.
     */
    private class ModifiedTimeComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            MediaItem media1 = (MediaItem) object1;
            MediaItem media2 = (MediaItem) object2;
            return compareModified(media1, media2);
        }


        public int compareModified(MediaItem o1,MediaItem o2) {
            String t1 = o1.getModifiedTime();
            String t2 = o2.getModifiedTime();

            long modifyTime1=0;
            long modifyTime2=0;

            // If either time is null, both stay 0 and the pair compares as equal.
            if (null != t1 && null != t2 )
            {
                modifyTime1 = Long.valueOf(t1);
                modifyTime2 = Long.valueOf(t2);
            }




            // The reversed result gives a descending sort: 2000 against 1000 returns -1, which
            // puts the 2000 item first.
            if (modifyTime1 > modifyTime2) {
                return -1;
            } else if (modifyTime1 < modifyTime2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

}
