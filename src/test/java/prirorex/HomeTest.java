/*
 * Checks the home screen under Robolectric: where each tile and button leads, the confirm dialog
 * on back, that the four tiles fit on screen above the service bar, the web fallback for rating,
 * and that the how-to dialog shows only on the first two launches.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The package id that the store links and the share text must name.
     */
    private static final String PACKAGE = "prirorex.fbvideos";

    private static _MainActivity home() {
        return Robolectric.buildActivity(_MainActivity.class).setup().get();
    }

    @Test
    public void tilesShareAndBack() {
        _MainActivity home = home();
        ShadowActivity shadow = shadowOf(home);
        assertEquals("Ver: 1.0", ((TextView) home.findViewById(R.id.version)).getText().toString());

        home.findViewById(R.id.tile_browser).performClick();
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(_WebActivity.class.getName(), browser.getComponent().getClassName());
        // The browser must be told explicitly, through "isServiceOn", that the service is off.
        assertTrue(browser.hasExtra("isServiceOn"));
        assertFalse(browser.getBooleanExtra("isServiceOn", true));

        home.findViewById(R.id.tile_gallery).performClick();
        assertEquals(_GalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.tile_rate).performClick();
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The first rating attempt goes to the store app's market link.
        assertEquals("market://details?id=" + PACKAGE, rate.getDataString());

        home.findViewById(R.id.share_app).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(PACKAGE));

        // Back does not close at once: it shows a confirm dialog, and only its positive button
        // finishes the activity.
        home.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(home.isFinishing());
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void allFourTilesLieOnScreenAboveTheServiceBar() {
        _MainActivity home = home();
        View window = home.getWindow().getDecorView();
        int[] at = new int[2];
        home.findViewById(R.id.service_bar).getLocationOnScreen(at);
        int serviceBarTop = at[1];
        // Each tile must have a size, lie within the window's width and end at or above the
        // service bar's top, which itself starts inside the window.
        for (int id : new int[] {R.id.tile_browser, R.id.tile_service, R.id.tile_gallery, R.id.tile_rate}) {
            View tile = home.findViewById(id);
            tile.getLocationOnScreen(at);
            assertTrue(tile.getWidth() > 0 && tile.getHeight() > 0);
            assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + tile.getWidth() <= window.getWidth());
            assertTrue(at[1] + tile.getHeight() <= serviceBarTop && serviceBarTop < window.getHeight());
        }
    }

    @Test
    public void rateFallsBackToWebAddressWhenNoStoreAnswers() {
        // checkActivities(true) makes startActivity fail for intents that nothing resolves; only
        // the http store page gets a resolver here, so the market link fails and the click must
        // fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);

        _MainActivity home = home();
        home.findViewById(R.id.tile_rate).performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void howToShowsOnTheFirstTwoLaunchesOnly() {
        for (int launch = 1; launch <= 3; launch++) {
            home();
            // Launch 1 shows one how-to dialog, launch 2 a second and launch 3 none, so the total
            // stays at 2; shown dialogs add up across the three activities.
            assertEquals(Math.min(launch, 2), countHowTo());
        }
    }

    private static int countHowTo() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only androidx AlertDialogs are counted; framework dialogs are left out.
            if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                n++;
            }
        }
        return n;
    }
}
