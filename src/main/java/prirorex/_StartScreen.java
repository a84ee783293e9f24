/*
 * Splash activity that waits one second and then chooses where to go next. If it was launched by a
 * send intent with text containing a Facebook or fb.watch link, it opens _WebActivity with that
 * text under the extra "rUrlTxt". In every other case, including any exception while checking, it
 * opens _MainActivity. Either way the splash finishes itself, and the back button is ignored while
 * it is shown.
 */
package prirorex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import prirorex.utils.AppUtils;

public class _StartScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setOrientation(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        // Created on the main thread, this Handler runs the routing there once 1000 ms have
        // passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasSendIntent()) {
                        String url = getSharedUrl(getIntent());
                        // An empty string means the shared text held no Facebook link, so control
                        // falls through to the main activity.
                        if (!url.isEmpty()) {
                            Intent intent = new Intent(_StartScreen.this, _WebActivity.class);
                            intent.putExtra("rUrlTxt", url);
                            startActivity(intent);
                            // Finishing removes the splash from the back stack, so back from the
                            // web screen does not return here.
                            finish();
                            return;
                        }
                    }
                    startMainActivity();
                } catch (Exception e) {
                    // Any failure while reading the intent still leads to the main activity, so
                    // the app never stays on the splash.
                    startMainActivity();
                }
            }
        }, 1000);

        regOnBackPress();
    }

    private boolean hasSendIntent() {
        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();

        // Both a MIME type and the ACTION_SEND action are required; a launcher start has neither,
        // so it returns false.
        return (type != null && action != null && action.equals(Intent.ACTION_SEND));
    }

    private String getSharedUrl(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    // The whole shared text is returned, not just the link, so any words around
                    // the link go to the web activity too.
                    if (sharedText.contains(".facebook.com/") || sharedText.contains("fb.watch/")) {
                        return sharedText;
                    }
                }
            }
        }
        return "";
    }

    private void regOnBackPress() {
        // The callback is created enabled (true), so it consumes every back press while this
        // activity is active.
        getOnBackPressedDispatcher().addCallback(_StartScreen.this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //Do Nothing.
            }
        });
    }

    private void startMainActivity() {
        startActivity(new Intent(_StartScreen.this, _MainActivity.class));
        finish();
    }
}
