package mobi.alriro.ffplayerlib.resource;

/**
 * The background that is none: the video alone, over a plain area.
 */
public class IndexedRes extends FfResource {
}
