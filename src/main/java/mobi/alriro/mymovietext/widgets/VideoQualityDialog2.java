/*
 * Shows an export settings dialog with a resolution row and a quality row, each opening a popup
 * list, plus an estimated size label. loadDpiItems builds one DPIItem per resolution the clips can
 * supply, and fillItemSizes precomputes each item's bitrate and size label for all three
 * qualities. A pick in either popup changes the shared selectedDpi, either which item it is or
 * which quality inside it, and calls refreshDisplay. refreshDisplay pushes resolution, bitrate and
 * quality code to the project and relabels the rows. The export button's handler is supplied by
 * the caller through setExportListener.
 */
package mobi.alriro.mymovietext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoDpi;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class VideoQualityDialog2 extends Dialog{
	
	private TextView dpiText;
	private View dpiLayout;
	private TextView qualityText;
	private View qualityLayout;
	private TextView sizeText;
	private VideoProject project;
	private QualityPopUpWindow qualityPopup;
	private DPIPopUpWindow dpiPopup;


	private List<DPIItem> dpiItems;
	private DPIItem selectedDpi;

	public enum Quality {
		HIGHT,MEDIUM,LOW
	}

	/**
	 * Holds a bitrate and a size label for each quality; the current quality picks which pair the
	 * getters return and the setters write, so quality must be set before calling setLabel or
	 * setBitrate.
	 */
	public static class DPIItem {
		public VideoDpi dpi;

		public String highLabel;
		public String mediumLabel;
		public String lowLabel;
		private int highBitrate;
		private int mediumBitrate;
		private int lowBitrate;

		/**
		 * fillItemSizes leaves this at MEDIUM, so a new item first reports its medium values.
		 */
		public Quality quality = Quality.MEDIUM;

		public String getLabel() {
			switch(quality) {
				case HIGHT:
					return highLabel;
				case MEDIUM:
					return mediumLabel;
				case LOW:
					return lowLabel;
				default:
					return mediumLabel;
			}
		}

		public int getBitrate() {
			switch(quality) {
				case HIGHT:
					return highBitrate;
				case MEDIUM:
					return mediumBitrate;
				case LOW:
					return lowBitrate;
				default:
					return mediumBitrate;
			}
		}

		public void setLabel(String label) {
			switch(quality) {
				case HIGHT:
					highLabel = label;
					break;
				case MEDIUM:
					mediumLabel = label;
					break;
				case LOW:
					lowLabel = label;
					break;
			}
		}

		public void setBitrate(int bitrate) {
			switch(quality) {
				case HIGHT:
					this.highBitrate = bitrate;
					break;
				case MEDIUM:
					this.mediumBitrate = bitrate;
					break;
				case LOW:
					this.lowBitrate = bitrate;
					break;
			}
		}

		public void setQuality(Quality quality) {
			this.quality = quality;
		}

	}

	/**
	 * Floor for every bitrate; the quality ratio scales only the part above 100,000.
	 */
	private int minBitrate = 100000;
    /**
     * Working value overwritten by fillItemSizes for each quality; it does not record the user's
     * choice.
     */
    private float qualityRatio = 1f;
	private long duration;

	public VideoQualityDialog2(Context context, VideoProject project, int theme) {
		super(context,theme);
		this.project = project;
		// Read once here, so the size labels reflect the project length at the time the dialog was
		// built.
		duration = this.project.getDuration();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video_quality2);

		dpiText = (TextView) findViewById(R.id.video_dpi_txt);
		qualityText = (TextView) findViewById(R.id.video_quality_txt);
		sizeText = (TextView) findViewById(R.id.video_size_txt);

		dpiText.setTypeface(MyMovieApplication.gothamTypeface);
		qualityText.setTypeface(MyMovieApplication.gothamTypeface);
		sizeText.setTypeface(MyMovieApplication.gothamTypeface);

		dpiLayout = findViewById(R.id.video_dpi_layout);
		dpiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDpiPopup();
			}
		});
		qualityLayout = findViewById(R.id.video_quality_layout);
		qualityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityPopup();
			}
		});
		// Must run before refreshDisplay, which dereferences selectedDpi.
		loadDpiItems();
		refreshDisplay();
	}

	private void showDpiPopup() {
		// A new popup is built on each tap over the full item list, with the current item passed
		// along.
		dpiPopup = new DPIPopUpWindow(getContext(), project);
		dpiPopup.showItems(dpiItems, new DPIPopUpWindow.OnSelectDPIListener() {
			@Override
			public void onDpiSelected(DPIItem item) {
				selectedDpi = item;
				refreshDisplay();
				if(dpiPopup != null) {
					dpiPopup.dismiss();
				}
				// Cleared after dismissing so the next tap builds a fresh popup.
				dpiPopup = null;
			}
		},selectedDpi);

		int x = ScreenUtil.dip2px(getContext(), 16);
		// Drops the popup below the row, shifted 16 dp to the left.
		dpiPopup.showAsDropDown(dpiLayout,-x, 0);

	}

	private void showQualityPopup() {
		qualityPopup = new QualityPopUpWindow(getContext(), project);
		qualityPopup.show(new QualityPopUpWindow.OnSelectQualityListener() {
			@Override
			public void onQualitySelected(Quality quality) {
				// Only changes which precomputed pair the item returns; no bitrate is recomputed
				// here.
				selectedDpi.setQuality(quality);
				refreshDisplay();
				if(qualityPopup != null) {
					qualityPopup.dismiss();
				}
				qualityPopup = null;
			}
		}, selectedDpi);

		int x = ScreenUtil.dip2px(getContext(), 16);
		qualityPopup.showAsDropDown(qualityLayout,-x, 0);
	}

	/**
	 * Pushes the resolution, bitrate and quality code to the project, then updates the three
	 * labels.
	 */
	public void refreshDisplay() {
		project.setVideoDpi(selectedDpi.dpi);
		project.setBitRate(selectedDpi.getBitrate());

		// A resolution of 720 shows as 720P.
		dpiText.setText(selectedDpi.dpi.resolution + "P");
		sizeText.setText(selectedDpi.getLabel());

		String qualityStr = "";
		switch(selectedDpi.quality) {
			case HIGHT:
				qualityStr = getContext().getText(R.string.high).toString();
				// Quality codes match the other dialog: 6 high, 4 medium, 2 low.
				project.setVideoQuality(6);
				break;
			case MEDIUM:
				qualityStr = getContext().getText(R.string.medium).toString();
				project.setVideoQuality(4);
				break;
			case LOW:
				qualityStr = getContext().getText(R.string.low).toString();
				project.setVideoQuality(2);
				break;
		}
		qualityStr += getContext().getText(R.string.quality_1).toString();

		qualityText.setText(qualityStr);

	}

	public void setExportListener(View.OnClickListener listener) {
		findViewById(R.id.btn_export).setOnClickListener(listener);
	}

	/**
	 * The largest shorter side across all clips bounds which resolutions are offered; the second
	 * loop only logs each clip's size.
	 */
	private void loadDpiItems() {
		List<VideoClip> clips = project.getVideoClips();
		int maxWidth = 0;
		for (VideoClip clip : clips) {
			int w = clip.getPlayerCore().getVideoWidth();
			int h = clip.getPlayerCore().getVideoHeight();
			int min = Math.min(w, h);
			if (min > maxWidth) {
				maxWidth = min;
			}
		}
		for (VideoClip clip : clips) {
			int w = clip.getPlayerCore().getVideoWidth();
			int h = clip.getPlayerCore().getVideoHeight();

			Log.i("MyData"," video width "+w+" height "+h);
		}

		dpiItems = new ArrayList<>();
		int itemsNum = VideoDpi.values().length;
		// One entry is dropped from the end for a medium screen and one for a small screen, two if
		// both flags are set.
		if(MyMovieApplication.isMediumScreen) {
			itemsNum--;
		}
		if(MyMovieApplication.isSmallScreen) {
			itemsNum--;
		}
		for(int i=0;i<itemsNum;i++) {
			VideoDpi dpi = VideoDpi.values()[i];
			// Stops at the first resolution above maxWidth, so later entries are not tried.
			if(maxWidth < dpi.resolution) {
				break;
			}
			DPIItem item = new DPIItem();
			item.dpi = dpi;

			fillItemSizes(item);

			dpiItems.add(item);
		}
		// Fallback keeps the list non-empty, so the get calls below succeed even with no clips.
		if(dpiItems.size() == 0) {
			DPIItem item = new DPIItem();
			item.dpi = VideoDpi.DPI_320;
			fillItemSizes(item);
			dpiItems.add(item);
		}
		// Reversed so the highest resolution comes first; with all five present the second entry
		// is the default, otherwise the highest available one.
		Collections.reverse(dpiItems);
			if(dpiItems.size()==5){

				selectedDpi = dpiItems.get(1);
			}else{
				selectedDpi = dpiItems.get(0);
			}

	}

	private void fillItemSizes(DPIItem item) {
		VideoDpi dpi = item.dpi;

		for(Quality quality : Quality.values()) {
			item.setQuality(quality);

			switch(quality) {
				case HIGHT:
					qualityRatio = 1;
					break;
				case MEDIUM:
					qualityRatio = 0.63f;
					break;
				case LOW:
					qualityRatio = 0.3f;
					break;
			}
			// bitrate scales between the minimum and the resolution's bitrate
			float currentBitrate = ((float) dpi.bitRate - minBitrate) * qualityRatio;
			currentBitrate += minBitrate;

			item.setBitrate(Math.round(currentBitrate));

			DecimalFormat format = new DecimalFormat("0.00");
			float out_size = currentBitrate / 8 / 1000000;
			// Megabytes, rounded to a whole number before formatting. For example, 0.162 *
			// 60,000 / 1000 = 9.73 becomes "10.00M".
			long outputSize = (long)Math.round(out_size * duration / 1000);
			item.setLabel(format.format(outputSize) + "M");

		}

		// Leaves the item at medium, the quality shown when the dialog opens.
		item.setQuality(Quality.MEDIUM);
	}
}
