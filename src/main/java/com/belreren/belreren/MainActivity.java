/*
 * Shows the portal website in an AdvancedWebView and reacts to that view's listener callbacks.
 * onCreate sets the layout, then createWebView configures the view and loads the start page.
 * Lifecycle and activity-result callbacks are forwarded to the web view so it can pause, resume,
 * release itself and receive file-chooser results. Page start and finish toggle the spinner, load
 * errors offer a retry dialog, and downloads and outside links go to the library's helpers.
 */
package com.belreren.belreren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import im.delight.android.webview.AdvancedWebView;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener  {
    /**
     * Start page loaded on creation and again by the error dialog's retry button.
     */
    private static final String PAGE_URL = "https://photo-portal.example";

    private AdvancedWebView mWebView;
    private ProgressBar spinner;

    static boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        createWebView();
    }

    /**
     * Must run after setContentView, since it looks up the web view and spinner in that layout.
     */
    public void createWebView() {
        mWebView = findViewById(R.id.webview);
        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(false);
        // Only this hostname is treated as in-app; links to other hosts are passed to
        // onExternalPageRequest instead of loading here.
        mWebView.addPermittedHostname("photo-portal.example");
        mWebView.setDesktopMode(false);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // Resets the device audio mode to normal each time the screen is created.
        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        mWebView.setWebViewClient(new WebViewClient() {

        });
        mWebView.setWebChromeClient(new WebChromeClient() {

        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // Replaces the whole default user-agent string, so the server sees only this fixed value.
        mWebView.getSettings().setUserAgentString("photo-portal-app");

        mWebView.loadUrl(PAGE_URL);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        NotificationManagerCompat notMan = NotificationManagerCompat.from(this);
        // Clears notification id 0; the upload notification from DoPostAsync uses id 1 and is not
        // touched here.
        notMan.cancel(0);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarded first so the web view can deliver files picked for a page's upload field.
        mWebView.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The web view returns false after stepping back in its own history, so the activity
        // closes only when no earlier page remains.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        spinner.setVisibility(View.GONE);
    }

    /**
     * Each load error opens a new dialog; choosing yes reloads the start page rather than
     * failingUrl.
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this );

        alertDialogBuilder.setTitle("Erro de conex\u00e3o!");

        alertDialogBuilder
                .setMessage("Tentar novamente?")
                .setPositiveButton("SIM",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mWebView.loadUrl(PAGE_URL);
                    }
                })
                .setNegativeButton("N\u00c3O",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        if (AdvancedWebView.handleDownload(this, url, suggestedFilename)) {
            // download successfully handled
            Toast.makeText(this, "downloading from " + url, Toast.LENGTH_LONG).show();
        }
        else {
            // download couldn't be handled
            Toast.makeText(this, "download couldn't be handled", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        Toast.makeText(this, "external page  " + url, Toast.LENGTH_SHORT).show();
        AdvancedWebView.Browsers.openUrl(this, url);
    }
}
