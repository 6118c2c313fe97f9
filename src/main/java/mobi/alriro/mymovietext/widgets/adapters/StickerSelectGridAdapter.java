/*
 * Supplies sticker icons from one VideoStickerManager to a grid-style AdapterView, using the
 * convertView tag as the holder. New views are inflated from the icon item layout, with a
 * full-width, vertically padded icon when the manager's type is 8. Reused views first drop and
 * recycle the bitmap they held. Every call then loads the icon bitmap for its position, stores it
 * in the holder so it can be recycled on the next reuse, and shows it.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.image.BorderImageView;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.VideoStickerManager;

public class StickerSelectGridAdapter extends BaseAdapter {

    private Context context;
    private VideoStickerManager stickerManager;
    private List<SelectViewHolder> holders = new ArrayList<>();

    public StickerSelectGridAdapter(Context context, VideoStickerManager stickerManager) {
        this.context = context;
        this.stickerManager = stickerManager;
    }

    @Override
    public int getCount() {
        // A null manager yields zero items, so getView is never called and needs no null check of
        // its own.
        if (stickerManager != null) {
            return stickerManager.getCount();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (stickerManager == null) {
            return null;
        }

        return stickerManager.getRes(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SelectViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.view_template_icon_item,
                            parent, false);
            holder = new SelectViewHolder();
            holder.iconImage = (BorderImageView) convertView
                    .findViewById(R.id.img_icon);
            // For type 8, the icon fills the cell width with 11dp of top and bottom padding; the
            // cast requires the icon's parent in the inflated layout to be a FrameLayout.
            if (null != stickerManager && stickerManager.getType() == 8) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) holder.iconImage
                        .getLayoutParams();
                flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                int padding = ScreenUtil.dip2px(context, 11);
                holder.iconImage.setLayoutParams(flp);
                holder.iconImage.setPadding(0, padding, 0, padding);
            }
            holder.frameLayout = convertView
                    .findViewById(R.id.FrameLayout1);

            convertView.setTag(holder);
            holders.add(holder);
        } else {
            // The image is detached before recycling, so the view never draws a recycled bitmap.
            holder = (SelectViewHolder) convertView.getTag();

            holder.iconImage.setImageBitmap(null);
            if(holder.bitmap!=null && !holder.bitmap.isRecycled()) {
                holder.bitmap.recycle();
            }
            holder.bitmap = null;
        }

        ImageRes stickerRes = stickerManager.getRes(position);
        if(holder.bitmap!=null && !holder.bitmap.isRecycled()) {
            holder.bitmap.recycle();
        }
        holder.bitmap = null;
        // The holder owns this bitmap from now on and recycles it the next time the view is
        // reused.
        Bitmap bitmap = stickerRes.getIconBitmap();
        holder.bitmap = bitmap;
        holder.iconImage.setImageBitmap(bitmap);
        holder.iconImage.invalidate();

        return convertView;
    }

    public final class SelectViewHolder {
        public View frameLayout;
        public BorderImageView iconImage;

        /**
         * The bitmap iconImage is showing, recycled when the view is reused.
         */
        public Bitmap bitmap;

    }

}
