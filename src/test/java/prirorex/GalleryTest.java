/*
 * Exercises the gallery of downloaded videos under Robolectric: video() writes files into the
 * "FBVideos" folder under the app's storage path, awaitGrid() waits for the folder to be read, and
 * menu() drives the long-press menu. The tests cover order by modification time, opening the
 * offline player, saving into Downloads, deleting after a confirm, sharing through the media
 * scanner, and closing.
 */
package prirorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import prirorex.player._PlayerOffActivity;
import prirorex.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** A downloaded video, made at the given time. */
    static File video(String name, long modified) throws Exception {
        File dir = new File(AppUtils.getStoragePath(RuntimeEnvironment.getApplication()) + "FBVideos");
        dir.mkdirs();
        File file = new File(dir, name);
        // Each file holds its own name's bytes, so a copy can be compared byte for byte.
        Files.write(file.toPath(), name.getBytes());
        // The modification time, in milliseconds, decides the grid's order.
        file.setLastModified(modified);
        return file;
    }

    /** Runs the main looper until the gallery has read its folder. */
    static GridView awaitGrid(_GalleryActivity gallery) {
        // Polls at most 500 times, 10 ms apart, about 5 seconds, until the progress view is gone;
        // the sleep gives work on other threads time to progress.
        for (int i = 0; i < 500 && gallery.findViewById(R.id.gallery_progress).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs any work still queued once the progress view is gone.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery.findViewById(R.id.video_grid);
    }

    private static _GalleryActivity gallery() {
        return Robolectric.buildActivity(_GalleryActivity.class).setup().get();
    }

    /** Long-presses the cell and picks the menu entry with the given title. */
    private static void menu(GridView grid, int position, String entry) {
        // The long press shows a list dialog whose items are matched by their text.
        grid.showContextMenuForChild(grid.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test instead of silently doing nothing.
        throw new AssertionError("no menu entry " + entry);
    }

    @Test
    public void listsNewestFirstAndTapOpensThePlayer() throws Exception {
        File older = video("older.mp4", 1_000_000L);
        // newer, at 2,000,000 ms, lands at position 0 and older at position 1.
        File newer = video("newer.mp4", 2_000_000L);
        _GalleryActivity gallery = gallery();
        GridView grid = awaitGrid(gallery);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getChildCount());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(_PlayerOffActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), intent.getStringExtra("video_url"));
        // The default of true makes this pass only when "isOnline" is set to false.
        assertFalse(intent.getBooleanExtra("isOnline", true));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(newer.getAbsolutePath(), shadowOf(gallery).getNextStartedActivity().getStringExtra("video_url"));
    }

    @Test
    public void noFolderLeavesTheGridEmpty() {
        // With no folder written, the grid still shows, with no cells.
        GridView grid = awaitGrid(gallery());
        assertEquals(0, grid.getChildCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void saveCopiesTheVideoIntoDownloads() throws Exception {
        File video = video("clip.mp4", 1_000_000L);
        menu(awaitGrid(gallery()), 0, "Save Video");
        // The copy keeps the file name in the public Downloads directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("Video saved to this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesFileAndCell() throws Exception {
        File keep = video("keep.mp4", 2_000_000L);
        File gone = video("gone.mp4", 1_000_000L);
        GridView grid = awaitGrid(gallery());

        // Position 1 is "gone", being older than "keep".
        menu(grid, 1, "Delete Video");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling leaves the file in place.
        assertTrue(gone.exists());

        menu(grid, 1, "Delete Video");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        // The removed cell leaves the adapter along with the file.
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** The device's scanner: it answers each scan with the file's content uri. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingScanner {
        /**
         * A fixed content uri that the share intent must carry back.
         */
        static final Uri CONTENT = Uri.parse("content://media/external/video/media/7");

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Answering at once, on the calling thread, lets the share finish within the menu
            // click.
            callback.onScanCompleted(paths[0], CONTENT);
        }
    }

    @Test
    @Config(shadows = CompletingScanner.class)
    public void shareSendsTheScannedVideo() throws Exception {
        video("clip.mp4", 1_000_000L);
        _GalleryActivity gallery = gallery();
        menu(awaitGrid(gallery), 0, "Share Video");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(CompletingScanner.CONTENT, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(gallery.getString(R.string.share_video_text), send.getStringExtra(Intent.EXTRA_TEXT));
        // Only the chooser is started; no second activity follows it.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void exitAndUpButtonClose() throws Exception {
        video("clip.mp4", 1_000_000L);
        _GalleryActivity gallery = gallery();
        menu(awaitGrid(gallery), 0, "Exit");
        assertTrue(gallery.isFinishing());

        gallery = gallery();
        // android.R.id.home is the action bar's up button.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }
}
