package mobi.alriro.ffplayerlib.core;

/**
 * The sizes a movie is saved at: the shorter side in px, and the most bit rate it takes.
 */
public enum VideoDpi {
    DPI_320(320, 800000),
    DPI_480(480, 1200000),
    DPI_640(640, 1600000),
    DPI_720(720, 2000000),
    DPI_1080(1080, 4000000);

    public final int resolution;
    public final int bitRate;

    VideoDpi(int resolution, int bitRate) {
        this.resolution = resolution;
        this.bitRate = bitRate;
    }
}
