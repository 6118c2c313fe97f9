/*
 * Holds one shared, fixed list of bundled music tracks and serves it through ResManager and
 * getMusicList. Each MusicRes stores the track's asset path in its album field and a file path
 * under HomeActivity.musicDirPath, so that directory value is read once, when the first
 * getInstance call builds the list. If the value is still null then, Java string concatenation
 * makes every file path start with the text "null". All tracks get the same author text.
 */
package mobi.alriro.mymovietext.resources;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;
import mobi.alriro.mymovietext.activity.HomeActivity;

public class MusicManager implements ResManager {
    private List<MusicRes> musicList;

    /**
     * Created lazily and never replaced, so the file paths keep the directory value seen at first
     * use.
     */
    private static MusicManager instance;

    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    private MusicManager() {
        musicList = new ArrayList<>();
        // The last argument is passed to createMusicRes as duration and ends up stored through
        // setStartTime.
        musicList.add(createMusicRes("Lucky day", "music/Lucky_Day.mp3", HomeActivity.musicDirPath + "Lucky_Day.mp3", 30000));
        musicList.add(createMusicRes("On my way home ", "music/On_My_Way_Home.mp3", HomeActivity.musicDirPath + "On_My_Way_Home.mp3", 30000));
        musicList.add(createMusicRes("Sophomore makeout", "music/Sophomore_Makeout.mp3", HomeActivity.musicDirPath + "Sophomore_Makeout.mp3", 31000));
        musicList.add(createMusicRes("The only girl", "music/The_Only_Girl.mp3", HomeActivity.musicDirPath + "The_Only_Girl.mp3", 28000));
        musicList.add(createMusicRes("Bike rides", "music/bike_rides.mp3", HomeActivity.musicDirPath + "bike_rides.mp3", 31000));
        musicList.add(createMusicRes("Floaters", "music/floaters.mp3", HomeActivity.musicDirPath + "floaters.mp3", 31000));
        musicList.add(createMusicRes("Good starts", "music/good_starts.mp3", HomeActivity.musicDirPath + "good_starts.mp3", 32000));
        musicList.add(createMusicRes("Highway wildflowers", "music/highway_wildflowers.mp3", HomeActivity.musicDirPath + "highway_wildflowers.mp3", 32000));
        musicList.add(createMusicRes("Shake", "music/shake.mp3", HomeActivity.musicDirPath + "shake.mp3", 46000));
        musicList.add(createMusicRes("Popular music", "music/popular_music.mp3", HomeActivity.musicDirPath + "popular_music.mp3", 32000));
        musicList.add(createMusicRes("Travel", "music/theme_travel_music.aac", HomeActivity.musicDirPath + "theme_travel_music.aac", 57000));
        musicList.add(createMusicRes("Youth", "music/theme_youth_music.aac", HomeActivity.musicDirPath + "theme_youth_music.aac", 43000));
        musicList.add(createMusicRes("Thuglife 1", "music/track1.mp3", HomeActivity.musicDirPath + "track1.mp3", 11000));
        musicList.add(createMusicRes("Thuglife 2", "music/track2.mp3", HomeActivity.musicDirPath + "track2.mp3", 10000));

        musicList.add(createMusicRes("All My Shuffling", "music/All_My_Shuffling.mp3", HomeActivity.musicDirPath + "All_My_Shuffling.mp3", 35000));
        musicList.add(createMusicRes("Bumper Tag", "music/Bumper_Tag.mp3", HomeActivity.musicDirPath + "Bumper_Tag.mp3", 35000));
        musicList.add(createMusicRes("Lonesome Star", "music/Lonesome_Star.mp3", HomeActivity.musicDirPath + "Lonesome_Star.mp3", 30000));
        musicList.add(createMusicRes("Rag Time Time", "music/Rag_Time_Time.mp3", HomeActivity.musicDirPath + "Rag_Time_Time.mp3", 25000));
        musicList.add(createMusicRes("Sandbox", "music/Sandbox.mp3", HomeActivity.musicDirPath + "Sandbox.mp3", 30000));
        musicList.add(createMusicRes("Sunflower", "music/Sunflower.mp3", HomeActivity.musicDirPath + "Sunflower.mp3", 35000));
        musicList.add(createMusicRes("The Creek", "music/The_Creek.mp3", HomeActivity.musicDirPath + "The_Creek.mp3", 35000));
        musicList.add(createMusicRes("Wishing Well", "music/Wishing_Well.mp3", HomeActivity.musicDirPath + "Wishing_Well.mp3", 35000));
    }

    /**
     * The asset path goes into the album field and the on-disk path into the file path. The
     * duration argument is stored as the start time, so a caller reading getStartTime gets, for
     * example, 30000 for the first track.
     */
    private MusicRes createMusicRes(String title, String asset, String filePath, int duration) {
        MusicRes music = new MusicRes();

        music.setName(title);

        music.setAlbum(asset);
        music.setFilePath(filePath);
        music.setStartTime(duration);

        music.setAuthor("From Youtube");
        return music;
    }

    /**
     * Returns the stored list itself, so any change a caller makes also shows through getCount and
     * getRes.
     */
    public List<MusicRes> getMusicList() {
        return musicList;
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public BaseRes getRes(int i) {
        // The index must be between 0 and getCount() - 1, or the list throws.
        return musicList.get(i);
    }
}
