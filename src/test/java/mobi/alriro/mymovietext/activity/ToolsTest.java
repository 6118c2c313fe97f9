package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.mymovietext.R;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(EditorTest.Videos.class, "media");
        EditorTest.Videos.rows.clear();
        File file = MediaLibraryTest.ffmpeg(new File(folder.getRoot(), "trip.mp4"), "-f", "lavfi", "-i",
                "color=green:size=320x240:rate=10:duration=4", "-f", "lavfi", "-i", "sine=duration=4",
                "-shortest", "-pix_fmt", "yuv420p");
        EditorTest.Videos.rows.add(new Object[]{file.getPath(), 1000L, 4000L});
    }

    /** Opens the tool through its home entry and the picker. */
    private static <T extends Activity> ActivityController<T> open(Class<T> tool, int entry) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(entry).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        idle(50);
        ((RecyclerView) gallery.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.studio_media_layout).performClick();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(tool.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(tool, started).setup();
        idle(300);
        return controller;
    }

    /** Saves in the ShareActivity that the intent opens; gives the file. */
    private static String save(Intent toShare) throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        for (int i = 0; i < 300 && share.findViewById(R.id.share_content_layout).getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        assertEquals(codingType(toShare) == 3 ? View.GONE : View.VISIBLE, share.findViewById(R.id.abroad_share_layout).getVisibility());
        return ShareActivity.editProject.getOutputPath();
    }

    private static int codingType(Intent intent) {
        return intent.getIntExtra("coding_type_key", 1);
    }

    private static String probe(String path, String entries) throws Exception {
        InputStream in = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path)
                .start().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0; ) {
            out.write(n);
        }
        return out.toString().trim();
    }

    @Test
    public void videoToMp3SavesTheSoundAtTheChosenBitRate() throws Exception {
        ActivityController<VideoToMP3Activity> controller = open(VideoToMP3Activity.class, R.id.btn_home_mp3);
        VideoToMP3Activity tool = controller.get();
        assertTrue(tool.findViewById(R.id.btn_medium).isSelected());
        tool.findViewById(R.id.btn_high).performClick();
        assertTrue(tool.findViewById(R.id.btn_high).isSelected());
        tool.findViewById(R.id.btn_export).performClick();
        Intent toShare = shadowOf(tool).getNextStartedActivity();
        assertEquals(3, codingType(toShare));
        String mp3 = save(toShare);
        assertEquals("trip.mp3", new File(mp3).getName());
        assertEquals("mp3,320000", probe(mp3, "stream=codec_name,bit_rate"));
        assertEquals(4.0, Double.parseDouble(probe(mp3, "format=duration")), 0.2);
    }

    @Test
    public void speedSavesTheClipAtTheChosenRate() throws Exception {
        for (int progress : new int[]{30, 10}) {
            ActivityController<SpeedActivity> controller = open(SpeedActivity.class, R.id.btn_home_speed);
            SpeedActivity tool = controller.get();
            SeekBar seekBar = tool.findViewById(R.id.seek_bar);
            seekBar.setProgress(progress);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertEquals(progress == 30 ? "2.0X" : "1/2.0X", ((TextView) tool.findViewById(R.id.play_rate_txt)).getText().toString());
            assertEquals(progress == 30 ? "0:02" : "0:08", ((TextView) tool.findViewById(R.id.txt_total_time)).getText().toString());
            tool.findViewById(R.id.btn_export).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
            Intent toShare = shadowOf(tool).getNextStartedActivity();
            assertEquals(4, codingType(toShare));
            double seconds = Double.parseDouble(probe(save(toShare), "format=duration"));
            assertEquals(progress == 30 ? 2.0 : 8.0, seconds, 0.3);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void speedBarMapsItsStepsToRatesAndBackGoesHome() throws Exception {
        SpeedActivity tool = open(SpeedActivity.class, R.id.btn_home_speed).get();
        SeekBar seekBar = tool.findViewById(R.id.seek_bar);
        TextView rate = tool.findViewById(R.id.play_rate_txt);
        String[] expected = {"1/3.0X", "1/2.5X", "1.0X", "1.5X"};
        int[] steps = {0, 5, 20, 25};
        for (int i = 0; i < steps.length; i++) {
            seekBar.setProgress(steps[i]);
            assertEquals(expected[i], rate.getText().toString());
        }
        tool.findViewById(R.id.btn_back).performClick();
        assertTrue(tool.isFinishing());
    }
}
