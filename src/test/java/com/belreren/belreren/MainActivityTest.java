/*
 * Launches MainActivity the way the launcher does, then drives it by calling the web view's
 * WebViewClient, WebChromeClient and DownloadListener directly, as a loading page would. It checks
 * what the activity does in response: spinner visibility, retry dialogs, toasts, started intents,
 * DownloadManager requests and lifecycle calls on the view. Every test gets a fresh activity from
 * setUp, and ShadowWebView records what the view was asked to load. Because Robolectric's WebView
 * renders nothing, no page callback fires unless a test fires it.
 */
package com.belreren.belreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** What MainActivity does, driven through the web view's clients as a page would drive them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal's address, expected as the first page loaded; its host is treated as internal,
     * while links to any other host leave the app.
     */
    private static final String PAGE = "https://photo-portal.example";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void setUp() {
        // The launch intent comes from the package manager, so the activity starts with the same
        // intent the launcher would send. setup() then runs create, start, resume and visible in
        // order.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belreren.belreren");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.webview);
        // The shadow exposes the clients the activity installed and records every URL the view was
        // told to load.
        web = shadowOf(view);
    }

    private int spinner() {
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    @Test
    public void startsFromTheLauncherOnThePortal() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        // Nothing has fired onPageStarted yet, so the progress bar is still hidden after launch.
        assertEquals(View.GONE, spinner());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        web.getWebViewClient().onPageStarted(view, PAGE, null);
        assertEquals(View.VISIBLE, spinner());
        web.getWebViewClient().onPageFinished(view, PAGE);
        assertEquals(View.GONE, spinner());
    }

    /**
     * Fires a connection error, checks the dialog's Portuguese title and message, and clicks the
     * given button. The main looper is then idled because the dialog posts its click handling;
     * without this, the dismissal and any reload would not have happened yet when the caller
     * asserts.
     */
    private AlertDialog failAndAnswer(int button) {
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "offline", PAGE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Erro de conex\u00e3o!", shadowOf(dialog).getTitle());
        assertEquals("Tentar novamente?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void loadErrorAsksToRetry() {
        // Loads a different page first, so the two answers can be told apart. Cancelling leaves
        // the last URL at /album, while retrying loads PAGE again.
        view.loadUrl(PAGE + "/album");
        assertFalse(failAndAnswer(DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertEquals(PAGE + "/album", web.getLastLoadedUrl());
        assertFalse(failAndAnswer(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void downloadIsQueuedOrRefused() {
        String url = PAGE + "/media/photo.jpg";
        // The file name comes from the Content-Disposition header. URLUtil.guessFileName turns it
        // into beach.jpg, which becomes the end of the destination path in Downloads.
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"beach.jpg\"", "image/jpeg", 3);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/beach.jpg"));
        assertEquals("downloading from " + url, ShadowToast.getTextOfLatestToast());

        // DownloadManager.Request only accepts http and https URIs, so the ftp address throws.
        // handleDownload catches this and returns false, the request count stays at 1, and the
        // refusal toast is shown.
        web.getDownloadListener().onDownloadStart("ftp://photo-portal.example/a.jpg", "agent", null, "image/jpeg", 3);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("download couldn't be handled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksToOtherHostsOpenInABrowser() {
        // A host not on the permitted list makes the view return true (handled) and notify the
        // listener. The activity then shows a toast, whose text has two spaces, and starts an
        // ACTION_VIEW intent for the URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/a"));
        assertEquals("external page  https://other.example/a", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://other.example/a"), opened.getData());

        // A portal link gets false, so the view loads it itself and no other app is started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "/album"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        // The shadow's flag decides what canGoBack reports. With history, back only calls goBack
        // and the activity stays open; without history, the activity finishes.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        // Collects every value the page's callback receives, in order, so both runs of choose can
        // be checked.
        List<Uri[]> received = new ArrayList<>();
        Uri chosen = Uri.parse("content://com.example.files/doc/7");
        choose(received::add, Activity.RESULT_OK, new Intent().setData(chosen));
        // RESULT_OK with data gives a one-element array holding the chosen URI. A cancelled result
        // with no intent gives null instead of an empty array.
        assertArrayEquals(new Uri[] {chosen}, received.get(0));
        choose(received::add, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    /**
     * onShowFileChooser must return true, meaning the chooser was taken on. The view then starts
     * the intent from params.createIntent() for a result.
     */
    private void choose(ValueCallback<Uri[]> callback, int resultCode, Intent result) {
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        // receiveResult looks up the request code the intent was started with. This lets the
        // activity's onActivityResult see the picker's own code and complete the pending callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, result);
    }

    @Test
    public void lifecycleReachesTheViewAndForegroundClearsNotificationZero() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Posts notification 0 before the lifecycle runs, so the test can see that coming back to
        // the foreground cancels it.
        manager.notify(0, new Notification());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        assertNull(shadowOf(manager).getNotification(0));
        // The controller must pause and stop before destroy to follow the lifecycle order. Destroy
        // reaches WebView.destroy through the view's onDestroy.
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
