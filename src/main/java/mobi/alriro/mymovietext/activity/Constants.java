/*
 * Declares an empty class with no members.
 */
package mobi.alriro.mymovietext.activity;

public class Constants {
}
