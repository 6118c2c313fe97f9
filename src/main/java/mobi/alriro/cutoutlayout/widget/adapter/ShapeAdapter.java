/*
 * Builds one ShapeRes for each file in the shape/res asset folder and shows each as a 64 dp square
 * icon. A click reports the cell's view and position, and the position indexes the same sorted
 * list, so a listener can reach the shape through either.
 */
package mobi.alriro.cutoutlayout.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.ShapeRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * The shapes in the assets' shape/res, in name order; a cell carries its ShapeRes as its tag.
 */
public class ShapeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Filled once in the constructor; its order gives the positions handed to the listener.
     */
    private final List<ShapeRes> shapes = new ArrayList<>();
    private OnItemClickListener listener;

    public ShapeAdapter(Context context) {
        try {
            // list returns bare file names, so the folder is prefixed for the asset and icon
            // paths.
            String[] files = context.getAssets().list("shape/res");
            // String order compares characters, so "s10" sorts before "s2"; positions stay the
            // same whatever order the asset manager lists.
            Arrays.sort(files);
            for (String file : files) {
                ShapeRes shape = new ShapeRes();
                shape.setContext(context);
                shape.setName(file);
                shape.setAssetPath("shape/res/" + file);
                shape.setIconType(BaseRes.LocationType.ASSERT);
                shape.setIconFileName("shape/res/" + file);
                shapes.add(shape);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        int size = ScreenUtil.dip2px(parent.getContext(), 64);
        image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // ViewHolder is abstract, so an empty anonymous subclass wraps the image.
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageView image = (ImageView) holder.itemView;
        image.setImageBitmap(shapes.get(position).getIconBitmap());
        image.setTag(shapes.get(position));
        // Each bind sets a new click handler that captures this position, and it reads the
        // listener at click time, so a listener set later still takes effect.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shapes.size();
    }
}
