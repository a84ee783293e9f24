/*
 * Hosts a WebView that browses a fixed home page, watches the traffic for ".mp4" links and offers
 * each found video in a bottom dialog to play or download. The launching intent picks the first
 * page: a service flag reads the clipboard, a "rUrlTxt" extra is read directly, and either result
 * loads only if it passes the host check. Without either, the home page loads. BrowserWebClient
 * sets videoUrl and calls showMyDialog, which names the file and opens FBDLoadDialog. Its buttons
 * lead to _PlayerOnActivity or to DownloadClickListener and downloadSM, which uses either
 * DownloadManager with a polling thread or _DownloadServiceX, whose broadcasts become toasts.
 */
package prirorex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import prirorex.download._DownloadInfo;
import prirorex.download._DownloadServiceX;
import prirorex.player._PlayerOnActivity;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;
import prirorex.utils.NetworkChecker;
import prirorex.utils.UrlBlocker;

/**
 * context and dialog are package-visible because DownloadClickListener and its listener classes
 * read them, along with the package-level methods below.
 */
public class _WebActivity extends AppCompatActivity {
    Context context;
    Dialog dialog;
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout contentLayout, errorLayout;
    /**
     * Last video link found by BrowserWebClient. showMyDialog reads it, so each new find replaces
     * the previous one.
     */
    private String videoUrl;
    /**
     * The receiver and its filter are built once in createDownloadReceiver. processReceiver
     * registers them on the application context in onResume and unregisters them in onPause.
     */
    private BroadcastReceiver downloadReceiver;
    private IntentFilter intentFilter;
    /**
     * Lower-case extensions refused by downloadSM and by both request interceptors. The found
     * extension is lower-cased before the lookup, so "APK" matches too.
     */
    private final Set<String> blockedExtensions = new HashSet<>(
            Arrays.asList("exe", "apk", "bin", "zip", "dll")
    );
    /**
     * Both storage permissions must be granted. DownloadClickListener consults this only from
     * Marshmallow up to below S_V2.
     */
    final boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * "isServiceOn" is checked before the "rUrlTxt" extra. Either one clears serviceMode, so
     * exiting with back then opens _MainActivity. With neither, or with a null intent, the home
     * page loads using the other user agent.
     */
    private void handleIntentData(Intent intent) {//INTENT HANDLING
        if (intent != null) {
            if (intent.getBooleanExtra("isServiceOn", false)) {
                serviceMode = false;
                setAgent(true);
                // COPIED makes ServiceShare read the clipboard. When no clip exists, it falls back
                // to EXTRA_TEXT of getIntent(), not of the intent passed here.
                ServiceShare(ShareSource.COPIED, null);
                return;
            }
            if (hasUrlExtra(intent)) {
                serviceMode = false;
                setAgent(true);
                // CLOSED makes ServiceShare take the trimmed "rUrlTxt" value of this intent.
                ServiceShare(ShareSource.CLOSED, intent);
                return;
            }
        }
        setAgent(false);
        loadUrl(webView, homeUrl);
    }
    /**
     * Builds the one dialog reused for every found video: no title, a transparent background,
     * anchored to the bottom and full width. requestFeature must run before setContentView, so the
     * layout is set inside the window check. If getWindow returns null, no content is set at all.
     */
    private void initDialog() {
        dialog = new Dialog(this);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dmdlg);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Saves link as vName + ".mp4" in a fixed subfolder of AppUtils.getStoragePath, and refuses
     * with a toast when that file already exists. AppUtils.legacyStorage picks between
     * DownloadManager writing straight to the file and _DownloadServiceX. Any exception along the
     * way ends in a "Downloading failed" toast.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    void downloadSM(String link, String vName) {
        // getFileExtensionFromUrl returns "" when it finds no extension, and "" passes this check.
        String extension = MimeTypeMap.getFileExtensionFromUrl(link);
        if (extension != null && blockedExtensions.contains(extension.toLowerCase())) {
            AppUtils.mToast(context, "Download blocked");
            return;
        }
        try {
            // Reloads the page currently shown before the transfer starts. Offline, loadUrl shows
            // the offline layout instead and the download setup carries on.
            loadUrl(webView, webView.getUrl());
            String fbFolderPath = AppUtils.getStoragePath(context)+"FBVideos/";
            File folder = new File(fbFolderPath);
            // mkdir creates only the last folder level, so the storage path above it must already
            // exist.
            if (!folder.exists()) {
                folder.mkdir();
            }
            String fbFileName = vName + ".mp4";
            File destinationFile = new File(folder.getAbsolutePath(), fbFileName);
            // The check uses the final file name, so two videos that get the same name are treated
            // as one and the second is refused. For example, two links with the same 15 characters
            // before "_n.mp4" get the same name.
            if (destinationFile.exists()) {
                AppUtils.mToast(context, vName + ".mp4 already exists");
            } else {
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(link);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                long dId;
                if(AppUtils.legacyStorage){
                    request.setDestinationUri(Uri.fromFile(destinationFile));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Registered once per download. On the first ACTION_DOWNLOAD_COMPLETE it
                    // receives, whichever download that broadcast is for, it toasts and
                    // unregisters itself. The catch swallows a failed unregister.
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                downloadToast("Download Completed");
                                unregisterReceiver(this);
                            } catch (Exception ignored) {
                            }
                        }
                    }, new IntentFilter((DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
                    // The request is enqueued, and its status polled, only when the system service
                    // was obtained.
                    if (dm != null) {
                        dId = dm.enqueue(request);
                        defaultDmProgress(dId, dm);
                    }
                }
                else {
                    // In this path the service does the transfer. base_url and sub_url carry the
                    // same link. Progress, completion and errors come back as the broadcasts
                    // handled in createDownloadReceiver.
                    Intent downloadIntent = new Intent(this, _DownloadServiceX.class);
                    downloadIntent.putExtra("base_url", link);
                    downloadIntent.putExtra("sub_url", link);
                    downloadIntent.putExtra("file_name", fbFileName);
                    downloadIntent.putExtra("des_path", destinationFile.getPath());
                    // From Oreo a service must be started with startForegroundService, which
                    // obliges the service to call startForeground shortly after starting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(downloadIntent);
                    } else {
                        startService(downloadIntent);
                    }
                }
                // The ad and the start toast follow both paths, but only when no file of that name
                // existed.
                AdManager.showAd(this);
                AppUtils.mToast(context, "Starting download...");
            }
        } catch (Exception ignored) {
            AppUtils.mToast(context, "Downloading failed");
        }
    }
    private void defaultDmProgress(long downloadId, DownloadManager downloadManager) {
        // Polls DownloadManager on a worker thread until the row for downloadId reports
        // STATUS_SUCCESSFUL or STATUS_FAILED, or is gone. Pending, running and paused states keep
        // the loop going.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    if (downloadManager != null) {
                        // The id filter matches at most one row. Once the download is removed from
                        // the queue, the cursor is empty and the loop ends.
                        Cursor cursor = downloadManager.query(q);
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL ||
                                    status == DownloadManager.STATUS_FAILED) {
                                downloading = false;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        } else {
                            downloading = false;
                        }
                        // Each pass runs a new query and opens a new cursor, so the cursor is
                        // closed on every pass.
                        cursor.close();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).start();
    }
    private void downloadToast(String downloadStatus) {
        AppUtils.mToast(context, downloadStatus);
    }
    /**
     * Derives the file name from the link with extractVideoName, then opens the dialog through
     * processVideo.
     */
    private void downloadVideo(String vUrl) {
        String videoName = extractVideoName(vUrl);
        processVideo(vUrl, videoName);
    }
    /**
     * Device part of the user agent: manufacturer and model joined by a space. An empty
     * manufacturer is replaced with a fixed default name. An empty model gives the manufacturer
     * followed by a fixed build tag instead.
     */
    public String getUserAgentSuffix() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer == null || manufacturer.isEmpty()) {
            manufacturer = "VidSnap";
        }

        if (model == null || model.isEmpty()) {
            return manufacturer + " Build/FRF50";
        } else {
            return manufacturer + " " + model;
        }
    }
    /**
     * Opens this app's page in system settings, where a permission denied with "do not ask again"
     * can still be granted.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Registers or unregisters downloadReceiver on the application context. The catch absorbs
     * errors such as the IllegalArgumentException thrown when a receiver that is not registered
     * gets unregistered.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void processReceiver(boolean register) {

        try {
            if (register) {
                getApplicationContext().registerReceiver(downloadReceiver, intentFilter);

            } else {
                if (downloadReceiver != null) {
                    getApplicationContext().unregisterReceiver(downloadReceiver);
                }
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Any exception while wiring or showing the dialog becomes a toast with the exception's text.
     */
    private void processVideo(String postUrl, String vName) {
        try {
            FBDLoadDialog(postUrl, vName);
        } catch (Exception e) {
            AppUtils.mToast(this, String.valueOf(e));
        }
    }
    /**
     * Builds the receiver and filter for three action strings matched exactly. Completion and
     * error broadcasts become toasts. Nothing is registered here; onResume does that.
     */
    private void createDownloadReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("progress_action");
        intentFilter.addAction("completed_action");
        intentFilter.addAction("error_action");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that carry no action are ignored.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("progress_action")) {
                        _DownloadInfo downloadInfo =
                                intent.getParcelableExtra("download");
                    } else if (intent.getAction().equals("completed_action")) {
                        downloadToast("Download Completed");
                    } else if (intent.getAction().equals("error_action")) {
                        downloadToast("Download Failed");
                    }
                }
            }
        };
    }
    /**
     * Returns the first substring matched by Patterns.WEB_URL. It falls back to the home address
     * when nothing matches or the matching throws.
     */
    private String extractUrl(String inputString) {
        String extractedUrl = "https://m.facebook.com/";
        try {
            Pattern pattern = Patterns.WEB_URL;
            Matcher matcher = pattern.matcher(inputString);
            if (matcher.find()) {
                extractedUrl = matcher.group();
            }
        } catch (Exception ignored) {
        }
        return extractedUrl;
    }
    /**
     * Takes the 15 characters just before "_n.mp4", e.g. ".../123456789012345_n.mp4" gives
     * "123456789012345". If the marker is missing (index -1), or fewer than 15 characters come
     * before it, substring throws and the current time in milliseconds becomes the name.
     */
    private String extractVideoName(String vUrl) {
        String videoName;
        try {
            int nIndex = vUrl.indexOf("_n.mp4");
            videoName = vUrl.substring(nIndex - 15, nIndex);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(">>>>>", e.toString());
            videoName = String.valueOf(System.currentTimeMillis());
        }
        return videoName;
    }
    /**
     * The primary clip takes precedence: its first item's text is returned whenever a clip exists.
     * The launch intent's EXTRA_TEXT is used only when there is no clip, and it may be null. An
     * empty string means neither source exists.
     */
    private String getClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Intent intent = getIntent();
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item item = clipData != null ? clipData.getItemAt(0) : null;
            if (item != null) {
                return item.getText().toString();
            }
        } else if (intent != null) {
            return intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        return "";
    }
    /**
     * A null extra and an empty one both count as absent.
     */
    private boolean hasUrlExtra(Intent intent) {
        String extra = intent.getStringExtra("rUrlTxt");
        return extra != null && !extra.isEmpty();
    }
    /**
     * Returns "" for a null extra, so callers can trim the result without a null check.
     */
    private String getUrlExtra(Intent intent) {
        String extra = intent.getStringExtra("rUrlTxt");
        return (extra != null && !extra.isEmpty()) ? extra : "";
    }
    /**
     * Reads EXTRA_TEXT only from ACTION_SEND intents. A null intent, a missing action, any other
     * action or a null extra all give "".
     */
    private String getSharedText(Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            return sharedText != null ? sharedText : "";
        }
        return "";
    }
    /**
     * Widens the given dialog to 98% of the display width, truncated to whole pixels: 1080 px
     * gives 1058. Only the width in the copied attributes changes; the rest of the window
     * attributes are kept.
     */
    final void adjustDialog(AlertDialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        float percentage = 0.98f;
        int width = (int) (deviceWidth * percentage);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (window != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = width;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }
    /**
     * Configures the WebView once in onCreate. It sets BrowserWebClient, turns on JavaScript, DOM
     * storage and zoom, and turns off file and content access. It also makes cookies accepted.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebClient() {
        webView.setWebViewClient(new BrowserWebClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setJavaScriptEnabled(true);

        // LOAD_NO_CACHE makes every load fetch from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false); // Prevent file:// access

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Text zoom follows the system font scale: a scale of 1.5 gives 150 percent.
        float fSize = getResources().getConfiguration().fontScale;
        webSettings.setTextZoom((int) (100 * fSize));
        webView.requestFocus();
        webView.requestFocusFromTouch();
        // CookieSyncManager is deprecated from Lollipop, where CookieManager syncs by itself.
        // These calls start the sync on older releases.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();
    }
    /**
     * Every page load goes through here. With a connection, the content layout is shown and url is
     * loaded. Without one, swipeLayout (the layout shown while offline, whose pull-to-refresh
     * retries) replaces the content, and nothing is loaded.
     */
    private void loadUrl(WebView view, String url) {
        if (new NetworkChecker(this).isConnected()) {
            swipeLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            view.loadUrl(url);
        } else {
            contentLayout.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Attached to both the offline layout and the page's refresh layout. Each refresh loads the
     * home page, not the current one. The spinner stops on a timer, after 2 s online or 1 s
     * offline, not when the page finishes.
     */
    private void refreshPage(SwipeRefreshLayout layout) {
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (new NetworkChecker(context).isConnected()) {
                    loadUrl(webView, homeUrl);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.setRefreshing(false);
                        }
                    }, 2000);
                } else {
                    AppUtils.mToast(context, "No Internet Connection");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });
    }
    /**
     * Sends back presses to onBackPress while the activity is at least started, since the callback
     * is tied to its lifecycle.
     */
    private void regOnBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        });
    }
    /**
     * Tapping the error layout reloads whatever URL the WebView currently holds. onReceivedError
     * later replaces this listener with one bound to the view that failed.
     */
    private void reloadButton() {
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(webView, webView.getUrl());
            }
        });
    }
    /**
     * An empty string goes to loadUrl unchanged. Otherwise the text must contain a web URL, and
     * its first match must have an allowed host. Anything else loads the home page, so a shared
     * sentence ending in a video link loads only the link.
     */
    private void sanitizedUrlLoad(String urlStr) {
        if (urlStr.isEmpty()) {
            loadUrl(webView, urlStr);
        } else {
            if (Patterns.WEB_URL.matcher(urlStr).find()) {
                String extracted = extractUrl(urlStr);
                if (isFacebookUrl(extracted)) {
                    loadUrl(webView, extracted);
                } else {
                    loadUrl(webView, homeUrl);
                }
            } else {
                loadUrl(webView, homeUrl);
            }
        }
    }
    /**
     * Accepts only http or https links, or text with no scheme, which is parsed again with an
     * https prefix. The lower-cased host must equal one of two fixed domains or end with a dot
     * plus one of them. For example, a subdomain passes, while a host that merely starts with the
     * domain and adds a further suffix fails.
     */
    private boolean isFacebookUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            uri = Uri.parse("https://" + url);
        } else if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("facebook.com") || host.endsWith(".facebook.com")
                || host.equals("fb.watch") || host.endsWith(".fb.watch");
    }
    /**
     * Picks a text source, trims it and hands it to sanitizedUrlLoad. For COPIED and CLOSED,
     * isValid is always 1. Only the final branch, for any other value, can set 0 and switch to the
     * clipboard. Any exception, such as trimming a null EXTRA_TEXT fallback, leaves the page
     * unloaded.
     */
    private void ServiceShare(ShareSource from, Intent intent) {
        try {
            int isValid;
            String urlStr;
            if (from == ShareSource.CLOSED) {
                urlStr = getUrlExtra(intent).trim();
                isValid = 1;
            } else if (from == ShareSource.COPIED) {
                urlStr = getClipboardText().trim();
                isValid = 1;
            } else {
                urlStr = getSharedText(intent).trim();
                isValid = urlStr.isEmpty()? 0 : 1 ;
            }
            sanitizedUrlLoad(isValid ==  0 ? getClipboardText().trim() : urlStr);
        }catch (Exception ignored){

        }
    }
    /**
     * COPIED means the clipboard is read, and CLOSED means the "rUrlTxt" extra is read.
     */
    private enum ShareSource {
        COPIED,CLOSED
    }
    /**
     * The order matters. handleIntentData calls setAgent and loadUrl, which need webView and the
     * layouts, and it relies on the client that setUpWebClient installs. So it runs only after
     * every findViewById and the WebView setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // context must be set before setUpWebClient and the listeners, which all pass it on.
        this.context = this;

        AdManager.InterstitialAdMob(this);
        createDownloadReceiver();
        progressBar = findViewById(R.id.progress);
        swipeLayout = findViewById(R.id.swipeLayout);
        contentLayout = findViewById(R.id.contentlayout);
        errorLayout = findViewById(R.id.error_layout);
        webView = findViewById(R.id.web_view);
        initDialog();
        SwipeRefreshLayout sLayout = findViewById(R.id.refresh);
        videoCheckEnabled = true;
        setUpWebClient();
        handleIntentData(getIntent());
        refreshPage(swipeLayout);
        refreshPage(sLayout);
        reloadButton();
        regOnBackPress();
    }
    /**
     * Dismissing a dialog that is still showing avoids leaking its window when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * true selects the first user agent, which handleIntentData uses for shared or copied links.
     * false selects the second, used for the plain home page. Both end with getUserAgentSuffix.
     */
    private void setAgent(boolean desktop) {
        WebSettings webSettings = webView.getSettings();
        String userAgent = desktop
                ? "Mozilla/5.0 (Linux; U; Android 5.0; en-gb; "
                + getUserAgentSuffix() + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
                : "Mozilla/5.0 (Linux; U; Android 2.2; en-gb; "
                + getUserAgentSuffix() + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        webSettings.setUserAgentString(userAgent);
    }
    /**
     * Keeps loads inside the WebView, replaces the responses for blocked URLs and extensions, and
     * turns ".mp4" traffic into the download dialog. It shares videoCheckEnabled, videoUrl and the
     * layouts with the activity.
     */
    public class BrowserWebClient extends WebViewClient {
        BrowserWebClient() {
        }
        /**
         * The first ".mp4" resource opens the download dialog. videoCheckEnabled is cleared first,
         * so later ".mp4" resources are ignored until showMyDialog, or a link that fails to decode,
         * sets it again.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains(".mp4")) {
                if (videoCheckEnabled) {
                    videoCheckEnabled = false;
                    try {
                        // Decoding turns percent escapes into characters, so the check below sees
                        // the plain link. A malformed escape throws, which re-arms the check in
                        // the catch.
                        String vUrl = URLDecoder.decode(url, "ASCII");
                        if (vUrl.contains(".mp4")) {
                            videoUrl = vUrl;
                            showMyDialog(view);
                        }
                    } catch (Exception e) {
                        Log.e(">>>>>", e.toString());
                        videoCheckEnabled = true;
                    }
                }
            }
        }
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Hides the progress bar as soon as the new page is first drawn, which can be before
            // onPageFinished.
            progressBar.setVisibility(View.GONE);
            super.onPageCommitVisible(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
        /**
         * This overload reports failures for subresources as well as the main page. The offline
         * layout is shown only when there is no connection, and the error layout's tap is rebound
         * to reload this view's URL.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!new NetworkChecker(context).isConnected()) {
                contentLayout.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.VISIBLE);
            }
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUrl(view, view.getUrl());
                }
            });
        }
        /**
         * Runs off the UI thread for every request. UrlBlocker is checked first and gets an empty
         * text response, then the extension list is checked. Either check replaces the real
         * response; otherwise the default handling applies.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (new UrlBlocker(context).isBlocked(url)) {
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        new ByteArrayInputStream("".getBytes())
                );
            }
            if (extension != null && blockedExtensions.contains(extension.toLowerCase())) {
                return new WebResourceResponse(null, null, null);
            }

            return super.shouldInterceptRequest(view, url);
        }
        /**
         * The same two checks, in the same order, for the request-based overload.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
            if (new UrlBlocker(context).isBlocked(request.getUrl().toString())) {
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        new ByteArrayInputStream("".getBytes())
                );
            }
            if (extension != null && blockedExtensions.contains(extension.toLowerCase())) {
                return new WebResourceResponse(null, null, null);
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Links without ".mp4" go through loadUrl, which checks connectivity before loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains(".mp4")) {
                loadUrl(view, url);
            } else {
                if (videoCheckEnabled) {
                    videoCheckEnabled = false;
                    try {
                        String vUrl = URLDecoder.decode(url, "ASCII");
                        // The decoded text between "src=" and "&source" is taken, then cut from
                        // its first "https:". So "...src=https:<path>.mp4&source=x" gives
                        // "https:<path>.mp4". Returning true keeps the WebView from opening the
                        // wrapping link.
                        if (vUrl.contains("src=") && vUrl.contains("&source")) {
                            videoUrl = vUrl.substring(
                                    vUrl.indexOf("src="),
                                    vUrl.indexOf("&source")
                            );
                            // If "https:" is absent, indexOf gives -1 and substring throws. The
                            // catch then re-arms the check and returns false.
                            videoUrl = videoUrl.substring(videoUrl.indexOf("https:"));
                            showMyDialog(view);
                        } else {
                            videoCheckEnabled = true;
                        }
                    } catch (Exception e) {
                        Log.e(">>>>>", e.toString());
                        videoCheckEnabled = true;
                        return false;
                    }
                    return true;
                }
                // While the check is disarmed, further ".mp4" links are left to the WebView.
                return false;
            }
            return false;
        }
    }
    /**
     * Re-arms videoCheckEnabled, so the next ".mp4" seen can open the dialog again. It then
     * resumes the view and opens the dialog only when videoUrl holds ".mp4".
     */
    private void showMyDialog(WebView view) {
        videoCheckEnabled = true;
        view.onResume();
        if (videoUrl != null) {
            if (videoUrl.contains(".mp4")) {
                downloadVideo(videoUrl);
            }
        }
    }
    /**
     * Start page, fallback for rejected or missing links, and target of every pull-to-refresh.
     */
    private final String homeUrl = "https://m.facebook.com/";
    /**
     * Shown after a permanent storage denial. GOTO SETTINGS opens this app's system settings page,
     * and Cancel only closes the dialog.
     */
    final void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Requests POST_NOTIFICATIONS through XXPermissions. A partial grant is only logged. A denial
     * with "do not ask again" opens the library's permission screen for the denied permissions,
     * and a plain denial leads to nothing further.
     */
    final void notifyPerm() {
        XXPermissions.with(context)
                .permission(Manifest.permission.POST_NOTIFICATIONS)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        if (!allGranted) {
                            Log.i(">>>>>", "Some permission granted, but some not");
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            XXPermissions.startPermissionActivity(_WebActivity.this, permissions);
                        }
                    }
                });
    }
    /**
     * Opens _PlayerOnActivity on the link with isOnline set to true. A failure to start it becomes
     * a toast.
     */
    private void streamFB(String videoUrl) {
        try {
            Intent intent = new Intent(context, _PlayerOnActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("isOnline", true);
            startActivity(intent);
        } catch (Exception ignored) {
            AppUtils.mToast(context, "Streaming Failed");
        }
    }
    /**
     * Rebinds all four click targets on each call, so they carry the current link and name, then
     * shows the dialog. A dialog already showing is dismissed first. Download goes through
     * DownloadClickListener, play streams the link and reloads the page, and the two other targets
     * only close the dialog.
     */
    public void FBDLoadDialog(String postUrl, String vName) {
        if (dialog != null) {
            dialog.findViewById(R.id.downl).setOnClickListener(new DownloadClickListener(this, postUrl, vName));
            dialog.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    streamFB(postUrl);
                    loadUrl(webView, webView.getUrl());
                }
            });
            dialog.findViewById(R.id.closer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.lay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        }
    }
    /**
     * && binds tighter than ||, so the view goes back whenever backPressCount is not 3. Exit
     * happens only on the press made while the count is 3, and only when there is no history or
     * the URL equals that exact string. Traced: presses at counts 0, 1 and 2 go back, and the
     * fourth exits, if all four fall within 3 s of the first.
     */
    public void onBackPress() {
        String currentUrl = webView.getUrl();
        boolean isHomeUrl = currentUrl != null && currentUrl.equals("https://www.facebook.com/");
        if (webView.canGoBack() && !isHomeUrl || backPressCount != 3) {
            webView.goBack();
            AdManager.showLimitedAd(this,2);
        }else {
            // user wants to exit
            AppUtils.startServiceBCR(this);
            if (!serviceMode) startActivity(new Intent(this, _MainActivity.class));
            finish();
        }
        // Every press is counted, including the one that exits. Each press posts its own reset, so
        // the reset from the first press clears the count 3 s after it.
        backPressCount++;
        // the press count only counts towards exiting within 3 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressCount = 0;
            }
        }, 3000);
    }
    private int backPressCount = 0;
    /**
     * Gate shared by BrowserWebClient and showMyDialog. It is false while a found video is being
     * turned into the dialog.
     */
    private boolean videoCheckEnabled = true;
    /**
     * Starts true. handleIntentData clears it only for intents that carry the service flag or a
     * URL extra.
     */
    private boolean serviceMode = true;

    /**
     * Handles a new intent only if none was handled in the previous 3 s. Each call, handled or
     * not, posts a re-arm 3 s later. With intents at 0 s and 1 s, the first is handled, the second
     * is dropped, and the gate opens again at 3 s (and once more at 4 s).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intentReady){
            handleIntentData(intent);
            intentReady=false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                intentReady=true;
            }
        },3000);
    }
    /**
     * The receiver is removed while paused, so service broadcasts that arrive in the background
     * produce no toast.
     */
    @Override
    public void onPause() {
        processReceiver(false);
        super.onPause();
    }
    @Override
    public void onResume() {
        processReceiver(true);
        super.onResume();
    }
    /**
     * Gate for onNewIntent. It starts true, so the first new intent is handled.
     */
    private boolean intentReady = true;

}
