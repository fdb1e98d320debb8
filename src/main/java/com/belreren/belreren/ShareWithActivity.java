/*
 * Receives ACTION_SEND shares, puts the shared URI into an editable text field and shows a preview
 * for images and videos. On a button press it starts a DoPostAsync upload with the field's text,
 * the MIME type recorded by handleSendImage and the portal cookies, then opens MainActivity in a
 * new task. The upload keeps running after this screen is left, because DoPostAsync holds only the
 * application context.
 */
package com.belreren.belreren;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ShareWithActivity extends AppCompatActivity {

    private String serverUrl = "https://photo-portal.example/add_foto/";
    private String fileType = null;
    private String serverCookies = null;
    ProgressBar spinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_with);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        // Reads the cookies the web view stored for the portal, so the upload carries the same
        // session as the logged-in page.
        serverCookies = CookieManager.getInstance().getCookie("https://photo-portal.example");

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Any MIME type other than text/plain, not just images, goes to handleSendImage.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
            handleSendText(intent); // Handle text being sent
            } else {
            handleSendImage(intent); // Handle single image being sent
            }
        }


        final Button mButton = findViewById(R.id.button);
        final ShareWithActivity thisActivity = this;
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once, so a second tap does not start another upload of the same
                // item.
                mButton.setEnabled(false);
                EditText fileUriText = findViewById(R.id.editText3);
                // The field's current contents are uploaded, so a URI the user edited there is
                // what gets sent.
                String fileUri = fileUriText.getText().toString();
                new DoPostAsync(fileUri, fileType, getContentResolver(), thisActivity, serverCookies).execute();
                Intent i = new Intent(thisActivity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    void handleSendText(Intent intent) {
        intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * With no EXTRA_STREAM nothing changes and fileType stays null, which makes DoPostAsync send
     * application/octet-stream; types other than image or video fill the field but show no
     * preview.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // Update UI to reflect image being shared
            EditText fileUriText = findViewById(R.id.editText3);
            fileUriText.setText(imageUri + "");
            fileType = intent.getType();
            if(fileType.startsWith("image/")){
                ImageView myImage = findViewById(R.id.imageView2);
                myImage.setImageURI(imageUri);
                myImage.setVisibility(View.VISIBLE);
            }
            else if (fileType.startsWith("video/")){
                Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(imageUri.toString(), MediaStore.Video.Thumbnails.MICRO_KIND);
                ImageView myImage = findViewById(R.id.imageView2);
                myImage.setImageBitmap(videoThumbnail);
                myImage.setVisibility(View.VISIBLE);
            }

        }
    }
}
