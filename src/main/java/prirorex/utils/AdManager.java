/*
 * Loads and shows Google Mobile Ads banners and interstitials through static state shared by every
 * activity. InterstitialAdMob fills a single interstitial slot, which is emptied and reloaded when
 * the ad is dismissed. showAd and showLimitedAd read a counter stored as "AdCount" in "MyAppFile".
 * They show an ad only when the count is a multiple of 3 (or 3 × multiplier) and at least 40
 * seconds have passed since the last one. The banner slot holds the latest banner, so callers must
 * forward their lifecycle events.
 */
package prirorex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {

    /**
     * Static, so only the most recently set banner is paused, resumed or destroyed.
     */
    private static AdView bannerAd;
    /**
     * Null until a load completes and again after a dismissal; showAd treats null as "not ready"
     * and starts a reload.
     */
    private static InterstitialAd interstitialAd;


    /**
     * Kept only in memory, so it resets to 0 in each new process and the first ad after launch is
     * never held back by the cooldown. AdCount, by contrast, survives restarts.
     */
    private static long lastAdTime = 0; // Track the last time an ad was shown

    // Helper method to get ad count from SharedPreferences
    private static int getAdCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE);
        // Defaults to 1 when nothing is stored. Under showAd, the first two calls see 1 and 2 and
        // store 2 and 3; the third call sees 3, which is divisible by 3.
        return prefs.getInt("AdCount", 1);
    }

    // Helper method to set ad count in SharedPreferences
    private static void setAdCount(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AdCount", count);
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next getAdCount sees it.
        editor.apply();
    }

    // Helper method to calculate banner size based on the window layout
    private static AdSize buildAdSize(Activity activity, FrameLayout adPlaceHolder) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float density = displayMetrics.density;
        // A placeholder that has not been laid out reports width 0, so the display width is used
        // instead. Dividing pixels by density gives dp: 1080 px at density 2.75 rounds to 393 dp.
        int adWidthPixels = adPlaceHolder.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = displayMetrics.widthPixels;
        }

        int adWidth = Math.round(adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    // Check if enough time has passed since the last ad
    private static boolean isAdCooldownOver(long currentTime) {
        return (currentTime - lastAdTime) >= 40000; // 40 seconds in milliseconds
    }

    // Adaptive Banner Ad
    public static void AdaptBannerAdMob(final Activity activity, final FrameLayout adPlaceHolder) {
        // Posting defers the work until queued layout has had a chance to run, so the placeholder
        // may report a measured width.
        adPlaceHolder.post(new Runnable() {
            @Override
            public void run() {
                bannerAd = new AdView(activity);
                bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                // Clearing the placeholder first means repeated calls replace the banner instead
                // of stacking banners.
                adPlaceHolder.removeAllViews();
                adPlaceHolder.addView(bannerAd);
                bannerAd.setAdSize(buildAdSize(activity, adPlaceHolder));
                bannerAd.loadAd(new AdRequest.Builder().build());
                // The placeholder's visibility follows the load result: hidden on failure, shown
                // on success.
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adPlaceHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        adPlaceHolder.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    // Regular Banner Ad
    public static void BannerAdMob(AdView adView) {
        // Overwrites the shared banner slot, so later lifecycle calls apply to this view.
        bannerAd = adView;
        bannerAd.loadAd(new AdRequest.Builder().build());
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
    }

    // Load Interstitial Ad
    public static void InterstitialAdMob(Activity activity) {
        // The activity passed in is captured and reused for the reload after dismissal. A failed
        // load leaves the slot as it was.
        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                interstitialAd = loadedAd;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        InterstitialAdMob(activity); // Reload the ad after dismissal
                    }
                });
            }
        });
    }

    // Show Ad every 3 Clicks with a gap of 40 seconds
    public static void showAd(Activity activity) {
        long currentTime = System.currentTimeMillis();
        int adCount = getAdCount(activity);

        // Worked cases. Count 3, cooldown over, ad ready: the ad shows and the count resets to 1.
        // Count 3 with the cooldown still running: the count goes to 4, so the next chance comes
        // at 6. Count 3, cooldown over, no ad: a reload is started and the count stays at 3, so
        // the next call tries again.
        if ((adCount % 3 == 0) && isAdCooldownOver(currentTime)) {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                lastAdTime = currentTime;
                setAdCount(activity, 1);  // Reset ad count to 1 after showing ad
            } else {
                InterstitialAdMob(activity);
            }
        } else {
            setAdCount(activity, adCount + 1);
        }
    }

    // Show Ad every N button clicks, where N = 3 * multiplier
    public static void showLimitedAd(Activity activity, int multiplier) {
        long currentTime = System.currentTimeMillis();
        int adCount = getAdCount(activity);

        // Uses the same counter and cooldown as showAd, but with period 3 × multiplier. A
        // multiplier of 2 shows when the count reaches 6 and then resets it to 1. A multiplier of
        // 0 makes the modulus throw ArithmeticException.
        if ((adCount % (3 * multiplier) == 0) && isAdCooldownOver(currentTime)) {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                lastAdTime = currentTime;
                setAdCount(activity, 1);  // Reset ad count to 1 after showing ad
            } else {
                InterstitialAdMob(activity);
            }
        } else {
            setAdCount(activity, adCount + 1);
        }
    }

    /**
     * Destroys and clears the banner slot; onPause and onResume then do nothing until a new banner
     * is set.
     */
    public static void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    public static void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    public static void onResume() {
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
