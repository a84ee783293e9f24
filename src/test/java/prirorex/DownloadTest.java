/*
 * Drives a video download end to end under Robolectric: a MockWebServer serves the video, the
 * browser activity is told its page loaded the server's URL, and a click on the dialog's download
 * control starts _DownloadServiceX, which the helper runs by hand. Results are read back from
 * toasts, the saved file, the served request, the posted notification and the error broadcast.
 * Each test gets a fresh server and browser from openVideo, and the server is shut down
 * afterwards.
 */
package prirorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import prirorex.download._DownloadBody;
import prirorex.download._DownloadInfo;
import prirorex.download._DownloadListener;
import prirorex.download._DownloadServiceX;
import prirorex.download._NotifyConstants;
import prirorex.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String NAME = "123456789012345";
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<_WebActivity> browser;
    private _WebActivity web;

    @Before
    public void openVideo() throws Exception {
        server.start();
        browser = Robolectric.buildActivity(_WebActivity.class, WebTest.shared("https://www.facebook.com/watch/?v=42")).setup();
        web = browser.get();
        play("/v/" + NAME + "_n.mp4?x=1");
    }

    /** The page plays the server's video at this path. */
    private void play(String path) {
        // Reporting the resource load through the page's WebViewClient is how the activity learns
        // of the playing video; idling then runs any main-thread work it queued.
        WebTest.client(web).onLoadResource(WebTest.webView(web), server.url(path).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private File target() {
        return new File(AppUtils.getStoragePath(app) + "FBVideos/" + NAME + ".mp4");
    }

    /** Clicks the dialog's download control and runs the service that the click started. */
    private Intent download() {
        web.dialog.findViewById(R.id.downl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent from Robolectric's queue and is null when the
        // click started nothing; Robolectric only records started services, so the service is
        // created and given one start command here.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(_DownloadServiceX.class, started).create().startCommand(0, 1);
        }
        return started;
    }

    /** Runs the main looper until a toast other than the start's shows. */
    private String awaitResultToast() throws InterruptedException {
        // The download finishes off the test thread, so the looper is idled and the thread slept
        // in turns, at most 400 times 25 ms, about 10 seconds; past that the start toast comes
        // back and the caller's check fails on it.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            if (!"Starting download...".equals(toast)) {
                return toast;
            }
            Thread.sleep(25);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadWritesTheServersBytes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        byte[] bytes = new byte[50_000];
        // A fixed seed gives the same 50,000 bytes on every run.
        new java.util.Random(7).nextBytes(bytes);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        // Back from another screen: the browser still hears the download's broadcasts.
        browser.pause().resume();
        // Exactly one COMPLETE receiver after pause and resume: a second registration would make
        // it two.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(_NotifyConstants.COMPLETE)).size());

        Intent started = download();
        assertEquals(_DownloadServiceX.class.getName(), started.getComponent().getClassName());
        // From "/v/123456789012345_n.mp4?x=1" the name keeps the digits and ".mp4": the "_n"
        // marker and the query are dropped.
        assertEquals(NAME + ".mp4", started.getStringExtra("file_name"));
        assertEquals(target().getPath(), started.getStringExtra("des_path"));
        assertEquals("Starting download...", ShadowToast.getTextOfLatestToast());

        assertEquals("Download Completed", awaitResultToast());
        // The served path still carries the query, so the link was fetched exactly as played.
        assertEquals("/v/" + NAME + "_n.mp4?x=1", server.takeRequest().getPath());
        assertArrayEquals(bytes, Files.readAllBytes(target().toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" holds the notification's main text, read from the notification posted
        // under id 9001.
        assertEquals("Download completed.", shadowOf(nm).getNotification(9001).extras.getString("android.text"));
    }

    @Test
    public void serverErrorEndsInDownloadFailed() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        download();
        // A 404 ends in the failure toast and leaves no file at the target.
        assertEquals("Download Failed", awaitResultToast());
        assertFalse(target().exists());
        // The broadcast's payload crosses processes as a parcel: the message must survive it.
        Intent error = shadowOf(app).getBroadcastIntents().stream().filter(i -> _NotifyConstants.ERROR.equals(i.getAction())).findFirst().get();
        Parcel parcel = Parcel.obtain();
        ((_DownloadInfo) error.getParcelableExtra("download")).writeToParcel(parcel, 0);
        // Rewinding to 0 is needed, else createFromParcel would start reading past the written
        // data.
        parcel.setDataPosition(0);
        // "HTTP 404" is the status code with its prefix, and it must come back unchanged from the
        // parcel.
        assertEquals("HTTP 404", _DownloadInfo.CREATOR.createFromParcel(parcel).getMessage());
    }

    @Test
    public void videoWithoutTheNameMarkerIsSavedInTheFolder() throws Exception {
        play("/v/clip.mp4");
        server.enqueue(new MockResponse().setBody("video"));
        File saved = new File(download().getStringExtra("des_path"));
        assertEquals("Download Completed", awaitResultToast());
        // A link without the "_n" marker gets a name this test does not fix, so only the folder
        // and the content are checked.
        assertEquals(target().getParentFile(), saved.getParentFile());
        assertEquals("video", new String(Files.readAllBytes(saved.toPath())));
    }

    /** A chunked body has no length (-1), an empty one 0: both read through, reporting no percent outside 0 to 100. */
    @Test
    public void bodyOfUnknownOrZeroLengthReadsWithoutFalseProgress() throws Exception {
        for (String content : new String[]{"video", ""}) {
            List<Integer> reported = new ArrayList<>();
            // Lengths -1 and 0 run through the same loop; a null executor stands where a
            // main-thread one would be passed.
            _DownloadBody body = new _DownloadBody(ResponseBody.create(null, content.isEmpty() ? 0 : -1, new Buffer().writeUtf8(content)), null, new _DownloadListener() {
                @Override public void onProgress(int progress) { reported.add(progress); }
                @Override public void onFinish(File file) { }
                @Override public void onFailed(String errorInfo) { }
            });
            // Reading the source to its end drives every progress report that lands in reported.
            assertEquals(content, body.source().readUtf8());
            for (int progress : reported) {
                assertTrue(progress >= 0 && progress <= 100);
            }
        }
    }

    @Test
    public void existingFileAndBlockedExtensionStartNothing() throws Exception {
        target().getParentFile().mkdirs();
        Files.write(target().toPath(), new byte[]{1});
        // null: the existing file stopped the click from starting any service.
        assertNull(download());
        assertEquals(NAME + ".mp4 already exists", ShadowToast.getTextOfLatestToast());

        // A ".zip" link is refused by downloadSM itself, with a toast and no service started.
        web.downloadSM("https://video.xx.fbcdn.net/v/files/archive.zip", "archive");
        assertEquals("Download blocked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationPromptShowsOnceThenPermissionIsAskedDirectly() {
        // The first click, with no consent stored, shows the explaining prompt before any
        // permission request.
        web.dialog.findViewById(R.id.downl).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(web).getLastRequestedPermission());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores "notify_perm" as true and only then asks for POST_NOTIFICATIONS.
        assertTrue(app.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE).getBoolean("notify_perm", false));
        ShadowActivity.PermissionsRequest first = shadowOf(web).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, first.requestedPermissions[0]);

        int dialogs = ShadowDialog.getShownDialogs().size();
        web.dialog.findViewById(R.id.downl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag stored, a second click shows no new dialog and asks for the permission
        // again directly.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotSame(first, shadowOf(web).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }
}
