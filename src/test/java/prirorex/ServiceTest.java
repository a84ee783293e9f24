/*
 * Robolectric tests that drive _MainActivity and _RestartService and then check the dialog, toast,
 * preferences and service queue the app leaves behind. The first test opens the service dialog
 * from two views in turn and expects its switch to refuse with a toast. The second sends two
 * broadcasts to _RestartService and expects _CBCheckService to be started, then stopped.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prirorex.service._CBCheckService;
import prirorex.service._RestartService;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Used for the preference file and for the shadow's queues of started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceDialogIsOffFromAndroid10() {
        _MainActivity home = Robolectric.buildActivity(_MainActivity.class).setup().get();
        // Both views are expected to open the same dialog, so each pass also checks that the
        // dialog from the pass before was dismissed.
        for (int view : new int[]{R.id.tile_service, R.id.service_bar}) {
            home.findViewById(view).performClick();
            // getLatestDialog returns the dialog most recently shown, so the click on the line
            // above must be what showed it.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            Switch serviceSwitch = dialog.findViewById(R.id.service_switch);
            assertFalse(serviceSwitch.isChecked());
            assertEquals(home.getString(R.string.service_off), serviceSwitch.getText().toString());

            // The expected toast text refuses the service on Android 10 and later, so the test
            // assumes Robolectric runs at such an API level.
            serviceSwitch.performClick();
            assertEquals("Copy Service Not in Android 10+", ShadowToast.getTextOfLatestToast());
            // Turning the switch on must write no "isServiceOn" key and start no service;
            // getNextStartedService returns null when its queue is empty.
            assertFalse(app.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE).contains("isServiceOn"));
            assertNull(shadowOf(app).getNextStartedService());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // AlertDialog buttons dismiss through a message posted to the main looper, so the
            // dialog only closes once the looper has been idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void restartServiceStartsAndStopsTheClipboardService() {
        // An explicit intent aimed at the receiver class, with the action it acts on; the
        // broadcast is only delivered once the main looper is idled on the next line.
        app.sendBroadcast(new Intent(app, _RestartService.class).setAction("restartService"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(_CBCheckService.class.getName(), started.getComponent().getClassName());
        // The started intent is expected to carry the action name again, as an extra under the
        // same key.
        assertEquals("restartService", started.getStringExtra("restartService"));

        app.sendBroadcast(new Intent(app, _RestartService.class).setAction("stopService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(_CBCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // getNextStartedService removes what it returns, so null here means the stop broadcast
        // started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
