/*
 * Callbacks for an ad being clicked and for it being closed.
 */
package mobi.alriro.mymovietext.widgets;

public interface OnAdListener {
    void onAdClicked();
    void onAdClosed();
}
