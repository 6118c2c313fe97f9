package mobi.alriro.ffplayerlib.resource;

/**
 * A BitmapResource that also carries a text, such as the path of its GIF.
 */
public class TextRes extends BitmapResource {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
