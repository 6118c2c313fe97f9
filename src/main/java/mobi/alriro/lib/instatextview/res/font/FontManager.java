package mobi.alriro.lib.instatextview.res.font;

/**
 * The fonts that text can be set in, in a fixed order.
 */
public class FontManager {
    private final FontRes[] fonts = {new FontRes("fonts/sans_bold.ttf"),
            new FontRes("fonts/serif.ttf"), new FontRes("fonts/mono.ttf")};

    public int getFontCount() {
        return fonts.length;
    }

    public FontRes getFont(int index) {
        return fonts[index];
    }
}
