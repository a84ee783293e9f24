/*
 * Plays one video in the VideoPlayer widget. The source comes from the "video_url" and "isOnline"
 * intent extras read in onCreate. onCreate must bind both views before initializePlayer runs. That
 * method configures the player, attaches a fresh VideoController with the default widgets, starts
 * asynchronous preparation and, for local files, loads a tiny first-frame cover through Glide.
 * Pause, resume and destroy are forwarded to the player. Back presses reach onBackPress through
 * the dispatcher callback.
 */
package prirorex.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;

import com.android.iplayer.controller.VideoController;
import com.android.iplayer.widget.VideoPlayer;
import com.android.iplayer.widget.WidgetFactory;

import java.io.File;

import prirorex.R;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;

public class _PlayerOffActivity extends androidx.appcompat.app.AppCompatActivity {

    private VideoPlayer videoPlayer;
    private ImageView coverImage;

    /**
     * isOnline chooses between a URL string and a File as the data source, and both paths end in
     * prepareAsync. onReset runs before the new controller is attached, so the player starts from
     * a reset state.
     */
    private void initializePlayer(String videoToPlay, boolean isOnline) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.onReset();

        VideoController controller = new VideoController(videoPlayer.getContext());
        videoPlayer.setController(controller);
        WidgetFactory.bindDefaultControls(controller);
        videoPlayer.shutFullScreenOrientation();

        if (isOnline) {
            videoPlayer.setDataSource(videoToPlay);
        } else {
            // For a local path the string is wrapped in a File. Glide then decodes frame 0 of that
            // file at 20 by 20 pixels, center-cropped, into the cover view.
            videoPlayer.setDataSource(new File(videoToPlay));

            // Load the first frame of the local file as cover
            com.bumptech.glide.Glide.with(this)
                    .load(videoToPlay)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .frame(0L).centerCrop())
                    .override(20, 20)
                    .into(coverImage);
        }
        videoPlayer.prepareAsync();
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
     * The activity closes only when isBackPressed returns true; otherwise nothing happens here.
     * showAd runs before finish, so a due interstitial is shown while this activity is still on
     * screen.
     */
    public void onBackPress() {
        if (videoPlayer.isBackPressed()) {
            AdManager.showAd(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setOrientation(_PlayerOffActivity.this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videofiles_playerview);
        // Starts loading an interstitial early, so one may be ready when onBackPress calls showAd.
        AdManager.InterstitialAdMob(_PlayerOffActivity.this);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        videoPlayer = findViewById(R.id.videoPlayer);
        coverImage = findViewById(R.id.coverImage);

        Intent intent = getIntent();
        String video = intent.getStringExtra("video_url");
        // isOnline defaults to false, so a missing extra makes video_url be treated as a local
        // file path.
        boolean isOnline = intent.getBooleanExtra("isOnline",false);
        initializePlayer(video,isOnline);
        regOnBackPress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onResume();
    }
}
