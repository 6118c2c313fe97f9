/*
 * End-to-end Robolectric tests of the home screen, gallery picker, editor and save screen, plus
 * helpers shared with the other tests. Videos is a fake media provider that answers MediaStore
 * queries from static row lists, which video() and the tests fill. pick() drives GalleryActivity
 * and returns its result intent, which is then handed to the activity that started it. share()
 * waits for ShareActivity to show that saving is done. ShareActivity.editProject is a static that
 * the tests either set before the save screen starts or read afterwards, and idle() is how the
 * tests let posted work run.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.VideoProgressView;

import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main path: home, the picker, the editor and the save.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The device's videos (path, date, length) and tracks, as MediaStore lists them.
     */
    public static class Videos extends ContentProvider {
        /**
         * These static lists are shared across tests in the process, so a test that needs a known
         * set clears them first. Each row holds path, date and length, in that order.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * Audio queries always get these columns, whatever the caller asks for, because the track
         * rows are written in this order.
         */
        static final String[] TRACK_COLUMNS = {"_id", "title", "artist", "_data", "duration", "_size", "is_music"};
        static final List<Object[]> tracks = new ArrayList<>();
        static final List<Object[]> photos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The Uri path chooses the list: a path containing "audio" reads tracks, otherwise one
            // containing "video" reads rows, and anything else reads photos. A row whose size
            // differs from the column count makes addRow throw.
            boolean audio = uri.getPath().contains("audio");
            MatrixCursor cursor = new MatrixCursor(audio ? TRACK_COLUMNS : columns);
            for (Object[] row : audio ? tracks : uri.getPath().contains("video") ? rows : photos) {
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Nothing is stored: insert returns the given Uri, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return uri;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A second of one colour at 10 frames a second, 640x480, with a tone, put in MediaStore. */
    private File video(String colour, long date) throws Exception {
        // The file is named after the colour, so each colour can be used once in a test. The row
        // records the given date and a length of 1000 ms.
        File file = MediaLibraryTest.ffmpeg(folder.newFile(colour + ".mp4"), "-f", "lavfi", "-i",
                "color=" + colour + ":size=640x480:rate=10:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
                "-shortest", "-pix_fmt", "yuv420p");
        Videos.rows.add(new Object[]{file.getPath(), date, 1000L});
        return file;
    }

    /**
     * FileProvider keeps the storage root it first saw for the process; each test has its own.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static sCache map by reflection. Clearing it makes the next
        // lookup rebuild its roots from the current test's storage.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static void idle(long ms) throws InterruptedException {
        // Sleeps 10 ms of wall time, then advances the main looper by 10 ms, until ms of wall time
        // have passed. This lets both background threads and posted or delayed main-thread work
        // run.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static View holderView(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks in the gallery that the intent opens, and gives back its result. */
    private static Intent pick(Intent opened, int... positions) throws Exception {
        // The gallery is built from the intent the caller's activity started, and the grid cells
        // are tapped in the given order.
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, opened).setup().get();
        idle(50);
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        for (int position : positions) {
            holderView(grid, position).findViewById(R.id.studio_media_layout).performClick();
        }
        gallery.findViewById(R.id.btn_next).performClick();
        // Next must finish the gallery. Its result intent is returned for the caller to pass to
        // receiveResult.
        assertTrue(gallery.isFinishing());
        return shadowOf(gallery).getResultIntent();
    }

    private static void drag(RecyclerView list, View item, float toX) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Presses at the item's centre and long-clicks to start the drag. It then makes ten moves
        // along the row, each a tenth of the way to toX and 20 ms apart, releases at 300 ms and
        // waits 1.2 s for the list to settle.
        float y = item.getTop() + item.getHeight() / 2f, x = item.getLeft() + item.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        item.performLongClick();
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, toX, y, 0));
        idle(1200);
    }

    /** The colour in the middle of what the view shows. */
    public static int centre(View view) {
        // Draws the view off-screen and reads its middle pixel. For a 100x60 view that pixel is
        // (50,30).
        Bitmap shot = EditBarTest.draw(view);
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    /** Opens the ShareActivity that the intent starts, and waits until it has saved. */
    static ShareActivity share(Intent toShare) throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        // Waits up to 300 rounds of 100 ms, about 30 s, for share_content_layout to become
        // visible. It returns even if that never happens, leaving the failure to the test's
        // asserts.
        for (int i = 0; i < 300 && share.findViewById(R.id.share_content_layout).getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        return share;
    }

    @Test
    public void pickedClipsPlayReorderAndSaveAsOneMovie() throws Exception {
        // Registers Videos under the "media" authority so the gallery's MediaStore queries reach
        // it.
        Robolectric.setupContentProvider(Videos.class, "media");
        Videos.rows.clear();
        // The dates 3000, 2000 and 1000, and the photo's 500, are expected to put red, blue,
        // yellow and the green photo at grid positions 0 to 3, newest first. The check on position
        // 3 relies on this.
        video("red", 3000);
        video("blue", 2000);
        video("yellow", 1000);
        Videos.photos.clear();
        Videos.photos.add(new Object[]{MediaLibraryTest.ffmpeg(folder.newFile("photo.png"), "-f", "lavfi", "-i",
                "color=0x00FF00:size=64x64", "-frames:v", "1").getPath(), 500L});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_home_edit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, edit).setup().get();
        idle(300);
        assertColour(0xFF00FF00, centre(holderView(gallery.findViewById(R.id.recycler_view), 3).findViewById(R.id.img_studio_icon)));
        // Picking positions 0 and 1 gives red and then blue. Home starts the editor with that
        // result.
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, pick(edit, 0, 1));
        VideoActivity editor = Robolectric.buildActivity(VideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // After 1.3 s the clock must read 0:01 of 0:02, and only then is playback paused.
        idle(1300);
        TextView now = editor.findViewById(R.id.txt_now_time);
        assertEquals("0:01", now.getText().toString());
        assertEquals("0:02", ((TextView) editor.findViewById(R.id.txt_total_time)).getText().toString());
        editor.getPlayView().pause();

        RecyclerView timeline = editor.findViewById(R.id.recycler_view);
        assertColour(Color.RED, centre(holderView(timeline, 1).findViewById(R.id.part_img)));
        View first = holderView(timeline, 1), second = holderView(timeline, 2);
        // Dragging the blue cell onto the red cell's left edge must swap them. Both the progress
        // view's first part and the timeline thumbnails must follow.
        drag(timeline, second, first.getLeft());
        VideoProgressView progress = editor.findViewById(R.id.video_progress_view);
        assertTrue(progress.getPartShowList().get(0).getVideo().getPlayerCore().getPath().endsWith("blue.mp4"));
        assertColour(Color.BLUE, centre(holderView(timeline, 1).findViewById(R.id.part_img)));
        assertColour(Color.RED, centre(holderView(timeline, 2).findViewById(R.id.part_img)));

        // Position 3, after the two clips, holds the add button. Picking grid position 2 appends
        // the yellow clip and brings the total to 0:03.
        holderView(timeline, 3).findViewById(R.id.btn_add_video).performClick();
        Intent add = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(add, Activity.RESULT_OK, pick(add, 2));
        assertEquals("0:03", ((TextView) editor.findViewById(R.id.txt_total_time)).getText().toString());
        idle(300);
        assertColour(Color.YELLOW, centre(holderView(timeline, 3).findViewById(R.id.part_img)));

        editor.findViewById(R.id.btn_watermark).performClick();
        // Accepting the watermark dialog must hide the watermark button.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancel_agree).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.btn_watermark).getVisibility());

        editor.findViewById(R.id.btn_save).performClick();
        Dialog quality = ShadowDialog.getLatestDialog();
        quality.findViewById(R.id.video_dpi_layout).performClick();
        PopupWindow sizes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = sizes.getContentView().findViewById(R.id.list_view);
        assertEquals("320P", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.video_dpi_txt)).getText().toString());
        // About 0.2 MB: 541 kbit/s for under 3 s.
        assertEquals("0.00M", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.video_size_txt)).getText().toString());
        // Choosing row 1 and exporting must start ShareActivity and finish the editor.
        list.getAdapter().getView(1, null, list).performClick();
        quality.findViewById(R.id.btn_export).performClick();
        Intent toShare = shadowOf(editor).getNextStartedActivity();
        assertTrue(editor.isFinishing());

        ShareActivity share = share(toShare);
        TextView percent = share.findViewById(R.id.save_progress_text);
        // The output path comes from the static project that the save screen worked on. The label
        // in front of it ends in a full-width colon.
        String movie = ShareActivity.editProject.getOutputPath();
        assertEquals("Save to ：" + movie, ((TextView) share.findViewById(R.id.txt_save_done)).getText().toString());
        assertTrue(percent.getText().toString(), percent.getText().toString().startsWith("100"));
        VideoGrabber saved = new VideoGrabber(movie);
        // Height 320 for the 320P choice, with width 426 from the 4:3 source (320 × 4 / 3 =
        // 426.67). Frames 10, 40 and 70 must show blue, red and yellow, following the reordered
        // timeline.
        assertEquals(426, saved.getImageWidth());
        assertEquals(320, saved.getImageHeight());
        assertEquals(2700, saved.getLengthInTime(), 100);
        assertColour(Color.BLUE, frame(saved, 10).getPixel(213, 160));
        assertColour(Color.RED, frame(saved, 40).getPixel(213, 160));
        Bitmap last = frame(saved, 70);
        assertColour(Color.YELLOW, last.getPixel(213, 160));
        assertColour(Color.YELLOW, last.getPixel(390, 300));
        saved.release();

        // Back on the save screen must reopen the editor on the same project, which still totals
        // 0:03.
        share.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        Intent back = shadowOf(share).getNextStartedActivity();
        ActivityController<VideoActivity> again = Robolectric.buildActivity(VideoActivity.class, back).setup();
        assertEquals("0:03", ((TextView) again.get().findViewById(R.id.txt_total_time)).getText().toString());
        again.pause().stop().destroy();
    }

    @Test
    public void aSaveThatCannotBeWrittenEndsWithAMessage() throws Exception {
        // A file stands where the app's folder goes, so no movie can be written there.
        File appFolder = new File(Environment.getExternalStorageDirectory(), "Movie Editor");
        appFolder.getParentFile().mkdirs();
        assertTrue(appFolder.createNewFile());
        // The save screen is given a project directly through the static editProject: one red clip
        // from frame 0 to two frames before the last. It is then started without an intent.
        PlayerCore core = new PlayerCore();
        core.setPath(video("red", 0).getPath());
        ShareActivity.editProject = new VideoProject();
        ShareActivity.editProject.addClip(new VideoClip(core, 0, core.getTotalFrameNumber() - 2));
        Robolectric.buildActivity(ShareActivity.class).setup();
        // Waits up to 100 rounds of 50 ms for any toast, which must then read "Save failed".
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            idle(50);
        }
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedMovieIsPlayedAndSharedThroughTheFileProvider() throws Exception {
        // Clears the cached roots first so the content Uri is built for this test's external
        // storage.
        forgetFileProviderRoots();
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Installing this package makes its share button target it. The first press must show a
        // dialog and start nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        PlayerCore core = new PlayerCore();
        core.setPath(video("red", 0).getPath());
        ShareActivity.editProject = new VideoProject();
        ShareActivity.editProject.addClip(new VideoClip(core, 0, core.getTotalFrameNumber() - 2));
        ShareActivity share = share(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));

        share.findViewById(R.id.video_save_done_play).performClick();
        Intent play = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The expected Uri is the output file in provider form: the authority, the external root
        // name, the app folder with its space escaped as %20, then the file name.
        assertEquals("content://mobi.alriro.mymovietext/external/Movie%20Editor/"
                + new File(ShareActivity.editProject.getOutputPath()).getName(), play.getDataString());
        assertEquals("video/*", play.getType());

        share.findViewById(R.id.btn_share_more).performClick();
        Intent more = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, more.getAction());
        // The generic share must send the same Uri that the player got.
        assertEquals(play.getData(), more.getParcelableExtra(Intent.EXTRA_STREAM));

        share.findViewById(R.id.btn_share_ins).performClick();
        FrameLayout dialog = share.findViewById(R.id.dialog);
        assertEquals(1, dialog.getChildCount());
        assertNull(shadowOf(share).getNextStartedActivity());
        // The dialog's copy button must start an intent for the installed package. After 600 ms
        // the dialog must be gone.
        dialog.findViewById(R.id.btn_dialog_copy).performClick();
        assertEquals("com.instagram.android", shadowOf(share).getNextStartedActivity().getPackage());
        idle(600);
        assertEquals(0, dialog.getChildCount());

        // Once the sysconfig hashtag preference holds "n", the same press must go straight to a
        // SEND intent for the package and show no dialog.
        PreferencesUtil.putString(share, "sysconfig", "hashtag", "n");
        share.findViewById(R.id.btn_share_ins).performClick();
        Intent instagramShare = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, instagramShare.getAction());
        assertEquals("com.instagram.android", instagramShare.getPackage());
        assertEquals(0, dialog.getChildCount());
    }
}
