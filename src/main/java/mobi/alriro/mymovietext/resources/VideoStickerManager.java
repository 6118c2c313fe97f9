/*
 * Loads the stickers of one group from the app's assets and serves them by position. The
 * constructor maps a numeric type to an asset folder and one of two loaders. loadFolder turns
 * every file in a folder into a BitmapResource, while loadIconGifs pairs an icon file with an
 * animation file and makes a FileResource or a TextRes. Each sticker gets a source index derived
 * from the screen width. Loading happens once, in the constructor, so getCount and getRes only
 * read the finished list.
 */
package mobi.alriro.mymovietext.resources;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.BitmapResource;
import mobi.alriro.ffplayerlib.resource.FileResource;
import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.ffplayerlib.resource.TextRes;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;
import mobi.alriro.lib.sysutillib.ScreenUtil;

public class VideoStickerManager implements ResManager {

    /**
     * Filled only during construction; an IOException from an asset listing stops that loader and
     * keeps whatever was already added.
     */
    private List<BitmapResource> stickers;
    private Context context;


    /**
     * The type given at construction, returned by getType; it selects the folder but is not stored
     * in any sticker.
     */
    private int type;


    public VideoStickerManager(Context context,int type) {
        this.context = context;
        stickers = new ArrayList<>();
        this.type = type;

        // Types not listed here (1, 6, 12, 13, 15) load no stickers
        if(type == 2) {
            loadIconGifs("symbol","gif_symbol");
        }
        else if(type == 3) {
            loadIconGifs("font","gif_font");
        }
        else if(type == 4)
            loadFolder("emoji");
        else if(type == 7) {
            loadIconGifs("emoji_gif","gif_emoji");
        }
        else if(type == 8) {
            loadIconGifs("gmoji_gif","gif_gmoji");
        }
        else if(type == 9) {
            // A third of the screen width instead of the default sixth: on a 1080-pixel-wide
            // screen, 1080/3.0 rounds to 360.
            loadIconGifs("light_gif", "gif_light", Math.round(ScreenUtil.getScreenWidth(context)/3.0F));
        }
        else if(type == 10) {
            loadIconGifs("thug_life_gif", "gif_thug_life", Math.round(ScreenUtil.getScreenWidth(context)/3.0F));
        }
        else if(type == 11)
            loadFolder("fire", Math.round(ScreenUtil.getScreenWidth(context)/3.0F));
        else if(type == 14)
            loadFolder("christmas");
        else if(type == 16) {
            loadIconGifs("christmas_gif","gif_christmas", Math.round(ScreenUtil.getScreenWidth(context)/3.0F));
        }
        else if(type == 17)
            loadFolder("marryemoji");
        else if(type == 18) {
            loadIconGifs("cmoji_gif","gif_cmoji");
        }
        else if(type == 19){
            loadIconGifs("loveday_gif","gif_loveday");
        }
        else if(type == 20)
            loadFolder("loveday_1");
        else if(type == 21)
            loadFolder("loveday_2");
        else if(type == 22){
            loadIconGifs("easter_gif","gif_easter");
        }
        else if(type == 23)
            loadFolder("pmoji");
        else if(type == 24)
            loadFolder("easter");
        else if(type == 25) {
            loadIconGifs("qmoji_gif","gif_qmoji");
        }
        else if(type == 26)
            loadFolder("rainbow");
        else if(type == 27)
            loadFolder("unicorn");
        else if(type == 28)
            loadFolder("sunglasses");
        else if(type == 29) {
            loadIconGifs("mothersday","gif_mothersday");
        }
        else if(type == 30)
            loadFolder("mothersday_1");
        else if(type == 31)
            loadFolder("mothersday_2");

    }

    private void loadFolder(String folder) {
        // The default source index is a sixth of the screen width, rounded, so 1080 pixels gives
        // 180 and 720 gives 120.
        loadFolder(folder,Math.round(ScreenUtil.getScreenWidth(context)/6.0F));
    }

    private void loadFolder(String folder, int srcIndex){
        try {
            // Every entry listed under stickers/<folder> is added, named folder_file (e.g.
            // "rainbow_20.webp") and with its file name set to the folder.
            String[] files = context.getAssets().list("stickers/" + folder);
            for (String file: files) {
                stickers.add(createGifSticker(context,folder,folder+"_"+file, "stickers/"+folder+"/"+file, srcIndex));
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void loadIconGifs(String fileName,String folder){
        loadIconGifs(fileName, folder,Math.round(ScreenUtil.getScreenWidth(context)/6.0F));
    }

    private void loadIconGifs(String fileName,String folder,int srcIndex){
        try {
            // Icon i is paired with gif i by array position, so the icon folder must list at least
            // as many entries as the gif folder, in matching order.
            String[] icons = context.getAssets().list("stickers/"+folder+"/icon");
            String[] gifs = context.getAssets().list("stickers/"+folder+"/gif");
            int size = gifs.length;
            int index = 0;
            for (int i=0; i<size; i++){
                String icon = icons[i];
                String gif = gifs[i];

                // index follows i, giving names such as "qmoji_gif_0" and "qmoji_gif_1", while
                // every sticker of the group shares the file name "gif_" plus fileName.
                stickers.add(createSticker(context,"gif_"+fileName,fileName+"_"+(index++),"stickers/"+folder+"/icon/"+icon,"stickers/"+folder+"/gif/"+gif, srcIndex));
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }

    }


    private BitmapResource createSticker(Context context, String fileName,String name, String iconPath,String text, int srcIndex){
        // The choice is a substring test on the whole animation path.
        // "stickers/gif_qmoji/gif/01.webp" gives a FileResource labelled with that path, and a
        // path without "webp" gives a TextRes whose text is the path.
        if(text.contains("webp")){
            FileResource res = new FileResource();
            res.setContext(context);
            res.setName(name);
            res.setFileName(fileName);
            res.setLabel(text);
            res.setIconType(BaseRes.LocationType.ASSERT);
            res.setIconFileName(iconPath);
            res.setSourceIndex(srcIndex);
            return res;
        }
        TextRes res = new TextRes();
        res.setContext(context);
        res.setName(name);
        res.setFileName(fileName);
        res.setText(text);
        res.setIconType(BaseRes.LocationType.ASSERT);
        res.setIconFileName(iconPath);
        res.setSourceIndex(srcIndex);
        return res;
    }

    private BitmapResource createGifSticker(Context context,String fileName, String name, String iconPath,int srcIndex){
        BitmapResource res = new BitmapResource();
        res.setContext(context);
        res.setName(name);
        res.setImageType(BaseRes.LocationType.ASSERT);
        // The asset path is used as the image itself, and no separate icon is set.
        res.setImageFileName(iconPath);
        res.setFileName(fileName);
        res.setSourceIndex(srcIndex);
        return res;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public ImageRes getRes(int position) {
        return stickers.get(position);
    }

    public int getType(){
        return type;
    }
}
