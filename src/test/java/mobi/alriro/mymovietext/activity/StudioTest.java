/*
 * Gives StudioActivity saved works to list. The Saved provider, registered under the "media"
 * authority, answers MediaStore queries from two static row lists. saveAMovieThenAnMp3 renders a
 * real movie and MP3 with the library's exporters and lists both there. The tests open Studio from
 * home and check the list's order, playing a movie, and deleting a work. Because the row lists are
 * static, they are cleared before each test and again inside the delete test.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.ExportTest;
import mobi.alriro.ffplayerlib.core.Exporter;
import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.SoftVideoExporter;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.tools.AudioExporter;
import mobi.alriro.mymovietext.R;

import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved works, after the app saved a movie and then an MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    /** What MediaStore lists of the saved files. */
    public static class Saved extends EditorTest.Videos {
        /**
         * The MediaStore columns Studio reads, in the order each row below fills them.
         */
        static final String[] COLUMNS = {"_id", "title", "album", "artist", "_display_name", "mime_type", "_data",
                "date_modified", "duration", "_size"};
        /**
         * Static so that the setup can fill the lists and the provider instance Robolectric builds
         * can read them.
         */
        static final List<Object[]> videos = new ArrayList<>(), sounds = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // An audio URI gets the sound rows and any other URI gets the video rows. Selection
            // and order are ignored, so any sorting is done by Studio.
            for (Object[] row : uri.getPath().contains("audio") ? sounds : videos) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    private String movie, sound;

    private static String save(Exporter exporter, VideoProject project) throws Exception {
        // Fails the test if exporting fails, then returns the path of the file written.
        assertTrue(ExportTest.save(exporter));
        return project.getOutputPath();
    }

    @Before
    public void saveAMovieThenAnMp3() throws Exception {
        EditorTest.forgetFileProviderRoots();
        // Registers Saved under the "media" authority so that queries to MediaStore URIs reach it.
        Robolectric.setupContentProvider(Saved.class, "media");
        Saved.videos.clear();
        Saved.sounds.clear();
        // A 1 s red 160x120 clip at 10 fps with a sine tone; -y lets ffmpeg overwrite the temp
        // file.
        File clip = MediaLibraryTest.ffmpeg(File.createTempFile("clip", ".mp4"), "-f", "lavfi", "-i",
                "color=red:size=160x120:rate=10:duration=1", "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "-y");
        PlayerCore core = new PlayerCore();
        core.setPath(clip.getPath());
        VideoProject project = new VideoProject();
        // The clip runs from frame 0 to two frames before the total.
        project.addClip(new VideoClip(core, 0, core.getTotalFrameNumber() - 2));
        movie = save(new SoftVideoExporter(project), project);
        // Renaming the output makes the MP3 export write a new file instead of replacing the
        // movie.
        project.setOutputName("tone");
        sound = save(new AudioExporter(project), project);
        // The MP3's date_modified is 100 s after the movie's, so newest-first puts the MP3 at
        // position 0.
        Saved.videos.add(new Object[]{1, "movie", null, null, "movie.mp4", "video/mp4", movie, 1700000000L, 900, 1000});
        Saved.sounds.add(new Object[]{2, "tone", null, null, "tone.mp3", "audio/mpeg", sound, 1700000100L, 900, 1000});
        // Gives Robolectric's MediaPlayer a 900 ms duration with no preparation delay for the MP3,
        // so a player on it can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(900, 0));
    }

    private static StudioActivity openFromHome() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_home_studio).performClick();
        return Robolectric.buildActivity(StudioActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static TextView date(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.studio_time_text);
    }

    @Test
    public void savedWorksAreListedNewestFirstAndAMoviePlays() throws Exception {
        StudioActivity studio = openFromHome();
        RecyclerView grid = studio.findViewById(R.id.recycler_view);
        idle(50);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The dates are compared as the strings displayed.
        String newer = date(grid, 0).getText().toString(), older = date(grid, 1).getText().toString();
        assertTrue(newer + " after " + older, newer.compareTo(older) > 0);
        // The music icon marks position 0 as the MP3.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_studio_music_icon).getVisibility());

        // Tapping the movie's thumbnail shows its controls, and play then sends a view intent for
        // video.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_studio_icon).performClick();
        idle(50);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_studio_play).performClick();
        Intent play = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(play.getDataString(), play.getDataString().endsWith(new File(movie).getName()));
    }

    @Test
    public void deletingAsksThenRemovesTheFileAndItsRow() throws Exception {
        StudioActivity studio = openFromHome();
        RecyclerView grid = studio.findViewById(R.id.recycler_view);
        idle(50);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_studio_icon).performClick();
        idle(50);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_studio_delete).performClick();
        // Delete asks first, and the file stays until the positive button is pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(new File(sound).exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(new File(sound).exists());
        // Only the deleted work's row goes, and the movie file is left in place.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(new File(movie).exists());

        // With the provider emptied, a fresh Studio must list nothing, which shows the list is
        // read from the provider each time Studio opens.
        Saved.videos.clear();
        Saved.sounds.clear();
        assertEquals(0, ((RecyclerView) openFromHome().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
