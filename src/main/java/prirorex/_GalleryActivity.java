/*
 * Lists the entries of the FBVideos folder under the path from AppUtils.getStoragePath on a worker
 * thread, newest first, and shows them in a grid. A tap opens _PlayerOffActivity, and a long press
 * opens a menu to open, save, share, delete or exit. The videos list is the shared state:
 * updateDownloads fills it, and every click handler reads it by the grid position it receives.
 * onCreate must set context and videoGrid before updateDownloads runs, since the loader uses both.
 * Save copies to the public Downloads folder and scans the copy; share scans the file and sends
 * the returned uri; delete removes the file, the list entry and the media entry.
 */
package prirorex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import prirorex.player._PlayerOffActivity;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;
import prirorex.utils.VideoItem;
import prirorex.utils.VideoListAdapter;

public class _GalleryActivity extends AppCompatActivity {

    /**
     * The activity itself, assigned in onCreate; it is null until then, so no helper may run
     * earlier.
     */
    private Context context;
    /**
     * Null when the folder is missing or cannot be listed; otherwise each load replaces it whole.
     * The click and menu handlers index it by grid position, so it must stay in step with what the
     * grid shows.
     */
    private List<VideoItem> videos;
    private GridView videoGrid;
    /**
     * Set only when a load finds at least one entry; the delete handler calls notifyDataSetChanged
     * on it.
     */
    private VideoListAdapter adapter;

    /**
     * Builds the folder path by plain string joining, so the storage path must end with a
     * separator: for a path /s/ the folder is /s/FBVideos/. Returns null when that is not a
     * directory or listFiles fails, and an empty list for an empty folder. Every entry becomes an
     * item with no filter on type, so subfolders are listed too.
     */
    private List<VideoItem> listVideos() {
        File dir = new File(AppUtils.getStoragePath(context) + "FBVideos" + File.separator);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // Newest first
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Comparing the second file's time to the first's sorts descending: with
                        // f1 at 100 and f2 at 200 the result is positive, so f2 comes first.
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                List<VideoItem> list = new ArrayList<>();
                for (File file : files) {
                    // Each item carries the absolute path, which is used to play, share, copy and
                    // delete, and the bare file name.
                    VideoItem videoItem = new VideoItem();
                    videoItem.setPath(file.getAbsolutePath());
                    videoItem.setName(file.getName());
                    list.add(videoItem);
                }
                return list;
            }
        }
        return null;
    }

    /**
     * dest must be a folder path ending in a separator, because the file name is appended
     * directly: src /a/FBVideos/v.mp4 with dest /d/Download/ gives /d/Download/v.mp4. The name is
     * cut after the last '/', so src must use '/' separators. Returns false when the folder cannot
     * be created or the copy throws; in the second case the exception text is shown as a toast.
     */
    private boolean copyVideo(String src, String dest) {
        File sourceFile = new File(src);
        File dstFolder = new File(dest);
        try {
            String newFile = dest + src.substring(src.lastIndexOf("/") + 1);
            // A missing folder is created with its parents first; if mkdirs fails, nothing is
            // copied.
            if (!dstFolder.exists()) {
                if (dstFolder.mkdirs()) {
                    copyFile(sourceFile, new File(newFile));
                    return true;
                }
                return false;
            }
            copyFile(sourceFile, new File(newFile));
            return true;
        } catch (Exception e) {
            AppUtils.mToast(this.context, e.getMessage());
            return false;
        }
    }

    /**
     * Copies the whole source into destFile on the calling thread, which is the UI thread when
     * reached from the menu; Okio's file sink replaces any existing file of that name. After the
     * copy, the new file goes to the media scanner so it shows up in the device's media lists. The
     * empty callback means nothing waits on that scan.
     */
    private void copyFile(File sourceFile, File destFile) throws Exception {
        // The ad call comes before the copy, so it is made even when the copy then fails.
        AdManager.showAd(this);
        // Both files are closed, also when writeAll throws; the exception passes up to copyVideo.
        try (BufferedSink sink = Okio.buffer(Okio.sink(destFile)); Source source = Okio.source(sourceFile)) {
            sink.writeAll(source);
        }
        MediaScannerConnection.scanFile(this.context, new String[]{destFile.toString()},  null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                    }
                });
    }

    /**
     * Starts the player with the same extras as a grid tap, then shows an ad; i must be a valid
     * index into videos.
     */
    private void openVideo(int i) {
        startActivity(new Intent(this.context, _PlayerOffActivity.class).putExtra("video_url", this.videos.get(i).getPath()).putExtra("isOnline", false));
        AdManager.showAd(this);
    }

    private void regOnBackPress() {
        // The callback is enabled at creation, so every back press goes to onBackPress, which
        // shows an ad before finishing, instead of the default handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                _GalleryActivity.this.onBackPress();
            }
        });
    }

    /**
     * text fills the text, subject and title extras alike. The chooser is started only from the
     * scan callback, because the stream extra needs the uri the scan returns for path; if the scan
     * never calls back, nothing is shared. The ad call runs first, before the scan starts.
     */
    private void shareVideo(final String text, String path) {
        AdManager.showAd(this);
        // Scan first so the share intent gets a content uri
        MediaScannerConnection.scanFile(this.context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_SUBJECT, text);
                        intent.putExtra(Intent.EXTRA_TITLE, text);
                        _GalleryActivity.this.context.startActivity(Intent.createChooser(intent, "Select"));
                    }
                });
    }

    /**
     * Loads the list off the UI thread with a fresh single-thread executor per call, then posts
     * the result to the main looper, where all view work happens. The grid is hidden behind the
     * progress bar until the posted step finishes. When the load gives null or an empty list, no
     * adapter is set or replaced, so the grid keeps what it had; the click listener and context
     * menu are registered either way.
     */
    private void updateDownloads() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ProgressBar progressBar = findViewById(R.id.gallery_progress);
        // The spinner replaces the grid while loading.
        progressBar.setVisibility(View.VISIBLE);
        this.videoGrid.setVisibility(View.GONE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the field is read afterwards only by the posted
                // main-thread step and by clicks.
                _GalleryActivity.this.videos =  _GalleryActivity.this.listVideos();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                         // Redraws the grid's current child views before any new adapter is set.
                         _GalleryActivity.this.videoGrid.invalidateViews();
                        if ( _GalleryActivity.this.videos != null && !_GalleryActivity.this.videos.isEmpty()) {
                            _GalleryActivity.this.adapter = new VideoListAdapter( _GalleryActivity.this,  _GalleryActivity.this.videos);
                            _GalleryActivity.this.videoGrid.setAdapter( _GalleryActivity.this.adapter);
                        }
                         // The listener reads videos at click time, so the position indexes the
                         // current list rather than one captured here.
                         _GalleryActivity.this.videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                Intent intent = new Intent( _GalleryActivity.this.context, _PlayerOffActivity.class);
                                intent.putExtra("video_url", _GalleryActivity.this.videos.get(position).getPath());
                                intent.putExtra("isOnline", false);
                                _GalleryActivity.this.startActivity(intent);
                            }
                        });
                        // Long presses on the grid now call onCreateContextMenu with an
                        // AdapterContextMenuInfo for the pressed item.
                        _GalleryActivity.this.registerForContextMenu( _GalleryActivity.this.videoGrid);
                        progressBar.setVisibility(View.GONE);
                        _GalleryActivity.this.videoGrid.setVisibility(View.VISIBLE);
                        // The executor has run its one task, so it is shut down here and its
                        // thread can end; each call to this method makes a new executor.
                        executor.shutdown();
                    }
                });
            }
        });
    }

    /**
     * Shared exit path for the back callback, the up button and the Exit menu item: shows an ad,
     * then finishes.
     */
    public void onBackPress() {
        AdManager.showAd(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        AppUtils.setOrientation(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_gallery);
        this.context = this;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.videoGrid = findViewById(R.id.video_grid);
        updateDownloads();

        AdManager.InterstitialAdMob(this);
        AdManager.AdaptBannerAdMob(this, findViewById(R.id.banner_gallery));
        regOnBackPress();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // For a grid registered with registerForContextMenu this carries the pressed
                // position, which every case uses as its index into videos; the null checks skip
                // the action when the info is absent.
                final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
                switch (menuItem.getItemId()) {
                    case 1:
                        if (adapterContextMenuInfo != null) {
                            _GalleryActivity.this.openVideo(adapterContextMenuInfo.position);
                            break;
                        }
                        break;
                    case 2:
                        if (adapterContextMenuInfo != null) {
                            _GalleryActivity.this.shareVideo( _GalleryActivity.this.context.getResources().getString(R.string.share_video_text), _GalleryActivity.this.videos.get(adapterContextMenuInfo.position).getPath());
                            break;
                        }
                        break;
                    case 3:
                        // The delete case shows the dialog without checking the menu info; the
                        // check happens in the Yes handler, which does nothing when the info is
                        // null.
                        new AlertDialog.Builder( _GalleryActivity.this.context).setMessage("Are you want to delete this video?").setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (adapterContextMenuInfo != null) {
                                            // The file is deleted before the list changes; if the
                                            // file is missing or the delete fails, the list and
                                            // grid stay unchanged.
                                            File file = new File(_GalleryActivity.this.videos.get(adapterContextMenuInfo.position).getPath());
                                            if (file.exists() && file.delete()) {
                                                // Removing by position shifts later items down by
                                                // one, and notifyDataSetChanged redraws the grid so
                                                // positions match again. The broadcast asks the
                                                // media scanner to drop the deleted path.
                                                _GalleryActivity.this.videos.remove(adapterContextMenuInfo.position);
                                                _GalleryActivity.this.adapter.notifyDataSetChanged();
                                                _GalleryActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
                                            }
                                            // The ad is shown after every confirmed delete,
                                            // whether or not the file was removed.
                                            AdManager.showAd(_GalleryActivity.this);
                                        }
                                    }
                                }).setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        break;
                    case 4:
                        _GalleryActivity.this.onBackPress();
                        break;
                    case 5:
                        if (adapterContextMenuInfo != null) {
                            String path = _GalleryActivity.this.videos.get(adapterContextMenuInfo.position).getPath();
                            // The trailing '/' is needed because copyVideo appends the file name
                            // directly to this folder path.
                            String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                            if (_GalleryActivity.this.copyVideo(path, downloadsDir)) {
                                AppUtils.mToast( _GalleryActivity.this.context, "Video saved to this device");
                                break;
                            } else {
                                AppUtils.mToast( _GalleryActivity.this.context, "File are not saved");
                                break;
                            }
                        }
                        break;
                }
                return false;
            }
        };
        contextMenu.setHeaderTitle("Downloaded Video");
        contextMenu.add(0, 1, 0, "Open Video").setOnMenuItemClickListener(menuItemClickListener);
        // Save is offered only when AppUtils.legacyStorage is false, so id 5 can be clicked only
        // then.
        if (!AppUtils.legacyStorage) {
            contextMenu.add(0, 5, 0, "Save Video").setOnMenuItemClickListener(menuItemClickListener);
        }
        contextMenu.add(0, 2, 0, "Share Video").setOnMenuItemClickListener(menuItemClickListener);
        contextMenu.add(0, 3, 0, "Delete Video").setOnMenuItemClickListener(menuItemClickListener);
        contextMenu.add(0, 4, 0, "Exit").setOnMenuItemClickListener(menuItemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Ad teardown runs before the activity's own onDestroy; pause and resume below forward to
        // AdManager the same way.
        AdManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up button enabled in onCreate.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPress();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        AdManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume();
    }
}
