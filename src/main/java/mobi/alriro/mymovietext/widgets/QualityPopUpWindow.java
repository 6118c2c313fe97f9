/*
 * Popup list of every video quality value, each row showing a quality name and a size label taken
 * from the given DPIItem. The constructor only stores the context and project; show() builds the
 * list and sets size and focus, so it must run before the window is displayed. Tapping a row
 * reports that quality to the listener right away, then moves the highlight to that row.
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

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class QualityPopUpWindow extends PopupWindow {

    private ListView listView;
    /**
     * Set by show() and called from each row's click handler.
     */
    private OnSelectQualityListener qualityListener;
    private VideoQualityDialog2.DPIItem dpiItem;
private Context context;
    private VideoProject videoInfo;

    public QualityPopUpWindow(Context context,VideoProject videoInfo) {
        super(context);
        this.context = context;
        this.videoInfo = videoInfo;


    }

    public void show(OnSelectQualityListener listener, VideoQualityDialog2.DPIItem dpiItem){
        this.qualityListener = listener;
        this.dpiItem = dpiItem;
        View view = LayoutInflater.from(context).inflate(R.layout.dip_poplayout,null);
        listView = (ListView) view.findViewById(R.id.list_view);
        QualityAdapter adapter = new QualityAdapter(context);
        // The highlight starts at the current quality, which works because rows follow the order
        // of Quality.values(), matching the ordinal.
        adapter.selectedIndex = dpiItem.quality.ordinal();
        listView.setAdapter(adapter);
        setWidth(ScreenUtil.dip2px(context,280));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and touchable outside, so a tap outside the list closes the window.
        setFocusable(true);
        setContentView(view);
        setOutsideTouchable(true);
    }




    private class QualityAdapter extends BaseAdapter {
        private VideoQualityDialog2.Quality[] qualities;
        private Context context;
        public int selectedIndex;

        public QualityAdapter(Context context){
            this.context = context;
            qualities = VideoQualityDialog2.Quality.values();
        }

        @Override
        public int getCount() {
            return qualities.length;
        }

        @Override
        public Object getItem(int position) {
            return qualities[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Ignores convertView and inflates a fresh row on every call.
            View view = LayoutInflater.from(context).inflate(R.layout.item_dip_layout, null);
            TextView dpiText = (TextView) view.findViewById(R.id.video_dpi_txt);
            TextView sizeText = (TextView) view.findViewById(R.id.video_size_txt);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears of the choice before the highlight moves;
                    // notifyDataSetChanged then redraws all rows so only the tapped one uses the
                    // highlight color.
                    qualityListener.onQualitySelected(qualities[position]);
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });
            final VideoQualityDialog2.Quality quality = qualities[position];
            // Each case pairs a string resource name with the matching size label from the
            // DPIItem.
            switch (quality){
                case HIGHT:
                    dpiText.setText(context.getText(R.string.high));
                    sizeText.setText(dpiItem.highLabel);
                    break;
                case MEDIUM:
                    dpiText.setText(context.getText(R.string.medium));
                    sizeText.setText(dpiItem.mediumLabel);
                    break;
                case LOW:
                    dpiText.setText(context.getText(R.string.low));
                    sizeText.setText(dpiItem.lowLabel);
                    break;
            }
            dpiText.setTypeface(MyMovieApplication.gothamTypeface);
            sizeText.setTypeface(MyMovieApplication.gothamTypeface);
            // The selected row uses the highlight color for both texts; all others use white.
            if(position == selectedIndex){
                dpiText.setTextColor(Color.parseColor("#FFFFE052"));
                sizeText.setTextColor(Color.parseColor("#FFFFE052"));
            } else {
                dpiText.setTextColor(Color.WHITE);
                sizeText.setTextColor(Color.WHITE);
            }
            return view;
        }
    }

    public interface OnSelectQualityListener{
        void onQualitySelected(VideoQualityDialog2.Quality quality);
    }
}
