/*
 * Builds the fixed list of sticker groups for a sticker menu and serves them by position through
 * the ResManager interface. The first getInstance call creates the single shared instance. Its
 * constructor makes each group with an icon from the assets and a VideoStickerManager that loads
 * that group's stickers, so all sticker assets are listed when the instance is first built. Every
 * group and manager keeps the Context passed on that first call, and later calls ignore their
 * argument.
 */
package mobi.alriro.mymovietext.resources;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;

public class StickerMenuManager implements ResManager {

    /**
     * Insertion order is the menu order: position 0 is group1 and position 20 is group21.
     */
    private List<StickerGroupRes> groups = new ArrayList<>();
    private static StickerMenuManager instance;

    /**
     * Creation is lazy and unsynchronized, and the first caller's Context is kept for the life of
     * the process.
     */
    public static StickerMenuManager getInstance(Context context){
        if(instance == null){
            instance = new StickerMenuManager(context);
        }
        return instance;
    }

    private StickerMenuManager(Context context){

        // The last argument is the sticker type that VideoStickerManager loads for the group
        groups.add(createGroup(context,"group1", "stickers/img_diysticker_icon.png",1));
        groups.add(createGroup(context, "group2", "stickers/icon_group/img_qmoji_icon.webp",25));
        groups.add(createGroup(context, "group3", "stickers/icon_group/img_mothersday_icon.webp",29));
        groups.add(createGroup(context, "group4", "stickers/icon_group/img_mothersday_1.webp",30));
        groups.add(createGroup(context, "group5", "stickers/mothersday_1/04.webp",31));
        groups.add(createGroup(context, "group6", "stickers/gif_emoji/icon/img_01.png",7));
        groups.add(createGroup(context, "group7", "stickers/rainbow/20.webp", 26));
        groups.add(createGroup(context, "group8", "stickers/icon_group/glass_icon.webp", 28));
        groups.add(createGroup(context, "group9", "stickers/unicorn/16.webp", 27));
        groups.add(createGroup(context, "group10", "stickers/gif_cmoji/icon/09.webp",18));
        groups.add(createGroup(context, "group11", "stickers/icon_group/img_loveday_icon.webp",19));
        groups.add(createGroup(context, "group12", "stickers/pmoji/01.png",23));
        groups.add(createGroup(context, "group13", "stickers/icon_group/img_light_icon.webp",9));
        groups.add(createGroup(context, "group14", "stickers/icon_group/img_thuglife_icon.webp",10));
        groups.add(createGroup(context, "group15", "stickers/icon_group/img_fire2_01.webp",11));
        groups.add(createGroup(context, "group16", "stickers/loveday_1/01.webp",20));
        groups.add(createGroup(context, "group17", "stickers/loveday_2/01.webp",21));
        groups.add(createGroup(context, "group18", "stickers/icon_group/img_icon_gmoji.png",8));
        groups.add(createGroup(context, "group19", "stickers/icon_group/img_icon_sticker01.webp", 4));
        groups.add(createGroup(context, "group20", "stickers/icon_group/img_icon_gif02.webp", 2));
        groups.add(createGroup(context, "group21", "stickers/icon_group/img_icon_gif03.webp", 3));
    }

    /**
     * The group icon is read from the assets (the ASSERT location), and the group's sticker list
     * is loaded here, inside the VideoStickerManager constructor.
     */
    private StickerGroupRes createGroup(Context context,String folder, String iconPath,int type) {
        StickerGroupRes res = new StickerGroupRes();
        res.setContext(context);
        res.setName(folder);
        res.setIconType(BaseRes.LocationType.ASSERT);
        res.setIconFileName(iconPath);
        res.setStickerManager(new VideoStickerManager(context,type));

        return res;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public BaseRes getRes(int position) {
        // A position outside 0 to getCount()-1 throws IndexOutOfBoundsException from the list.
        return groups.get(position);
    }
}
