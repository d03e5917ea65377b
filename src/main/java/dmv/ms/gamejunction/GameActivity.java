/*
 * Runs a web game full screen in a WebView, taking its address from the GAMELINK intent extra.
 * onCreate installs the crash handler, reads the address into webUrl, configures the view in init
 * and then calls loadUrl. Every later reload also goes through loadUrl, which resets the progress
 * bar. The WebChromeClient fills that bar while HelpClient switches between the WebView and the
 * error image according to load errors and a 60-second timeout.
 */
package dmv.ms.gamejunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import dmv.ms.gamejunction.assentials.Meghraj;

public class GameActivity extends Activity {

    private WebView webView;
    private ProgressBar proBar;
    private ImageView ivErrMsg;
    /**
     * Stays null when the intent has no extras or no GAMELINK entry; it is only assigned in
     * onCreate, so the error-image tap and the Reload button always load the same address.
     */
    private String webUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Replaces the process-wide default handler, so an uncaught exception on any thread
        // without its own handler goes to MyExceptionHandler, which restarts the app at
        // MainWindow.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_game);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            webUrl = extras.getString("GAMELINK");
        }

        // init must come first: loadUrl uses webView and proBar, which are only assigned in init.
        init();
        loadUrl(webUrl);

    }

    private void init() {
        proBar = findViewById(R.id.progressBar);
        // WebChromeClient reports progress as 0 to 100, so a maximum of 100 lets the value be
        // passed straight through.
        proBar.setMax(100);

        webView = findViewById(R.id.webView);
        ivErrMsg = findViewById(R.id.ivErroMsg);
        ivErrMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl(webUrl);
                Meghraj.shortToastMsg(GameActivity.this, getResources().getString(R.string.reloading));
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(30 * 1024 * 1024);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        // With LOAD_CACHE_ELSE_NETWORK, cached copies are used even when expired, and the network
        // is used only for resources not in the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        // Called a second time; the last call wins, so NARROW_COLUMNS replaces the SINGLE_COLUMN
        // set above.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setEnableSmoothTransition(true);

        webView.setWebViewClient(new HelpClient());
        webView.setVerticalScrollBarEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.requestFocusFromTouch();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                proBar.setProgress(progress);
                // The bar is hidden once a load reaches 100; loadUrl and shouldOverrideUrlLoading
                // make it visible again for the next load.
                if (progress == 100)
                    proBar.setVisibility(View.GONE);
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return false;
            }
        });
    }

    /**
     * Shows the WebView again, since an earlier error or timeout may have hidden it, then starts
     * loading url and restarts the progress bar from 0.
     */
    public void loadUrl(String url) {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);

        proBar.setProgress(0);
        proBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        showBackExitAlert();
    }

    private void showBackExitAlert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(GameActivity.this, R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);
        }

        builder
                .setMessage(getResources().getString(R.string.exit_game_msg));
        builder.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // With no page history the Back button only closes the dialog and the game stays
                // open.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                loadUrl(webUrl);
                Meghraj.longToastMsg(GameActivity.this, getResources().getString(R.string.reloading));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Tracks the current page load in two flags shared across callbacks; its Handler is bound to
     * the looper of the thread that builds it, the UI thread in init, so the timeout runnable runs
     * there.
     */
    private class HelpClient extends WebViewClient {

        private boolean error;
        /**
         * True from onPageStarted until onPageFinished; the delayed runnable shows the timeout
         * error only if it is still true after 60 seconds.
         */
        private boolean timeout = true;
        private final Handler handler = new Handler(Looper.myLooper());

        /**
         * Every link is loaded in this same WebView, and returning true stops the system from
         * handing the URL to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            proBar.setVisibility(View.VISIBLE);
            return true;
        }

        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            error = false;
            timeout = true;
            ivErrMsg.setVisibility(View.GONE);

            // After 60000 ms, if onPageFinished has not yet cleared timeout, the load counts as
            // timed out: the WebView is hidden, the error image shown and a time-out toast raised.
            final Runnable tmProRunnable = new Runnable() {
                public void run() {
                    if (timeout) {
                        view.setVisibility(View.GONE);
                        ivErrMsg.setVisibility(View.VISIBLE);
                        Toast.makeText(GameActivity.this, getResources().getString(R.string.connection_time_out), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Each load has its own timeout; the previous load's is dropped.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(tmProRunnable, 60000);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.setVisibility(View.GONE);
            ivErrMsg.setVisibility(View.VISIBLE);
            // Setting error stops a later onPageFinished for this load from showing the WebView
            // again.
            error = true;
        }

        public void onPageFinished(WebView view, String url) {

            if (!error) {
                view.setVisibility(View.VISIBLE);
                ivErrMsg.setVisibility(View.GONE);
            }
            error = false;
            // Clearing timeout disarms the pending runnable, which then does nothing when it
            // fires. Example: an error at 2 s and finish at 3 s leave the error image on screen
            // and both flags false.
            timeout = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
