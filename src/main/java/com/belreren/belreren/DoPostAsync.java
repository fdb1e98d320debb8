/*
 * Uploads a shared item to the portal as a multipart form POST on a background thread, with a
 * notification shown while the request runs. The constructor captures the URI string, MIME type,
 * content resolver, cookie header and application context. doInBackground posts the notification,
 * calls sendPost synchronously, then cancels the notification. sendPost refuses URIs inside this
 * app's own storage or providers, opens any other URI through the resolver, and returns the
 * response text or an empty string on failure.
 */
package com.belreren.belreren;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class DoPostAsync extends AsyncTask<Void, Void, Void> {

    private Exception exception;
    String fileUpload;
    String fileType;
    String cookies;

    Context context;
    ContentResolver resolvedor;
    /**
     * Keeps the application context rather than the passed activity, so the background task holds
     * no reference to the screen that started it.
     */
    public DoPostAsync(String _fileUpload, String _fileType, ContentResolver _resolvedor, Context _context, String _cookies) {
        fileUpload = _fileUpload;
        fileType = _fileType;
        resolvedor = _resolvedor;
        cookies = _cookies;
        context = _context.getApplicationContext();
    }

    /**
     * Sent as the title and description form parts; they stay empty unless assigned before execute
     * runs.
     */
    String title = "";
    String description = "";

    /**
     * Returns true when the URI points into this app's private data, and also when that cannot be
     * judged (a file URI without a path, a canonicalisation failure, a content URI without an
     * authority), so such uploads are refused.
     */
    private boolean isAppPrivateUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                // Appending the separator stops sibling directories from matching: with dataDir
                // "/data/user/0/app", the path "/data/user/0/app2/x" does not start with
                // "/data/user/0/app/" and is not treated as private.
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if ("content".equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) {
                return true;
            }
            // Only a provider that resolves and belongs to this package counts as private; an
            // authority that no installed provider answers to returns false.
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
            return info != null && context.getPackageName().equals(info.packageName);
        }
        return false;
    }

    /**
     * Builds the form with title and description, adding a media_file part only when uris is
     * non-empty, posts it with the stored cookies and returns the response body; every failure
     * path, including a refused private URI, only logs and returns an empty string.
     */
    public String sendPost(String _title, String _description, String uris) {
        MediaType MEDIA_TYPE;
        if(fileType != null)
            MEDIA_TYPE = MediaType.parse(fileType);
        else
            MEDIA_TYPE = MediaType.parse("application/octet-stream");

        try {
            RequestBody fileBody;
            MultipartBody requestBody = null;

            if(uris != null && !uris.equals("")){
                Uri sourceUri = Uri.parse(uris);
                if (isAppPrivateUri(sourceUri)) {
                    Log.e("ccc", "Other Error: file not available for upload");
                    return "";
                }
                InputStream inp = resolvedor.openInputStream(sourceUri);
                fileBody = RequestBodyUtil.create(MEDIA_TYPE, inp);
                // The raw URI string is also sent as the filename of the media_file part.
                requestBody =  new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("title", _title)
                        .addFormDataPart("description", _description)
                        .addFormDataPart("media_file", uris, fileBody)
                        .build();
            }
            else {
                requestBody =  new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("title", _title)
                        .addFormDataPart("description", _description)
                        .build();
            }

            // The target URL can be overridden through the upload.url system property; a null
            // cookie string becomes an empty Cookie header.
            Request request = new Request.Builder()
                    .url(System.getProperty("upload.url", "https://photo-portal.example/add_foto/"))
                    .post(requestBody)
                    .addHeader("Cookie", cookies != null ? cookies : "")
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e("bbb", "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e("ccc", "Other Error: " + e);
        }

        return "";
    }

    /**
     * Notification id 1 is posted before the blocking sendPost and cancelled after it; because
     * sendPost catches exceptions from its request block, the cancel also runs after a failed
     * upload. Tapping the notification opens ShareWithActivity.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        Intent i = new Intent(context, ShareWithActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
        Notification  newMessageNotification = new NotificationCompat.Builder(context, "0")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Tutti")
                .setContentText("Sending file...")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat notMan = NotificationManagerCompat.from(context);
        notMan.notify(1, newMessageNotification);

        sendPost(title, description, fileUpload);

        notMan.cancel(1);
        return null;
    }
}
