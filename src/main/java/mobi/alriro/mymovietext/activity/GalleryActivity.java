/*
 * Builds one grid of the device's videos and pictures from two MediaStore queries, merged and
 * sorted by date taken. A tap in the grid adds the item to the strip's adapter, which holds the
 * picks. returnPicks turns those picks into a JSON list and ends the screen with RESULT_OK, while
 * Back ends it with no result. In single mode the strip and Next are hidden, so a tap is the only
 * way to return a pick.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoItem;
import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.GalleryAdAdapter;
import mobi.alriro.mymovietext.widgets.adapters.GallerySeletedAdapter;

/**
 * The device's videos and photos, newest first. Taps collect them in the strip below and Next
 * hands them back; with the extra "single" set, the first tap hands it back at once.
 */
public class GalleryActivity extends FragmentActivityTemplate {
    /** The picks, as Gson JSON of a list of VideoInfo. */
    public static final String EXTRA_VIDEO_INFOS = "video_infos";
    /**
     * A boolean extra; when it is absent the screen runs in multi-pick mode.
     */
    public static final String EXTRA_SINGLE = "single";
    private GallerySeletedAdapter selectedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        final boolean single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);

        RecyclerView strip = findViewById(R.id.selected_list);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new GallerySeletedAdapter(this);
        strip.setAdapter(selectedAdapter);

        RecyclerView grid = findViewById(R.id.recycler_view);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        GalleryAdAdapter adapter = new GalleryAdAdapter(this, queryMedia());
        // The item is added to the strip before returnPicks runs, so in single mode the hidden
        // strip still holds the one pick that is returned.
        adapter.setListener(item -> {
            selectedAdapter.addItem(item);
            if (single) {
                returnPicks();
            }
        });
        grid.setAdapter(adapter);

        findViewById(R.id.btn_next).setOnClickListener(v -> returnPicks());
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        if (single) {
            strip.setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
        }
    }

    private void returnPicks() {
        // With nothing picked, Next does nothing and the screen stays open.
        if (selectedAdapter.getItems().isEmpty()) {
            return;
        }
        List<VideoInfo> picks = new ArrayList<>();
        for (VideoItem item : selectedAdapter.getItems()) {
            picks.add(new VideoInfo(item));
        }
        // Each VideoItem is wrapped in a VideoInfo before serialising, so a reader parses the
        // extra as an array or list of VideoInfo, as HomeActivity does.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_VIDEO_INFOS, new Gson().toJson(picks)));
        finish();
    }

    private List<Object> queryMedia() {
        List<VideoItemInfo> media = new ArrayList<>();
        query(media, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
        query(media, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        Collections.sort(media, new Comparator<VideoItemInfo>() {
            @Override
            public int compare(VideoItemInfo a, VideoItemInfo b) {
                // Comparing b before a gives descending order: a date of 200 sorts ahead of 100,
                // so the newest comes first.
                return Long.compare(Long.parseLong(b.getDateTaken()), Long.parseLong(a.getDateTaken()));
            }
        });
        // Copied into a List<Object>, which is the element type the grid adapter is given.
        return new ArrayList<Object>(media);
    }

    /**
     * Appends one entry per row of the given collection; pictures get the image flag and a
     * duration of 0.
     */
    private void query(List<VideoItemInfo> media, Uri uri, boolean image) {
        // Column order matters: index 0 is the file path and 1 the date taken; index 2, the
        // duration, is requested and read for videos only.
        String[] columns = image
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.Media.DATE_TAKEN}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};
        // try-with-resources closes the cursor afterwards; a null cursor ends the loop at once and
        // adds nothing.
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                media.add(new VideoItemInfo(cursor.getString(0), String.valueOf(cursor.getLong(1)), image,
                        image ? 0 : cursor.getLong(2)));
            }
        }
    }
}
