/*
 * Two sticker categories, DIY and HISTORY, each holding an empty label with no accessor.
 */
package mobi.alriro.mymovietext.type;

import java.io.Serializable;

public enum StickerTypeEnum implements Serializable {

        DIY(""),
        HISTORY("");

        private String label;

        private StickerTypeEnum(String label) {
            this.label = label;
        }
}
