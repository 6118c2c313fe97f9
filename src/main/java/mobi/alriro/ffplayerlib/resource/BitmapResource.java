/*
 * Extends ImageRes with a file name and a source index, and loads its bitmap locally from either
 * an app resource or an asset, chosen by the inherited icon location type.
 */
package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.ffplayerlib.resource.ImageRes;

public class BitmapResource extends ImageRes {
    private String fileName;
    private int sourceIndex;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    @Override
    public Bitmap getLocalBitmap(){
        // Returns null when the file name is null and the resource id is -1, and for any location
        // type other than RES or ASSERT.
        if(iconFileName == null && iconResId == -1){
            return null;
        }
        if(iconType == LocationType.RES){
            return BitmapUtil.decodeResourceBitmap(getContext().getResources(), iconResId);
        }else if(iconType == LocationType.ASSERT) {
            return BitmapUtil.loadAssetBitmap(getContext(), iconFileName, 2);
        }else{
            return null;
        }
    }
}
