/*
 * Kinds of background that BgImageManager tags its resources with.
 */
package mobi.alriro.mymovietext.resources;

public enum BgResType {
    IMAGE,
    TILE,
    COLOR,
    BLUR;
}
