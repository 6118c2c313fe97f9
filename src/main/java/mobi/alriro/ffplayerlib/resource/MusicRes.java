/*
 * Describes a chosen music track: its artist, album and file, a length in ms, the trimmed span,
 * and how much of the timeline's width it takes. It travels between components as a Parcelable,
 * where writeToParcel and CREATOR must write and read the same seven values in the same order.
 * copy duplicates it through clone.
 */
package mobi.alriro.ffplayerlib.resource;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.alriro.lib.resource.BaseRes;

/**
 * A music track, with the part of it that was taken. Times are in ms.
 */
public class MusicRes extends BaseRes implements Parcelable, Cloneable {
    private String author, album, filePath;
    /**
     * The track's length.
     */
    private long startTime;
    /**
     * The trimmed span of the track, in ms.
     */
    private long trimStart, trimEnd;
    /**
     * Both ratios run from 0 to 1, as the getters describe.
     */
    private float maxWidthRatio, widthRatio;

    public MusicRes() {
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The track's length.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTrimStart() {
        return trimStart;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public long getTrimEnd() {
        return trimEnd;
    }

    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

    /**
     * The most of the timeline's width that the music may take, 0 to 1.
     */
    public float getMaxWidthRatio() {
        return maxWidthRatio;
    }

    public void setMaxWidthRatio(float maxWidthRatio) {
        this.maxWidthRatio = maxWidthRatio;
    }

    /**
     * The part of the timeline's width that the music takes, 0 to 1.
     */
    public float getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    public MusicRes copy() throws CloneNotSupportedException {
        return (MusicRes) clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, name first and trimEnd last, is the order createFromParcel reads back,
        // so changing one without the other shifts every later value. The two width ratios are not
        // written, so a parcelled copy comes back with both at 0.
        dest.writeString(getName());
        dest.writeString(author);
        dest.writeString(album);
        dest.writeString(filePath);
        dest.writeLong(startTime);
        dest.writeLong(trimStart);
        dest.writeLong(trimEnd);
    }

    public static final Creator<MusicRes> CREATOR = new Creator<MusicRes>() {
        @Override
        public MusicRes createFromParcel(Parcel in) {
            MusicRes music = new MusicRes();
            // The name belongs to BaseRes and goes through its setter; the other fields are set
            // directly.
            music.setName(in.readString());
            music.author = in.readString();
            music.album = in.readString();
            music.filePath = in.readString();
            music.startTime = in.readLong();
            music.trimStart = in.readLong();
            music.trimEnd = in.readLong();
            return music;
        }

        @Override
        public MusicRes[] newArray(int size) {
            return new MusicRes[size];
        }
    };
}
