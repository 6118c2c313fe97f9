/*
 * Lists the media files that StudioInfoProvider finds in a two-column grid, and acts on taps
 * through the adapter's listener. Only videos are opened from here, in an outside viewer through a
 * content URI. A delete removes the file through the provider and the row from the list. Sharing
 * sends the file's URI in a send intent. Pausing the screen releases the adapter's music.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MediaItem;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.utils.StudioInfoProvider;
import mobi.alriro.mymovietext.widgets.adapters.StudioAdapter;

/**
 * The movies and sound files that the app saved, newest first: a movie plays in the device's
 * player, a sound file in the list; each can be shared and deleted.
 */
public class StudioActivity extends FragmentActivityTemplate {
    private StudioAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio);
        final StudioInfoProvider provider = new StudioInfoProvider(this);
        // Kept as a local list so that a delete can remove the row by position before the adapter
        // is notified.
        final List<Object> items = new ArrayList<Object>(provider.queryLocalMedia());
        adapter = new StudioAdapter(this, items);
        adapter.setListener(new StudioAdapter.StudioAdapterListener() {
            @Override
            public void onMediaSelected(MediaItem media) {
                // A tap on anything that is not a video does nothing here.
                if (media.isVideo()) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(media), "video/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            }

            @Override
            public void onMediaDelete(MediaItem media, int position) {
                // The file is deleted first, then the row; position must be the row's index in
                // items, or a different entry is removed.
                provider.deleteMediaFile(media);
                items.remove(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMediaShare(MediaItem media) {
                startActivity(new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uriOf(media))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });
        RecyclerView grid = findViewById(R.id.recycler_view);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    private Uri uriOf(MediaItem media) {
        // The authority is the package name, so the provider declared with it must cover the saved
        // files' folder, or getUriForFile throws.
        return FileProvider.getUriForFile(this, getPackageName(), new File(media.getPath()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, including when a viewer or share target opens over this
        // screen.
        adapter.releaseMusic();
    }
}
