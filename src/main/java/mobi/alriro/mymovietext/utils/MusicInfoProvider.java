/*
 * Reads the device's audio files from the MediaStore and turns each music track not already listed
 * by MusicManager into a MusicRes. queryMusic walks the cursor row by row and skips rows not
 * flagged as music or whose title matches an existing entry. It replaces a blank or "<unknown>"
 * title or artist with "unknown" and passes title, artist, file path and duration to
 * createMusicRes.
 */
package mobi.alriro.mymovietext.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.mymovietext.resources.MusicManager;

public class MusicInfoProvider {

    private Context context;
    public MusicInfoProvider(Context context) {

        this.context=context;

    }

    /**
     * Returns an empty list when the query gives no cursor or throws, null when the cursor has no
     * rows, and otherwise the rows that pass the filters, in the default sort order.
     */
    public List<MusicRes> queryMusic(){
        List<MusicRes> list=new ArrayList<MusicRes>();

        ContentResolver cr = context.getContentResolver();
        try{
            Cursor cursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
            if(null == cursor){
                return list;
            }
            if(cursor.getCount() == 0){
                cursor.close();
                return null;
            }
            if(cursor.moveToFirst()){

                do {

                    // The ID here and the size further down are read, but their values are not
                    // kept.
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                    String title = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

                    String author =  cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));


                    String data = cursor
                            .getString(cursor.
                                    getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    // 时长
                    long duration=cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                    // 文件大小
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                    // 是否为音乐
                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

                    boolean add=true;
                    // Any entry in MusicManager's list with the same name drops the row, so a
                    // track titled like an existing one is not offered.
                    for(MusicRes musicRes : MusicManager.getInstance().getMusicList()){
                        if(musicRes.getName().equals(title)){
                            add=false;
                        }
                    }

                    if(isMusic==0||!add){
                        continue;
                    }

                    if(title.equals("<unknown>")||title.equals("")){
                        title="unknown";
                    }
                    // The comparison starts from the literal, so a null artist passes through
                    // unchanged, while "<unknown>" becomes "unknown".
                    if("<unknown>".equals(author)||"".equals(author)){
                        author="unknown";
                    }

                    list.add(createMusicRes(title,author,data,duration));

                } while(cursor.moveToNext());
                cursor.close();
            }
        }catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return list;
        }

        return list;
    }

    private MusicRes createMusicRes(String musicName,String musicAuthor,String musicPath,long musicTime){
        MusicRes musicRes=new MusicRes();
        musicRes.setName(musicName);
        musicRes.setAuthor(musicAuthor);
        musicRes.setFilePath(musicPath);
        // The duration is stored through setStartTime.
        musicRes.setStartTime(musicTime);
        return musicRes;
    }
}
