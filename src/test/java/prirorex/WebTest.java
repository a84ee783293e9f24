/*
 * Robolectric tests of _WebActivity, the in-app browser. Small helpers build the activity from an
 * intent, reach its WebView and take the WebViewClient that the activity set on it. Robolectric's
 * WebView loads no pages, so the tests call the client's callbacks themselves and then check the
 * URL the shadow recorded, the user agent, the download dialog, intercepted responses, the offline
 * layout and what back presses do.
 */
package prirorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * A video URL on an fbcdn host with an .mp4 path and a query string. The tests feed it in as a
     * loaded resource and as the src of a redirect.
     */
    static final String VIDEO = "https://video.xx.fbcdn.net/v/t42.1790-2/123456789012345_n.mp4?_nc_cat=1";

    static _WebActivity open(Intent intent) {
        return Robolectric.buildActivity(_WebActivity.class, intent).setup().get();
    }

    static Intent shared(String text) {
        // "rUrlTxt" is the same extra that the splash fills in when it hands a shared link to this
        // activity.
        return new Intent(RuntimeEnvironment.getApplication(), _WebActivity.class).putExtra("rUrlTxt", text);
    }

    static WebView webView(_WebActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static WebViewClient client(_WebActivity activity) {
        // The shadow keeps the client the activity passed to setWebViewClient, so the tests can
        // call its callbacks directly.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** The page loads a video: the browser's client shows the download dialog. */
    static void playVideo(_WebActivity activity) {
        // Stands in for the WebView reporting a resource load. The idle runs whatever the client
        // posted to the main looper, so callers can check the dialog right afterwards.
        client(activity).onLoadResource(webView(activity), VIDEO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedLinkLoadsAndVideoBringsUpTheDialog() {
        _WebActivity web = open(shared("Look at this https://www.facebook.com/watch/?v=42 now"));
        ShadowWebView shadow = shadowOf(webView(web));
        // Only the URL is expected to be loaded: the words around it in the shared text are
        // dropped.
        assertEquals("https://www.facebook.com/watch/?v=42", shadow.getLastLoadedUrl());
        // A shared link is expected to load with an "Android 5.0" user agent, while the home page
        // in a later test gets "Android 2.2".
        assertTrue(webView(web).getSettings().getUserAgentString().contains("Android 5.0"));
        // dialog is read straight from the activity, which works because the test shares its
        // package.
        assertFalse(web.dialog.isShowing());

        playVideo(web);
        assertTrue(web.dialog.isShowing());
    }

    @Test
    public void videoRedirectWithoutAUsableSourceLeavesDetectionOn() {
        _WebActivity web = open(shared("https://www.facebook.com/watch/?v=42"));
        String redirect = "https://m.facebook.com/video_redirect/?src=";
        // Returning true means the WebView does not load the URL itself; a plain .mp4 URL on
        // m.facebook.com is expected to be taken over.
        assertTrue(client(web).shouldOverrideUrlLoading(webView(web), "https://m.facebook.com/watch/clip.mp4"));
        assertFalse(client(web).shouldOverrideUrlLoading(webView(web), redirect + "http%3A%2F%2Fx%2Fa.mp4&source=1"));
        assertFalse(web.dialog.isShowing());

        // Uri.encode escapes ':' as %3A and '/' as %2F, so this src decodes back to VIDEO, and
        // that redirect is expected to be taken over and to bring up the dialog.
        assertTrue(client(web).shouldOverrideUrlLoading(webView(web), redirect + Uri.encode(VIDEO) + "&source=1"));
        assertTrue(web.dialog.isShowing());
    }

    @Test
    public void browserTileAndOtherHostsLoadTheHomePage() {
        // With no shared text and "isServiceOn" false, the browser is expected to open the mobile
        // home page.
        _WebActivity web = open(new Intent(RuntimeEnvironment.getApplication(), _WebActivity.class).putExtra("isServiceOn", false));
        assertEquals("https://m.facebook.com/", shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(webView(web).getSettings().getUserAgentString().contains("Android 2.2"));

        // A shared link on another host falls back to the home page instead of being loaded.
        web = open(shared("https://example.com/watch/?v=42"));
        assertEquals("https://m.facebook.com/", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void copiedLinkLoadsWhenOpenedByTheService() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled before the activity is built, because the test expects the
        // activity to read it while starting up when "isServiceOn" is true.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://fb.watch/abcDEF/"));
        _WebActivity web = open(new Intent(RuntimeEnvironment.getApplication(), _WebActivity.class).putExtra("isServiceOn", true));
        assertEquals("https://fb.watch/abcDEF/", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void blockedHostsAndExtensionsGetEmptyResponses() throws IOException {
        _WebActivity web = open(shared("https://www.facebook.com/"));
        WebViewClient client = client(web);

        // Both overloads of shouldInterceptRequest are checked, the one taking a
        // WebResourceRequest and the one taking a String. An ad host is expected to get a
        // text/plain response whose stream is already at its end, so read() returns -1.
        WebResourceResponse ad = client.shouldInterceptRequest(webView(web), request("https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        assertEquals("text/plain", ad.getMimeType());
        assertEquals(-1, ad.getData().read());
        ad = client.shouldInterceptRequest(webView(web), "https://www.google-analytics.com/analytics.js");
        assertEquals(-1, ad.getData().read());

        // The upper-case ".APK" expects extensions to match regardless of case; blocked files get
        // a response whose data is null.
        WebResourceResponse apk = client.shouldInterceptRequest(webView(web), request("https://m.facebook.com/files/app.APK"));
        assertNull(apk.getData());
        assertNull(client.shouldInterceptRequest(webView(web), "https://m.facebook.com/files/setup.exe").getData());

        // A null response lets the WebView load the request as usual.
        assertNull(client.shouldInterceptRequest(webView(web), request("https://m.facebook.com/watch/")));
        // The host ends in "doubleclick.net" as text but is not a subdomain of it, so it is
        // expected to pass through unblocked.
        assertNull(client.shouldInterceptRequest(webView(web), request("https://notdoubleclick.net/x.js")));
    }

    @Test
    public void offlineShowsTheRetryLayout() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network the shadow knows about as disconnected, keeping its type and setting
        // subtype 0, so the activity sees no connection at all when it starts.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        _WebActivity web = open(shared("https://www.facebook.com/watch/?v=42"));
        // Offline, nothing is loaded and the retry layout takes the place of the page content.
        assertNull(shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.contentlayout).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.swipeLayout).getVisibility());
    }

    @Test
    public void fourthBackPressClosesAndOpensHomeOnlyAfterASharedLink() {
        _WebActivity web = open(new Intent(RuntimeEnvironment.getApplication(), _WebActivity.class).putExtra("isServiceOn", false));
        // The check before each press means the first three presses must leave the activity open
        // and only the fourth closes it.
        for (int press = 1; press <= 4; press++) {
            assertFalse(web.isFinishing());
            web.getOnBackPressedDispatcher().onBackPressed();
        }
        assertTrue(web.isFinishing());
        // Opened from the tile, with no shared link, closing must start no other activity.
        assertNull(shadowOf(web).getNextStartedActivity());

        web = open(shared("https://www.facebook.com/watch/?v=42"));
        for (int press = 1; press <= 4; press++) {
            web.getOnBackPressedDispatcher().onBackPressed();
        }
        assertTrue(web.isFinishing());
        // After a shared link, closing is expected to send the user to the home screen.
        assertEquals(_MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebResourceRequest request(String url) {
        // A minimal request: only getUrl carries data, every flag is false and the headers are
        // null, which is enough for the interception tests above.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
