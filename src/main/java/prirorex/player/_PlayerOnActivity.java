/*
 * Streams a single URL with the JzvdStd player, taking the address from the "video_url" intent
 * extra. onCreate binds the views and preloads an interstitial. It then calls initializePlayer,
 * which sets up and starts playback at once and loads a small first-frame cover through Glide.
 * Back presses go through the dispatcher callback to onBackPress. Jzvd's shared playback state is
 * released in onPause.
 */
package prirorex.player;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;

import cn.jzvd.JzvdStd;
import cn.jzvd.Jzvd;

import prirorex.R;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;

public class _PlayerOnActivity extends androidx.appcompat.app.AppCompatActivity {

    private JzvdStd videoPlayer;
    private ImageView coverImage;


    /**
     * setUp takes the URL with a fixed title string, and startVideo begins playback straight away,
     * so no separate prepare step follows. The cover is frame 0 of the same URL, decoded at 20 by
     * 20 pixels.
     */
    private void initializePlayer(String videoToPlay) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.setUp(videoToPlay, "Facebook Video");
        videoPlayer.startVideo();

        // Load the first frame of the stream as cover
        com.bumptech.glide.Glide.with(this)
                .load(videoToPlay)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .frame(0L).centerCrop())
                .override(20, 20)
                .into(coverImage);
    }


    private void regOnBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        });
    }

    /**
     * When Jzvd.backPress() returns true, the press ends here and the screen stays. Otherwise it counts
     * toward AdManager's every-third-press ad, and the activity closes.
     */
    public void onBackPress() {
        if (Jzvd.backPress()) {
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

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        videoPlayer = findViewById(R.id.videoPlayer);
        coverImage = findViewById(R.id.coverImage);

        // The URL is passed straight from the intent to the player without any check.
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
        // releaseAllVideos is a static call on Jzvd, acting on its shared state rather than
        // through the videoPlayer field.
        Jzvd.releaseAllVideos();
    }
}
