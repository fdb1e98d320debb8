/*
 * Tests the share screen end to end, with MockWebServer standing in for the portal. setUp points
 * the upload.url system property at the server and puts a session cookie into CookieManager. Each
 * test builds ShareWithActivity from an ACTION_SEND intent, checks the URI field and preview, taps
 * the button and parses the multipart request the server recorded. Uploads run on
 * AsyncTask.SERIAL_EXECUTOR: awaitUpload waits for that queue to drain, and the hold latch lets a
 * test keep the server's answer pending while an upload is in flight.
 */
package com.belreren.belreren;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The share screen, with MockWebServer as the portal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareWithActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer portal = new MockWebServer();
    /**
     * Volatile because the server's thread reads it in dispatch while a test thread replaces it.
     * With a count of 0, await returns at once, so responses are immediate unless a test sets a
     * count of 1.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        portal.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The ignored boolean means the server answers after at most 10 seconds even if no
                // test ever counts down.
                hold.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("ok");
            }
        });
        portal.start();
        // The recorded request line /add_foto/ shows that uploads go to this URL.
        System.setProperty("upload.url", portal.url("/add_foto/").toString());
        // The upload test expects exactly this value back as the request's Cookie header.
        CookieManager.getInstance().setCookie("https://photo-portal.example", "session=s1");
    }

    @After
    public void tearDown() throws Exception {
        // Drains any upload still queued before the property is cleared and the server stops.
        // Otherwise a late task could post against the next test's server.
        awaitUpload();
        System.clearProperty("upload.url");
        portal.shutdown();
    }

    /**
     * A serial executor runs one task at a time in submission order. The marker queued here
     * therefore runs only after every task queued before it, such as an upload started by tap, and
     * fails the test if that takes over 10 seconds.
     */
    private static void awaitUpload() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    private static ShareWithActivity share(Intent intent) {
        return Robolectric.buildActivity(ShareWithActivity.class, intent).setup().get();
    }

    /**
     * Returns the text of editText3, where the activity puts the shared URI as a string.
     */
    private static String field(ShareWithActivity activity) {
        return ((EditText) activity.findViewById(R.id.editText3)).getText().toString();
    }

    /**
     * Clicks the send button and waits up to 10 seconds for the server to record a request; it
     * returns null if none arrives.
     */
    private RecordedRequest tap(ShareWithActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        return portal.takeRequest(10, TimeUnit.SECONDS);
    }

    /**
     * Returns each multipart part's name="…" value in body order. The leading space in the pattern
     * keeps filename="…" from matching, because in filename the character before name is e, not a
     * space.
     */
    private static List<String> partNames(String body) {
        List<String> names = new ArrayList<>();
        Matcher matcher = Pattern.compile(" name=\"([^\"]+)\"").matcher(body);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    /**
     * Encodes a 4×4 bitmap as real PNG bytes. This relies on the class's NATIVE graphics mode,
     * which is also what lets the preview decode them to a width of 4.
     */
    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void startsFromAShareOfAnImage() {
        Uri uri = Uri.parse("content://com.example.gallery/photo/1");
        // Lets the shadow content resolver open this content URI and return the PNG bytes.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        assertEquals(uri.toString(), field(share(send("image/png").putExtra(Intent.EXTRA_STREAM, uri))));
    }

    @Test
    public void sharedImageIsPreviewedAndUploadedWithTheSession() throws Exception {
        byte[] bytes = png();
        File png = File.createTempFile("shared", ".png");
        Files.write(png.toPath(), bytes);
        Uri uri = Uri.fromFile(png);
        ShareWithActivity activity = share(send("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(uri.toString(), field(activity));
        ImageView preview = activity.findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(4, preview.getDrawable().getIntrinsicWidth());

        RecordedRequest request = tap(activity);
        // After a tap, the button is disabled and MainActivity is started while the upload goes
        // on.
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("POST /add_foto/ HTTP/1.1", request.getRequestLine());
        assertEquals("session=s1", request.getHeader("Cookie"));
        // Read as ISO-8859-1 because it maps every byte to exactly one character. The raw PNG
        // bytes can then be found with contains, whereas UTF-8 decoding would replace invalid
        // sequences.
        String body = request.getBody().readString(ISO_8859_1);
        assertEquals(Arrays.asList("title", "description", "media_file"), partNames(body));
        // The part's filename is the whole URI string, and its Content-Type is the type from the
        // share intent.
        assertTrue(body.contains("filename=\"" + uri + "\"\r\nContent-Type: image/png\r\n"));
        assertTrue(body.contains(new String(bytes, ISO_8859_1)));
    }

    @Test
    public void sharedVideoShowsItsThumbnail() {
        Uri uri = Uri.parse("file:///sdcard/clip.mp4");
        String path = new File(uri.toString()).getAbsolutePath();
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "64");
        addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "48");
        // A zero duration and rotation, plus a frame registered at time 0, make the thumbnail
        // lookup return exactly this bitmap.
        addMetadata(path, METADATA_KEY_DURATION, "0");
        addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "0");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        addFrame(path, 0, frame);

        ImageView preview = share(send("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)).findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // sameAs compares pixels, so the preview must show the registered frame itself.
        assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().sameAs(frame));
    }

    @Test
    public void otherTypeGetsNoPreviewAndIsUploadedWithItsType() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/doc/7");
        // A PDF gets no preview, but its bytes are still uploaded, labelled with the intent's MIME
        // type.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        ShareWithActivity activity = share(send("application/pdf").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(uri.toString(), field(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.imageView2).getVisibility());

        String body = tap(activity).getBody().readUtf8();
        assertTrue(body.contains("Content-Type: application/pdf\r\n"));
        assertTrue(body.contains("%PDF-1.4"));
    }

    @Test
    public void sharedTextUploadsTitleAndDescriptionOnly() throws Exception {
        ShareWithActivity activity = share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        // A text share has no EXTRA_STREAM, so the field stays empty and the request carries no
        // media_file part.
        assertEquals("", field(activity));
        assertEquals(Arrays.asList("title", "description"), partNames(tap(activity).getBody().readUtf8()));
    }

    @Test
    public void sendPostRefusesTheAppsOwnFilesAndDefaultsTheType() throws Exception {
        // sendPost is called directly and synchronously on the test thread, with the cookie passed
        // in. It returns the server's body, or an empty string when it refuses a file.
        DoPostAsync upload = new DoPostAsync(null, null, context.getContentResolver(), context, "session=s1");
        File dataDir = new File(context.getApplicationInfo().dataDir);
        assertEquals("", upload.sendPost("", "", Uri.fromFile(new File(dataDir, "files/a.txt")).toString()));
        // For example, <dataDir>/../<dirName>/files/a.txt resolves back to <dataDir>/files/a.txt.
        // Refusing it shows the path is resolved before the check against the app's data
        // directory.
        File viaParent = new File(dataDir, "../" + dataDir.getName() + "/files/a.txt");
        assertEquals("", upload.sendPost("", "", Uri.fromFile(viaParent).toString()));
        // Both refusals happen before any connection, so the server saw no request at all.
        assertEquals(0, portal.getRequestCount());

        File outside = File.createTempFile("shared", ".bin");
        // An empty temporary file outside the data directory is uploaded, and the server's "ok" is
        // returned. With no type known, its part is labelled application/octet-stream.
        assertEquals("ok", upload.sendPost("", "", Uri.fromFile(outside).toString()));
        assertTrue(portal.takeRequest().getBody().readUtf8().contains("Content-Type: application/octet-stream\r\n"));
    }

    @Test
    public void notificationShowsWhileTheUploadRuns() throws Exception {
        // A count of 1 holds the server's answer back. takeRequest returns once the request is
        // recorded, so the upload is still running while the notification is checked. After the
        // release, awaitUpload waits for the task to finish, and notification 1 is gone.
        hold = new CountDownLatch(1);
        tap(share(send("text/plain")));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals("Sending file...", shadowOf(manager).getNotification(1).extras.getString("android.text"));
        hold.countDown();
        awaitUpload();
        assertNull(shadowOf(manager).getNotification(1));
    }
}
