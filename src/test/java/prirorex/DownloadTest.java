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

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import prirorex.download._DownloadServiceX;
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
        // The page plays the server's video; the browser turns its https link into http.
        String video = server.url("/v/" + NAME + "_n.mp4?x=1").toString().replaceFirst("^http:", "https:");
        WebTest.client(web).onLoadResource(WebTest.webView(web), video);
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
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(_DownloadServiceX.class, started).create().startCommand(0, 1);
        }
        return started;
    }

    /** Runs the main looper until a toast other than the start's shows. */
    private String awaitResultToast() throws InterruptedException {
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
        new java.util.Random(7).nextBytes(bytes);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        // Back from another screen: the browser still hears the download's broadcasts.
        browser.pause().resume();

        Intent started = download();
        assertEquals(_DownloadServiceX.class.getName(), started.getComponent().getClassName());
        assertEquals(NAME + ".mp4", started.getStringExtra("file_name"));
        assertEquals(target().getPath(), started.getStringExtra("des_path"));
        assertEquals("Starting download...", ShadowToast.getTextOfLatestToast());

        assertEquals("Download Completed", awaitResultToast());
        assertEquals("/v/" + NAME + "_n.mp4?x=1", server.takeRequest().getPath());
        assertArrayEquals(bytes, Files.readAllBytes(target().toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download completed.", shadowOf(nm).getNotification(9001).extras.getString("android.text"));
    }

    @Test
    public void serverErrorEndsInDownloadFailed() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        download();
        assertEquals("Download Failed", awaitResultToast());
        assertFalse(target().exists());
    }

    @Test
    public void existingFileAndBlockedExtensionStartNothing() throws Exception {
        target().getParentFile().mkdirs();
        Files.write(target().toPath(), new byte[]{1});
        assertNull(download());
        assertEquals(NAME + ".mp4 already exists", ShadowToast.getTextOfLatestToast());

        web.downloadSM("https://video.xx.fbcdn.net/v/files/archive.zip", "archive");
        assertEquals("Download blocked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationPromptShowsOnceThenPermissionIsAskedDirectly() {
        web.dialog.findViewById(R.id.downl).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(web).getLastRequestedPermission());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("MyAppFile", Context.MODE_PRIVATE).getBoolean("notify_perm", false));
        ShadowActivity.PermissionsRequest first = shadowOf(web).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, first.requestedPermissions[0]);

        int dialogs = ShadowDialog.getShownDialogs().size();
        web.dialog.findViewById(R.id.downl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotSame(first, shadowOf(web).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }
}
