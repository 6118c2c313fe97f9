/*
 * Shows a popup list of resolution choices. showItems builds the list with one row preselected and
 * sets the popup's width, height and touch behaviour. Tapping a row reports that item to the
 * listener, moves the highlight to it and redraws every row. The popup gets its content only in
 * showItems, so call it before showing the window.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class DPIPopUpWindow extends PopupWindow {
    private Context context;
    private VideoProject project;
    private ListView listView;
    private OnSelectDPIListener listener;

    /**
     * Adapter over the resolution items; selectedIndex picks the one row drawn in the highlight
     * colour.
     */
    private class DpiAdapter extends BaseAdapter {
        private Context context;
        List<VideoQualityDialog2.DPIItem> items;

        public DpiAdapter(Context context,List<VideoQualityDialog2.DPIItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the passed-in view, so a row's look comes
            // only from items and selectedIndex.
            View layout = LayoutInflater.from(context).inflate(R.layout.item_dip_layout, null);
            TextView dipTxt = (TextView) layout.findViewById(R.id.video_dpi_txt);
            TextView sizeTxt = (TextView) layout.findViewById(R.id.video_size_txt);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener gets the item before the highlight moves; notifyDataSetChanged
                    // then redraws all rows, turning the old selection white and this one
                    // highlighted.
                    listener.onDpiSelected(items.get(i));
                    selectedIndex = i;
                    notifyDataSetChanged();
                }
            });
            // A resolution of 720, for example, shows as "720P", and the second line shows the
            // item's own label.
            dipTxt.setText(items.get(i).dpi.resolution + "P");
            sizeTxt.setText(items.get(i).getLabel());
            dipTxt.setTypeface(MyMovieApplication.gothamTypeface);
            sizeTxt.setTypeface(MyMovieApplication.gothamTypeface);
            if (i == selectedIndex) {
                dipTxt.setTextColor(Color.parseColor("#FFFFE052"));
                sizeTxt.setTextColor(Color.parseColor("#FFFFE052"));
            } else {
                dipTxt.setTextColor(Color.WHITE);
                sizeTxt.setTextColor(Color.WHITE);
            }
            return layout;
        }

        /**
         * Set from indexOf in showItems, so it is -1 when the selected item is not in the list,
         * and then no row is highlighted.
         */
        public int selectedIndex;
    }

    public interface OnSelectDPIListener {
        void onDpiSelected(VideoQualityDialog2.DPIItem dpi);
    }

    public DPIPopUpWindow(Context context, VideoProject project) {
        super(context);
        this.context = context;
        this.project = project;

    }


    public void showItems(List<VideoQualityDialog2.DPIItem> items, OnSelectDPIListener listener, VideoQualityDialog2.DPIItem selected) {
        this.listener = listener;
        View layout= LayoutInflater.from(context).inflate(R.layout.dip_poplayout,null);
        listView= (ListView) layout.findViewById(R.id.list_view);
        DpiAdapter adapter=new DpiAdapter(context,items);
        // indexOf compares with equals; if selected is null or not in the list, the result is -1
        // and every row starts white.
        adapter.selectedIndex=items.indexOf(selected);
        listView.setAdapter(adapter);
        // 280 dp is converted to pixels for the screen density; the height wraps the list.
        setWidth(ScreenUtil.dip2px(context, 280f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup takes input focus and is also told to receive touches outside its bounds.
        setFocusable(true);
        setContentView(layout);
        setOutsideTouchable(true);
    }


}
