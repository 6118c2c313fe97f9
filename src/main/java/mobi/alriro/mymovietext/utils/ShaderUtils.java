/*
 * A class with no fields or methods.
 */
package mobi.alriro.mymovietext.utils;

public class ShaderUtils {
}
