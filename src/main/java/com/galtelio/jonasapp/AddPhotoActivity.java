/*
 * Lets the user attach a photo and a text to a report for the location held in AppManager's
 * selected Mapping311, then hands both to an e-mail app. The take and choose buttons record which
 * photo request is pending and run the permission chain: camera under code 100, then storage or
 * media images under code 101. The camera or picker starts only once every needed permission is
 * held. onActivityResult leaves the photo in mPhotoFile, and displayPhoto puts its FileProvider
 * URI on the mapping, where sendReport reads it together with the text into an ACTION_SEND intent.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Report a problem, step 2: the location chosen in ChooseLocationActivity, a photo taken or picked,
 * and a text, sent by e-mail to the location's addresses. Sending broadcasts finish_activity so
 * ChooseLocationActivity closes too.
 */
public class AddPhotoActivity extends BaseActivity {

    private static final String TAG = "AddPhotoActivity";

    /**
     * Request codes shared by startActivityForResult and onActivityResult; they are also the only
     * values mPendingPhotoRequest is given.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 1;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 2;

    /**
     * The mapping shared through AppManager: this screen clears and fills its text and photo, and
     * reads its name and e-mail addresses.
     */
    private Mapping311 mMapping311;

    private ImageView mPhotoImage;
    private EditText mReportText;

    // TAKE_PHOTO_REQUEST_CODE or CHOOSE_PHOTO_REQUEST_CODE, started once the permissions are granted
    private int mPendingPhotoRequest;
    /**
     * JPEG file in app storage holding the current photo. It is set before the camera starts or
     * when a picked photo is copied, and getPhotoFileUri and displayPhoto read it, so it must be
     * set before either runs.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.add_photo);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here sends android.R.id.home, which onOptionsItemSelected answers by
        // finishing.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // getSelected311Mapping returns whatever was last set in memory, and it is used at once,
        // so it must be set before this screen starts.
        mMapping311 = AppManager.getSelected311Mapping();
        // Each visit starts a new report, so Send sends only what this screen shows.
        mMapping311.setText("");
        mMapping311.setPhoto(null);

        TextView locationNameText = (TextView) findViewById(R.id.LocationNameText);
        locationNameText.setText(mMapping311.getName());

        mPhotoImage = (ImageView) findViewById(R.id.PhotoImage);
        mReportText = (EditText) findViewById(R.id.ReportText);

        Button takePhotoButton = (Button) findViewById(R.id.TakePhotoButton);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded first so that, if a permission has to be asked,
                // onRequestPermissionsResult can start the same request later.
                mPendingPhotoRequest = TAKE_PHOTO_REQUEST_CODE;
                // Storage is asked only once the camera is granted (code 100 chains to it).
                if (!requestCameraPermission() && !requestWriteExternalStoragePermission()) {
                    // Both permissions already held: the camera starts straight away.
                    startPendingPhotoRequest();
                }
            }
        });

        Button choosePhotoButton = (Button) findViewById(R.id.ChoosePhotoButton);
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPendingPhotoRequest = CHOOSE_PHOTO_REQUEST_CODE;
                // Choosing from the library needs only the storage or media-images permission, so
                // the camera is not asked.
                if (!requestWriteExternalStoragePermission()) {
                    startPendingPhotoRequest();
                }
            }
        });

        Button sendButton = (Button) findViewById(R.id.SendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // back button
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed camera or picker result leaves the mapping's photo as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                // The camera wrote the photo into mPhotoFile through EXTRA_OUTPUT.
                displayPhoto();
                break;

            case CHOOSE_PHOTO_REQUEST_CODE:
                // ACTION_PICK returns the chosen image's content URI in getData; without one there
                // is nothing to copy.
                if (data == null || data.getData() == null) {
                    return;
                }
                // The picked photo is copied into the app's own file so it can be attached
                // through the FileProvider.
                try {
                    mPhotoFile = createPhotoFile();
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    OutputStream outputStream = new FileOutputStream(mPhotoFile);
                    // Copies 8192 bytes at a time until read reports no more bytes, i.e. a count
                    // not above zero.
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();
                    displayPhoto();
                } catch (IOException e) {
                    // After a failed copy the photo is not shown and the mapping keeps its
                    // previous photo, though mPhotoFile already names the new file.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The photo goes in the app's own Pictures folder on external storage (no storage access
     * needed to write it), named by time as BrowserFragment names its camera photos, e.g.
     * IMG_20240101_120000.jpg.
     */
    private File createPhotoFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File outputDirectoryFile = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // mkdirs creates the folder on first use and has no effect when it already exists.
        outputDirectoryFile.mkdirs();
        return new File(outputDirectoryFile, "IMG_" + timeStamp + ".jpg");
    }

    private Uri getPhotoFileUri() {
        // The authority is the package name plus ".provider", which must match the app's
        // FileProvider declaration; the content URI it returns is what the camera and the e-mail
        // app are granted access to.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", mPhotoFile);
    }

    private void displayPhoto() {
        Uri photoUri = getPhotoFileUri();
        Log.d(TAG, "displayPhoto photoUri:" + photoUri + "|");
        // The content URI goes on the mapping for the attachment, while the view loads the plain
        // file URI, which this app can read directly.
        mMapping311.setPhoto(photoUri);
        mPhotoImage.setImageURI(Uri.fromFile(mPhotoFile));
    }

    private void startPendingPhotoRequest() {
        switch (mPendingPhotoRequest) {
            case TAKE_PHOTO_REQUEST_CODE:
                // Each capture gets a fresh time-named file; the camera receives its content URI
                // through EXTRA_OUTPUT with read and write grants so it can write the image there.
                mPhotoFile = createPhotoFile();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri());
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
                break;

            case CHOOSE_PHOTO_REQUEST_CODE:
                // Picks from the shared images collection; the chosen item's URI comes back in
                // onActivityResult.
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhotoIntent, CHOOSE_PHOTO_REQUEST_CODE);
                break;
        }
    }

    /**
     * Opens an e-mail to the location's addresses (separated by commas or semicolons) with the
     * text, and the photo attached when there is one, then closes the report screens.
     */
    private void sendReport() {
        // The typed text is stored on the mapping first, and the intent below reads it back from
        // there.
        mMapping311.setText(mReportText.getText().toString());

        // The pattern splits on commas or semicolons with any spaces around them, e.g. "a, b ;c"
        // gives "a", "b" and "c"; an empty string gives one empty address.
        String[] emailAddresses = mMapping311.getEmailAddress().split("\\s*[,;]\\s*");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to apps that handle e-mail messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report a Problem: " + mMapping311.getName());
        emailIntent.putExtra(Intent.EXTRA_TEXT, mMapping311.getText());
        if (mMapping311.getPhoto() != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, mMapping311.getPhoto());
            // The read grant lets the chosen e-mail app open the photo's FileProvider URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser starts without blocking, so the broadcast and finish below run at once, not
        // after the mail is sent.
        startActivity(Intent.createChooser(emailIntent, "Send report"));

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish_activity"));
        finish();
    }

    /**
     * Returns true when a request or rationale dialog was started, so the photo request must wait
     * for onRequestPermissionsResult (code 100).
     */
    private boolean requestCameraPermission() {
        return requestPermission(Manifest.permission.CAMERA, 100);
    }

    /**
     * Android 13 (TIRAMISU) and newer replace the write-storage permission with READ_MEDIA_IMAGES
     * (code 101).
     */
    private boolean requestWriteExternalStoragePermission() {
        String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionString = Manifest.permission.READ_MEDIA_IMAGES;
        }
        return requestPermission(permissionString, 101);
    }

    /**
     * Returns false when the permission is already granted; otherwise asks for it and returns
     * true. When the system says a rationale should be shown, the request goes through an
     * explanatory dialog first; cancelling that dialog requests nothing, so the pending photo
     * request does not start.
     */
    private boolean requestPermission(final String permissionString, final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permissionString) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
            // Display UI and wait for user interaction
            String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera and photo library.";

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(messageString)
                    .setCancelable(true)
                    .setPositiveButton("Show permissions", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(AddPhotoActivity.this, new String[]{permissionString}, requestCode);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permissionString}, requestCode);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            // Camera granted: chain on to the storage request, or start the camera now if storage
            // is already held.
            case 100:
                if (granted) {
                    if (!requestWriteExternalStoragePermission()) {
                        startPendingPhotoRequest();
                    }
                } else {
                    showFunctionalityLimitedDialog("Since camera access has not been granted, this app will not be able to add or upload photo. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".");
                }
                break;
            // Storage or media images granted: start whichever request is pending, camera or
            // picker.
            case 101:
                if (granted) {
                    startPendingPhotoRequest();
                } else {
                    showFunctionalityLimitedDialog("Since photo library access has not been granted, this app will not be able to add or upload photo. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".");
                }
                break;
        }
    }

    /**
     * A one-button notice; nothing runs after it is dismissed.
     */
    private void showFunctionalityLimitedDialog(String messageString) {
        new AlertDialog.Builder(this)
                .setTitle("Functionality Limited")
                .setMessage(messageString)
                .setCancelable(true)
                .setPositiveButton("Dismiss", null)
                .show();
    }
}
