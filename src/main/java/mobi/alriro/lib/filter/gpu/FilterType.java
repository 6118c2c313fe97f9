package mobi.alriro.lib.filter.gpu;

/**
 * The looks a frame can be given.
 */
public enum FilterType {
    NOFILTER
}
