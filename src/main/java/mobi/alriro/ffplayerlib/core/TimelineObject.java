package mobi.alriro.ffplayerlib.core;

/**
 * Something shown over a span of the project's time, in ms; an end of Long.MAX_VALUE is still
 * open.
 */
public interface TimelineObject {
    long getStartTime();

    long getEndTime();

    boolean isActiveAt(long t);
}
