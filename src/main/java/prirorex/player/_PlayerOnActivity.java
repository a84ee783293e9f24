package prirorex.player;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.o_2;

import cn.jzvd.JzvdStd;
import cn.jzvd.u_2;

import com.bumptech.glide.k_2;

import prirorex.R;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;

/**
 * Streams the "video_url" extra with JzvdStd. Playback starts as soon as the view is set up,
 * before the cover request is made.
 */
public class _PlayerOnActivity extends androidx.appcompat.app.c_2 {

    private JzvdStd videoPlayer;
    private ImageView coverImage;


    private void initializePlayer(String videoToPlay) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.setVisibility(View.VISIBLE);
        // setUp must come before startVideo. The title passed here is the same for every source.
        videoPlayer.setUp(videoToPlay, "Facebook Video");
        videoPlayer.startVideo();

        // Load the first frame of the stream as cover
        k_2<Drawable> drawableRequestBuilder =
                com.bumptech.glide.b_2.m(this)
                        .i(videoToPlay)
                        .b(new z.g_2()
                                .k(0L).d())
                        .V(20, 20);
        drawableRequestBuilder.w0(coverImage);
    }


    private void regOnBackPress() {
        a().addCallback(this, new o_2(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        });
    }

    /**
     * When u_2.a() returns true, the press ends here and the screen stays. Otherwise it counts
     * toward AdManager's every-third-press ad, and the activity closes.
     */
    public void onBackPress() {
        if (u_2.a()) {
            return;
        }
        AdManager.showAd(_PlayerOnActivity.this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setOrientation(_PlayerOnActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_playerview);
        AdManager.InterstitialAdMob(_PlayerOnActivity.this);

        if (x() != null)
            x().hide();

        videoPlayer = findViewById(R.id.videoPlayer);
        coverImage = findViewById(R.id.coverImage);

        initializePlayer(getIntent().getStringExtra("video_url"));
        regOnBackPress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.destroyDrawingCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Videos are released rather than paused, and this class has no onResume, so nothing here
        // restarts playback after a pause.
        u_2.releaseAllVideos();
    }
}
