/*
 * Lists the icons of one VideoStickerManager in a RecyclerView, with one full-width row 62dp tall
 * per sticker. Each holder created is recorded so releaseHolders can clear all their images. Each
 * bind clears the holder's old image before showing the icon bitmap for its position. Clicks are
 * reported through an AdapterView.OnItemClickListener, with the position used as both position and
 * id.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.view.image.BorderImageView;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.VideoStickerManager;

public class StickerSelectAdapter extends RecyclerView.Adapter {

    private Context context;
    private VideoStickerManager stickerManager;
    private List<SelectViewHolder> holders = new ArrayList<>();
    /**
     * Row height in px, computed in the constructor and read by each SelectViewHolder as it is
     * built.
     */
    int itemHeight;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectViewHolder viewHolder = (SelectViewHolder) holder;
        bindHolder(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Attached to rows at bind time, so rows pick it up only when they are bound after it is set.
     */
    AdapterView.OnItemClickListener itemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public StickerSelectAdapter(Context context, VideoStickerManager manager) {
        this.context = context;
        this.stickerManager = manager;
        itemHeight = ScreenUtil.dip2px(context,62.0f);
    }

    public SelectViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.view_template_icon_item, parent, false);
        SelectViewHolder viewHolder = new SelectViewHolder(view);
        holders.add(viewHolder);
        return viewHolder;
    }

    public void bindHolder(SelectViewHolder holder, final int position) {
        // The holder may still show another position's icon from an earlier bind.
        BitmapUtil.recycleImageView(holder.iconImage);
        ImageRes stickerRes = stickerManager.getRes(position);
        Bitmap bitmap = stickerRes.getIconBitmap();
        holder.iconImage.setImageBitmap(bitmap);
        if(itemClickListener!=null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no AdapterView here, so the parent argument is null, and the id
                    // repeats the position.
                    itemClickListener.onItemClick(null,v,position,position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With no manager the list is empty, so binding never reaches getRes.
        if (stickerManager != null) {
            return stickerManager.getCount();
        }
        return 0;
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {
        public View frameLayout;
        public BorderImageView iconImage;

        public SelectViewHolder(final View convertView) {
            super(convertView);
            frameLayout = convertView
                    .findViewById(R.id.FrameLayout1);
            iconImage = (BorderImageView) convertView.findViewById(R.id.img_icon);
            // Set on the row itself, so every row has the same height whatever the inflated layout
            // declares.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,itemHeight);
            convertView.setLayoutParams(lp);
        }

    }

    /**
     * Meant as the last call: holders becomes null, so createHolder must not run afterwards.
     */
    public void releaseHolders() {
        for (int i = 0; i < holders.size(); i++) {
            BitmapUtil.recycleImageView(holders.get(i).iconImage);
        }
        holders.clear();
        holders = null;
    }

}
