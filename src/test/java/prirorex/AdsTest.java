/*
 * Checks the app's ads under Robolectric: the home banner's holder is hidden once its load fails,
 * and AdManager's press counter, stored as "AdCount" in the "MyAppFile" preferences, climbs by one
 * a press until the press due to show an interstitial, where it stops.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prirorex.utils.AdManager;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void homeBannerHolderHidesWhenTheLoadFails() {
        _MainActivity home = Robolectric.buildActivity(_MainActivity.class).setup().get();
        // Running the queued main-thread work lets the banner's failure reach the holder before
        // its visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.banner_main).getVisibility());
    }

    static int adCount(Activity activity) {
        // A missing key reads as 1, so the count starts at 1 before any press.
        return activity.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE).getInt("AdCount", 1);
    }

    @Test
    public void everyThirdPressWaitsForAnInterstitial() {
        Activity activity = Robolectric.buildActivity(_GalleryActivity.class).setup().get();
        AdManager.showAd(activity);
        assertEquals(2, adCount(activity));
        AdManager.showAd(activity);
        assertEquals(3, adCount(activity));
        AdManager.showAd(activity);
        assertEquals(3, adCount(activity));
    }

    @Test
    public void limitedAdWaitsForTheSixthPress() {
        Activity activity = Robolectric.buildActivity(_GalleryActivity.class).setup().get();
        for (int expected = 2; expected <= 6; expected++) {
            AdManager.showLimitedAd(activity, 2);
            assertEquals(expected, adCount(activity));
        }
        // With 2 passed, the count climbs from 1 to 6 over five presses, and the sixth press holds
        // it at 6.
        AdManager.showLimitedAd(activity, 2);
        assertEquals(6, adCount(activity));
    }
}
