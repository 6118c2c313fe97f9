package mobi.alriro.lib.filter.gpu;

/**
 * The looks a frame can be given.
 */
public enum FilterType {
    NOFILTER,
    TONE_YOUNG, TONE_WARM, TONE_NATURAL, TONE_ROMANCE, TONE_PURE, TONE_ONCE,
    TONE_PINK, TONE_YELLOW, TONE_HULK, TONE_BLUE, DREAM, MISS
}
