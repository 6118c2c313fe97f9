/*
 * Drives the single-clip tools the way a user reaches them: home entry, gallery picker, tool,
 * export, then ShareActivity to save. Before each test the media-store provider from EditorTest is
 * filled with one generated 4 s green clip with a sine tone. Each test checks the saved file with
 * ffprobe through probe, or decodes its frames and sound. EditorTest.Videos keeps its rows and
 * tracks in static lists, and MusicManager is a singleton, so this state outlives a single test.
 * The music helpers are package-visible for use by other tests.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.MusicManager;

import static mobi.alriro.ffplayerlib.core.MediaLibraryTest.probe;
import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-clip tools, from home, on a 4 s video of one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void putVideoInMediaStore() throws Exception {
        // Both storage permissions are granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the test provider under the "media" authority, which MediaStore queries use.
        Robolectric.setupContentProvider(EditorTest.Videos.class, "media");
        // The lists are static and survive from one test to the next in the same process, so they
        // are emptied here.
        EditorTest.Videos.rows.clear();
        EditorTest.Videos.tracks.clear();
        // lavfi makes a 320×240, 10 fps, 4 s green picture and a sine tone. -shortest ends the
        // file at the shorter of the two streams.
        File file = MediaLibraryTest.ffmpeg(new File(folder.getRoot(), "trip.mp4"), "-f", "lavfi", "-i",
                "color=green:size=320x240:rate=10:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
                "-shortest", "-pix_fmt", "yuv420p");
        // The last value matches the clip's length in milliseconds, as 3000 does for the 3 s clip
        // in the reverse test.
        EditorTest.Videos.rows.add(new Object[]{file.getPath(), 1000L, 4000L});
    }

    /** Opens the tool through its home entry and the picker. */
    private static <T extends Activity> ActivityController<T> open(Class<T> tool, int entry) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the home entry starts the picker. Its intent is taken from the shadow and used
        // to build the gallery.
        home.findViewById(entry).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        // Lets the gallery load its items before the first item's view holder is read.
        idle(50);
        ((RecyclerView) gallery.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.studio_media_layout).performClick();
        // Hands the gallery's result back to home as an activity result. Home then starts the
        // tool, so the next started intent names it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(tool.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(tool, started).setup();
        // Gives the tool time to load the clip before the test acts on it.
        idle(300);
        return controller;
    }

    /** Saves in the ShareActivity that the intent opens; gives the file. */
    private static String save(Intent toShare) throws Exception {
        ShareActivity share = EditorTest.share(toShare);
        // The share layout is hidden for coding type 3, which is the MP3 export, and shown for
        // every other type.
        assertEquals(codingType(toShare) == 3 ? View.GONE : View.VISIBLE, share.findViewById(R.id.abroad_share_layout).getVisibility());
        // The output path is read from a static field on ShareActivity, so it must be read right
        // after the share that just ran.
        return ShareActivity.editProject.getOutputPath();
    }

    private static int codingType(Intent intent) {
        // An intent without the extra counts as type 1.
        return intent.getIntExtra("coding_type_key", 1);
    }

    @Test
    public void videoToMp3SavesTheSoundAtTheChosenBitRate() throws Exception {
        ActivityController<VideoToMP3Activity> controller = open(VideoToMP3Activity.class, R.id.btn_home_mp3);
        VideoToMP3Activity tool = controller.get();
        // Medium is selected before any click.
        assertTrue(tool.findViewById(R.id.btn_medium).isSelected());
        tool.findViewById(R.id.btn_high).performClick();
        assertTrue(tool.findViewById(R.id.btn_high).isSelected());
        tool.findViewById(R.id.btn_export).performClick();
        Intent toShare = shadowOf(tool).getNextStartedActivity();
        assertEquals(3, codingType(toShare));
        String mp3 = save(toShare);
        // The output takes the source's name, trip.mp4, with the extension changed to .mp3.
        assertEquals("trip.mp3", new File(mp3).getName());
        // probe joins the codec name and the bit rate with a comma. High gives 320000 bit/s.
        assertEquals("mp3,320000", probe(mp3, "stream=codec_name,bit_rate"));
        assertEquals(4.0, Double.parseDouble(probe(mp3, "format=duration")), 0.2);
    }

    @Test
    public void speedSavesTheClipAtTheChosenRate() throws Exception {
        ActivityController<SpeedActivity> controller = open(SpeedActivity.class, R.id.btn_home_speed);
        SpeedActivity tool = controller.get();
        SeekBar seekBar = tool.findViewById(R.id.seek_bar);
        seekBar.setProgress(30);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand to
        // apply the rate.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("2.0X", ((TextView) tool.findViewById(R.id.play_rate_txt)).getText().toString());
        // A rate of 2.0 halves the 4 s clip, so the shown total time is 0:02.
        assertEquals("0:02", ((TextView) tool.findViewById(R.id.txt_total_time)).getText().toString());
        tool.findViewById(R.id.btn_export).performClick();
        // Export opens a dialog, and its own export button starts the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
        Intent toShare = shadowOf(tool).getNextStartedActivity();
        assertEquals(4, codingType(toShare));
        // A 4 s clip at 2× should last about 2 s; the tolerance is 0.3 s.
        assertEquals(2.0, Double.parseDouble(probe(save(toShare), "format=duration")), 0.3);
        controller.pause().stop().destroy();
    }

    @Test
    public void aSlowStepShowsItsRateAndBackGoesHome() throws Exception {
        SpeedActivity tool = open(SpeedActivity.class, R.id.btn_home_speed).get();
        ((SeekBar) tool.findViewById(R.id.seek_bar)).setProgress(5);
        assertEquals("1/2.5X", ((TextView) tool.findViewById(R.id.play_rate_txt)).getText().toString());
        tool.findViewById(R.id.btn_back).performClick();
        assertTrue(tool.isFinishing());
    }

    /** The music picker's list of the tab, among the pager's pages. */
    static RecyclerView musicList(FindMusicActivity picker, int items) {
        // Every child of the pager is cast to RecyclerView. A list is chosen by its item count, so
        // the order of the pages does not matter.
        ViewGroup pager = picker.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter().getItemCount() == items) {
                return list;
            }
        }
        // Fails the test when no page has that many items.
        throw new AssertionError("no list of " + items);
    }

    /**
     * Takes the first bundled track in the picker that the intent opens, and hands it back to the
     * activity. The bundled tracks' list is made once a process, in the folder of the first test's
     * run, so the track is put there first.
     */
    static void takeFirstBundledTrack(Activity activity, Intent toPicker) throws Exception {
        // The file path comes from the first entry of the MusicManager singleton. The asset is
        // copied to that path, so the track exists wherever that list was built.
        String track = MusicManager.getInstance().getMusicList().get(0).getFilePath();
        new File(track).getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("music/Lucky_Day.mp3")) {
            Files.copy(in, new File(track).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Robolectric's media player shadow needs info registered for each data source. This gives
        // the track a length of 30000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(30000, 0));
        FindMusicActivity picker = Robolectric.buildActivity(FindMusicActivity.class, toPicker).setup().get();
        idle(100);
        // The 22-item page is the bundled tab. The track is released at 1/30 of its bar, which is
        // 1 s of the 30 s registered above.
        takeTrack(musicList(picker, 22), 0, 1 / 30f);
        picker.findViewById(R.id.btn_share).performClick();
        // The picker's result code and intent are passed on to the activity that asked for the
        // track.
        shadowOf(activity).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps the track at the position, then lets go of its bar at the fraction of its length. */
    static void takeTrack(RecyclerView list, int position, float at) throws Exception {
        // Tapping the row opens it; the idle lets its play bar be laid out before the holder is
        // looked up again.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_layout).performClick();
        idle(100);
        View bar = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.view_play_music_controller);
        long time = SystemClock.uptimeMillis();
        // The down and up events share the same x, at the given fraction of the bar's width, and
        // arrive 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() * at, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, bar.getWidth() * at, 5, 0));
    }

    @Test
    public void musicPickerPlaysADeviceTrackAndTakesThePartChosen() throws Exception {
        for (String title : new String[]{"Morning", "Evening"}) {
            // Two 10 s sine tracks are made as device music, and each is given a 10000 ms length
            // in the media player shadow.
            File track = MediaLibraryTest.ffmpeg(new File(folder.getRoot(), title + ".mp3"), "-f", "lavfi", "-i", "sine=duration=10");
            EditorTest.Videos.tracks.add(new Object[]{1, title, "Me", track.getPath(), 10000, track.length(), 1});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // video_time is the length of the video the music is meant for: 3000 ms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindMusicActivity.class).putExtra("video_time", 3000L);
        FindMusicActivity picker = Robolectric.buildActivity(FindMusicActivity.class, intent).setup().get();
        picker.findViewById(R.id.btn_my_music).performClick();
        idle(100);
        // The My Music page has 3 items; the tracks sit at positions 1 and 2, and "Evening" is at
        // position 2.
        RecyclerView mine = musicList(picker, 3);
        assertEquals("Evening", ((TextView) mine.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_music_name)).getText().toString());
        // Releasing at half of "Morning" sets the start at 5 s of its 10 s.
        takeTrack(mine, 1, 0.5f);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_music_play).getVisibility());
        idle(500);
        String played = ((TextView) mine.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_play_left)).getText().toString();
        // After half a second of idling, the elapsed label reads 00:05, the chosen start.
        assertTrue(played, played.equals("00:05"));

        picker.findViewById(R.id.btn_share).performClick();
        // The result code is 1, which Android defines as RESULT_FIRST_USER.
        assertEquals(1, shadowOf(picker).getResultCode());
        MusicRes taken = shadowOf(picker).getResultIntent().getParcelableExtra("AUDIO_RES");
        assertEquals("Morning", taken.getName());
        assertEquals(5000, taken.getTrimStart());
        // The trim runs from the chosen 5000 ms to 5000 + 3000 (the video_time) = 8000 ms.
        assertEquals(8000, taken.getTrimEnd());
    }

    /** The colour in the middle of a frame of a saved file. */
    private static int colourAt(String path, int frame) {
        VideoGrabber grabber = new VideoGrabber(path);
        Bitmap bitmap = frame(grabber, frame);
        // The grabber is released before the pixel is read from the decoded bitmap.
        grabber.release();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String saveReversed(ReversedActivity tool) throws Exception {
        tool.findViewById(R.id.btn_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
        Intent toShare = shadowOf(tool).getNextStartedActivity();
        // The reverse export passes coding type 2.
        assertEquals(2, codingType(toShare));
        return save(toShare);
    }

    @Test
    public void reverseSavesEachOrderWithTheSoundChosen() throws Exception {
        // The picture runs 1 s red, 1 s green and 1 s blue at 10 fps, concatenated, with a 3 s
        // tone.
        File colours = MediaLibraryTest.ffmpeg(new File(folder.getRoot(), "colours.mp4"), "-f", "lavfi", "-i",
                "color=red:size=320x240:rate=10:duration=1[a];color=0x00FF00:size=320x240:rate=10:duration=1[b];"
                        + "color=blue:size=320x240:rate=10:duration=1[c];[a][b][c]concat=n=3", "-f", "lavfi", "-i",
                "sine=duration=3", "-shortest", "-pix_fmt", "yuv420p");
        EditorTest.Videos.rows.add(new Object[]{colours.getPath(), 2000L, 3000L});
        ActivityController<ReversedActivity> controller = open(ReversedActivity.class, R.id.btn_home_reverse);
        ReversedActivity tool = controller.get();
        assertTrue(tool.findViewById(R.id.btn_reversed).isSelected());
        String reversed = saveReversed(tool);
        assertEquals(2.9, Double.parseDouble(probe(reversed, "format=duration")), 0.15);
        assertEquals("video\naudio", probe(reversed, "stream=codec_type"));
        // At 10 fps, frame 3 is at 0.3 s and frame 27 at 2.7 s. Blue first and red last show the
        // clip played backwards.
        assertColour(Color.BLUE, colourAt(reversed, 3));
        assertColour(Color.RED, colourAt(reversed, 27));

        // Switches to reversed-plus-original and turns off the clip's sound, so the file has only
        // a video stream.
        tool.findViewById(R.id.btn_reversed_original).performClick();
        tool.findViewById(R.id.original_audio_ll).performClick();
        String twice = saveReversed(tool);
        // Twice the 2.9 s of the reversed file.
        assertEquals(5.8, Double.parseDouble(probe(twice, "format=duration")), 0.15);
        assertEquals("video", probe(twice, "stream=codec_type"));
        assertColour(Color.BLUE, colourAt(twice, 3));
        assertColour(Color.RED, colourAt(twice, 31));
        // Frames at 0.3 s, 3.1 s and 5.5 s are blue, red and blue: the reversed part comes first,
        // then the clip forwards.
        assertColour(Color.BLUE, colourAt(twice, 55));

        tool.findViewById(R.id.btn_add_music).performClick();
        Intent toPicker = shadowOf(tool).getNextStartedActivity();
        // The picker is asked for music to fit the 2.9 s output.
        assertEquals(2900, toPicker.getLongExtra("video_time", 0));
        takeFirstBundledTrack(tool, toPicker);
        assertEquals("Lucky day", ((TextView) tool.findViewById(R.id.reverse_txt)).getText().toString());
        tool.findViewById(R.id.btn_add_music).performClick();
        Intent again = shadowOf(tool).getNextStartedActivity();
        // Cancelling a second picker keeps the track that was chosen before.
        shadowOf(tool).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertEquals("Lucky day", ((TextView) tool.findViewById(R.id.reverse_txt)).getText().toString());

        long music = loudness(saveReversed(tool));
        // With the bundled track only, the mean loudness lies between 50 and 1000.
        assertTrue(String.valueOf(music), music > 50 && music < 1000);

        // Turns the clip's own sound back on. Its sine tone lifts the mean above 1000.
        tool.findViewById(R.id.original_audio_ll).performClick();
        long own = loudness(saveReversed(tool));
        assertTrue(String.valueOf(own), own > 1000);
        controller.pause().stop().destroy();
    }

    /** The mean loudness of the first second of the file's sound. */
    private static long loudness(String path) {
        AudioGrabber sound = new AudioGrabber(path);
        // One second of 16-bit sound is sampleRate × channels × 2 bytes. At 44100 Hz stereo this
        // is 176400 bytes, or 88200 samples.
        byte[] start = sound.readSampleFromFifo(sound.getSampleRate() * sound.getAudioChannels() * 2);
        sound.release();
        long sum = 0;
        for (int i = 0; i + 1 < start.length; i += 2) {
            // Each sample is little-endian: the low byte is masked to 0–255 and the high byte is
            // shifted up 8 bits. The short cast restores the sign, so 0xFF,0xFF gives −1 and its
            // absolute value 1.
            sum += Math.abs((short) ((start[i] & 0xff) | start[i + 1] << 8));
        }
        // The total is divided by the number of 16-bit samples, giving the mean absolute
        // amplitude.
        return sum / (start.length / 2);
    }
}
