/*
 * Runs the home screen. Four tiles share one click handler that, on API 23 to 31, first asks for
 * storage read and write permissions through Dexter, then dispatches on the view id to the
 * browser, the service dialog, the gallery or the store page. The service dialog and onCreate both
 * read the isServiceOn preference, default true, and start _CBCheckService only when
 * AppUtils.legacyStorage is also true. onCreate shows a help dialog on the first two launches,
 * counted in the int preference key, and opens the service dialog when launched with
 * restartService set to 1. Back asks for confirmation before finishing.
 */
package prirorex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import prirorex.service.ServiceNotification;
import prirorex.service._CBCheckService;
import prirorex.utils.AdManager;
import prirorex.utils.AppUtils;
import prirorex.utils.PrefsHelper;

/**
 * One instance serves as the click listener for all four tiles, registered in onCreate.
 */
public class _MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and null before it, so tiles and dialogs must not be used earlier; it
     * holds isServiceOn and the help counter key.
     */
    public PrefsHelper prefs;

    /**
     * Matches by fully qualified class name against each running service the system reports;
     * MAX_VALUE asks for all of them. Since Android 8 the system reports only the caller's own
     * services, which covers this check because it looks for this app's service. Returns false
     * when the manager is unavailable.
     */
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Widens the dialog's window to 99% of the screen width and keeps its other attributes: at
     * 1080 px wide that is 1069 px, since the cast drops the 0.2. Both callers pass a dialog that
     * is already shown.
     */
    private void adjustDialog(androidx.appcompat.app.AlertDialog dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = (int) (displayMetrics.widthPixels * 0.99);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = width;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Opens the system settings page for this app, where denied permissions can be granted by
     * hand.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Tries the store app through the market scheme first; when no app handles that, it falls back
     * to the store's web page for the same package id.
     */
    private void rateUs() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void regOnBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                _MainActivity.this.onBackPress();
            }
        });
    }

    /**
     * Builds and shows the service switch dialog. The switch starts checked only when the
     * preference is true and legacy storage holds; in that case opening the dialog also calls
     * startServiceX, which does nothing if the service already runs. Toggling without legacy
     * storage only shows a toast: the preference and label stay as they were while the switch
     * itself flips.
     */
    private void serviceDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.service_dialog, null);
        final Switch serviceSwitch = dialogView.findViewById(R.id.service_switch);

        boolean serviceOn = this.prefs.getBoolPref("isServiceOn", true) &&
                AppUtils.legacyStorage;
        // The initial state is set before the listener is attached, so setting it does not fire
        // the listener and rewrite the preference.
        serviceSwitch.setChecked(serviceOn);

        if (serviceOn) {
            startServiceX();
            serviceSwitch.setText(R.string.service_on);
        } else {
            serviceSwitch.setText(R.string.service_off);
        }
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (AppUtils.legacyStorage) {
                    // Turning on saves the preference, shows an ad and starts the service.
                    if (isChecked) {
                        _MainActivity.this.prefs.setBoolPref("isServiceOn", true);
                        serviceSwitch.setText(R.string.service_on);
                        AppUtils.mToast(_MainActivity.this, "Service is ON");
                        AdManager.showAd(_MainActivity.this);
                        _MainActivity.this.startServiceX();
                        return;
                    }
                    // Turning off cancels the service notification, saves false and calls
                    // AppUtils.startServiceBCR; no ad is shown on this path.
                    new ServiceNotification().cancelNotification(_MainActivity.this);
                    _MainActivity.this.prefs.setBoolPref("isServiceOn", false);
                    AppUtils.startServiceBCR(_MainActivity.this);
                    serviceSwitch.setText(R.string.service_off);
                    AppUtils.mToast(_MainActivity.this, "Service is OFF");
                    return;
                }
                AppUtils.mToast(_MainActivity.this, "Copy Service Not in Android 10+");
            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // The width is adjusted only after show, once the dialog exists.
        adjustDialog(dialog);
    }

    /**
     * Dispatches a tile by view id. Browser and gallery start an activity and then show an ad; the
     * service tile opens the dialog and rate opens the store, both without an ad. Any other id
     * returns without action.
     */
    private void openTile(View view) {
        Intent intent;
        int id = view.getId();
        if (id == R.id.tile_browser) {
            // The browser gets isServiceOn false in its extra, whatever the preference says.
            intent = new Intent(this, _WebActivity.class).putExtra("isServiceOn", false);
        } else if (id == R.id.tile_service) {
            serviceDialog();
            return;
        } else if (id == R.id.tile_gallery) {
            intent = new Intent(this, _GalleryActivity.class);
        } else if (id != R.id.tile_rate) {
            return;
        } else {
            rateUs();
            return;
        }
        startActivity(intent);
        AdManager.showAd(this);
    }

    /**
     * Shown after a permanent denial, when the system no longer asks; the settings button opens
     * this app's details page.
     */
    private void showSettingsDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                _MainActivity.this.openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * Starts the service only when legacy storage holds and the service is not already running, so
     * repeated calls from onCreate and the dialog start it once. From Android 8 on the start must
     * go through startForegroundService, and the service is then required to call startForeground
     * soon after.
     */
    private void startServiceX() {
        Intent intent = new Intent(this, _CBCheckService.class);
        intent.putExtra("restartService", "restartService");
        if (!isServiceRunning(_CBCheckService.class)
                && AppUtils.legacyStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Asks before closing: Yes finishes, Rate opens the store, No dismisses. Any exception while
     * building or showing the dialog is swallowed, so back then does nothing.
     */
    public void onBackPress() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage("Are you want to close this application?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            _MainActivity.this.finish();
                        }
                    })
                    .setNeutralButton("Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            _MainActivity.this.rateUs();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ignored) {

        }
    }

    @Override
    public void onClick(final View view) {
        // Storage permissions are only requested on API 23 to 31
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rationale callback continues the request at once, so the system dialog is
                // shown again without an explanation. If all permissions are granted the tile
                // opens; if any is permanently denied, a toast and the settings dialog follow; a
                // plain denial does nothing, and errors are ignored. onSameThread makes the
                // callbacks run on the calling thread.
                Dexter.withContext(this)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            _MainActivity.this.openTile(view);
                        }
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.mToast(_MainActivity.this, "You don't have SdCard Permission");
                            _MainActivity.this.showSettingsDialog();
                        }
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError dexterError) {
                    }
                }).onSameThread().check();
                // The return keeps the tile from opening before the permission result arrives.
                return;
            }
        }
        openTile(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        AppUtils.setOrientation(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        AdManager.InterstitialAdMob(this);
        AdManager.AdaptBannerAdMob(this, findViewById(R.id.banner_main));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        this.prefs = new PrefsHelper(this);
        findViewById(R.id.tile_browser).setOnClickListener(this);
        findViewById(R.id.tile_service).setOnClickListener(this);
        findViewById(R.id.tile_gallery).setOnClickListener(this);
        findViewById(R.id.tile_rate).setOnClickListener(this);

        // Show the usage help on the first two launches
        int helpCount = this.prefs.getIntPref("key", 0);
        if (helpCount < 2) {
            try {
                adjustDialog(new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("How to use Downloader???")
                        .setMessage(getResources().getString(R.string.how_to_use))
                        .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show());
            } catch (Exception e) {

            }
            // The count rises even when showing the dialog threw, since that exception is
            // swallowed above.
            this.prefs.setIntPref("key", helpCount + 1);
        }
        try {
            ((TextView) findViewById(R.id.version)).setText("Ver: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
            getSupportActionBar().setTitle(getResources().getString(R.string.main_title));
        }
        findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Video Downloader");
                intent.putExtra(Intent.EXTRA_TEXT, "Faster Video Downloader for Facebook:\nhttp://play.google.com/store/apps/details?id=" + _MainActivity.this.getPackageName());
                _MainActivity.this.startActivity(Intent.createChooser(intent,
                        _MainActivity.this.getResources().getString(R.string.share_app_title)));
            }
        });

        Intent intent = getIntent();
        // Only an int extra of exactly 1 opens the dialog; a missing extra reads as 0.
        if (intent != null && intent.getIntExtra("restartService", 0) == 1) {
            serviceDialog();
        }
        // Same rule as the dialog's initial state: the preference defaults to true, and legacy
        // storage is required.
        if (this.prefs.getBoolPref("isServiceOn", true) &&
                AppUtils.legacyStorage) {
            startServiceX();
        }
        findViewById(R.id.service_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _MainActivity.this.serviceDialog();
            }
        });
        regOnBackPress();
    }

    @Override
    protected void onDestroy() {
        // AppUtils.startServiceBCR is called on every destroy, before the ad teardown and the
        // activity's own onDestroy.
        AppUtils.startServiceBCR(this);
        AdManager.onDestroy();
        super.onDestroy();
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
