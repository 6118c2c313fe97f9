package mobi.alriro.mymovietext;

public final class BuildConfig {
}
