/*
 * Callbacks for an item selected at a position and for a plain click.
 */
package mobi.alriro.mymovietext.widgets;

public interface OnItemTouchListener {

    void onItemSelected(int position);

    void onItemClicked();

}
