/*
 * Robolectric tests of the app's first screens. launch resolves the activity that the manifest
 * marks as the launcher and builds it with the given intent. afterSplash runs that activity for
 * one second of looper time and returns the intent it started when it finished. The tests check
 * which activity comes next for a plain start and for shared text, and one of them also prints the
 * home screen's view tree.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher entry that the manifest names, with the given intent. */
    static Activity launch(Intent intent) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the caller's intent explicit for that activity and keeps its action,
        // type and extras; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }

    /** The intent the splash hands on to after its second. */
    static Intent afterSplash(Intent intent) throws Exception {
        Activity splash = launch(intent);
        // Nothing may start while the splash is still showing; the next activity only comes after
        // the delay.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        // Advances the main looper clock by one second and runs every task that falls due in that
        // time, which takes in the splash's delayed hand-off.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    /** The app's start: the launcher entry, then the screen after the splash, printed. */
    @Test
    public void splashOpensHomeAfterOneSecond() throws Exception {
        Intent next = afterSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(_MainActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is built from the very intent the splash handed on, so any extras it set
        // reach _MainActivity.
        Activity home = Robolectric.buildActivity(_MainActivity.class, next).setup().get();
        System.out.println(home.getClass().getSimpleName() + " (" + home.getTitle() + ")");
        // android.R.id.content is the frame that holds the activity's own layout, so the window
        // decor above it is left out of the print.
        print(home.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Only views with a positive id get a name; views with no id have View.NO_ID, which is -1.
        // getResourceEntryName gives the bare name, so a view with R.id.service_bar prints "
        // #service_bar".
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and other TextView subclasses show their text, while other views show their
        // content description; when both are null the quoted part is left out.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // For example, a TextView with id title and text "Hi", one level below the content frame,
        // prints as: four spaces, then TextView #title "Hi".
        System.out.println(indent + view.getClass().getSimpleName() + id + (text != null ? " \"" + text + "\"" : ""));
        if (view instanceof ViewGroup) {
            // Depth first: each child is printed in full before its next sibling, two spaces
            // deeper than its parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void sharedFacebookLinkOpensBrowserOtherTextOpensHome() throws Exception {
        // The link sits inside other words; the next activity is expected to get the whole shared
        // text, not just the URL.
        String link = "Watch https://www.facebook.com/watch/?v=1234";
        Intent next = afterSplash(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        assertEquals(_WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("rUrlTxt"));

        // A link on a host other than Facebook sends the user to the home screen instead of the
        // browser.
        next = afterSplash(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/v.mp4"));
        assertEquals(_MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
