/*
 * Checks both video players under Robolectric: the streaming player opened from the browser
 * dialog's play button and the offline player opened from a gallery cell. Each must load its
 * source, close on back while adding one to the ad counter, and let the player consume back first
 * once it has taken it, as in fullscreen.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.android.iplayer.widget.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import prirorex.player._PlayerOffActivity;
import prirorex.player._PlayerOnActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static _PlayerOnActivity streamFromDialog() {
        _WebActivity web = WebTest.open(WebTest.shared("https://www.facebook.com/watch/?v=42"));
        WebTest.playVideo(web);
        web.dialog.findViewById(R.id.play).performClick();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(WebTest.VIDEO, intent.getStringExtra("video_url"));
        // The stream is marked online; the default of false means the extra must be set to true.
        assertTrue(intent.getBooleanExtra("isOnline", false));
        return Robolectric.buildActivity(_PlayerOnActivity.class, intent).setup().get();
    }

    @Test
    public void streamPlaysTheVideosLinkAndBackCloses() {
        _PlayerOnActivity player = streamFromDialog();
        JzvdStd jzvd = player.findViewById(R.id.videoPlayer);
        // The player's current URL must be the exact link the dialog passed on.
        assertEquals(WebTest.VIDEO, jzvd.jzDataSource.getCurrentUrl());
        assertEquals(Jzvd.STATE_PREPARING, jzvd.state);

        player.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(player.isFinishing());
        // Closing counts one AdManager press: the counter goes from its default 1 to 2.
        assertEquals(2, AdsTest.adCount(player));
    }

    /** Taps the gallery's only cell, a video that the media player knows. */
    private static _PlayerOffActivity playFromGallery(File video) {
        // MediaInfo(5000, 0) declares a 5,000 ms clip with no preparation delay, so the shadow
        // player can prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        _GalleryActivity gallery = Robolectric.buildActivity(_GalleryActivity.class).setup().get();
        GalleryTest.awaitGrid(gallery);
        GridView grid = gallery.findViewById(R.id.video_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(_PlayerOffActivity.class, intent).setup().get();
    }

    @Test
    public void localFilePlaysAndBackCloses() throws Exception {
        File video = GalleryTest.video("clip.mp4", 1000);
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the MediaPlayer the activity builds, for the
        // checks below.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);

        _PlayerOffActivity player = playFromGallery(video);
        // Idling lets the queued preparation complete before the player's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(video.getAbsolutePath()), created[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());

        player.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(2, AdsTest.adCount(player));
    }

    @Test
    public void playersKeepBackWhenTheyTakeIt() throws Exception {
        _PlayerOnActivity stream = streamFromDialog();
        ((JzvdStd) stream.findViewById(R.id.videoPlayer)).gotoFullscreen();
        // In fullscreen the first back is consumed by the player and only the second closes the
        // activity.
        stream.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(stream.isFinishing());
        stream.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(stream.isFinishing());

        File video = GalleryTest.video("clip.mp4", 1000);
        _PlayerOffActivity local = playFromGallery(video);
        VideoPlayer videoPlayer = local.findViewById(R.id.videoPlayer);
        // After a tap, the local player takes the first back in the same way.
        videoPlayer.performClick();
        local.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(local.isFinishing());
        local.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(local.isFinishing());
    }
}
