/*
 * Hosts a WebView that loads the app's start page after setting cookies for AppManager's domain,
 * and lets web pages pick or capture an image for their file inputs. The touch listener enables
 * the SwipeRefreshLayout only for downward drags that start near the top, and the key listener
 * turns Back into WebView history navigation. A file input arrives through onShowFileChooser,
 * which stores the page's callback and builds a chooser intent. The permission helpers and
 * onRequestPermissionsResult gate launching that intent, and onActivityResult hands the chosen or
 * captured URI back to the callback. The callback, chooserIntent, _selectedPhotoPath and
 * _selectedPhotoUri fields carry this state between those calls.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BrowserFragment extends Fragment {
    /**
     * Request code that links the chooser started from onShowFileChooser or
     * onRequestPermissionsResult to the branch in onActivityResult that answers the web page.
     */
    private static final int INPUT_IMAGE_FILE_REQUEST_CODE = 1;

    /**
     * Built in onShowFileChooser and kept so that onRequestPermissionsResult can launch it once a
     * permission is granted; it stays null until a file input has been opened.
     */
    private Intent chooserIntent;

    private WebView _webViewer;
    private CHOWebViewClient _webViewerClient;
    /**
     * Set from the fragment arguments and by loadURL; the first load in onCreateView uses
     * AppManager.getStartPage instead of this value.
     */
    private String _webViewURLToLoad;
    /**
     * Looked up in onCreateView only while it is null, so a value already placed in this public
     * field is kept; the touch listener toggles its enabled state.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Y of the last ACTION_DOWN on the WebView, compared against later move events to tell a
     * downward drag from an upward one; it is -1 until the first touch.
     */
    private float _initialTouchY =  -1;
    /**
     * Callback the WebView supplied for the current file input; it is answered with the picked
     * URIs, or with null on cancel or denial, and cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> _inputImageFilePathCallback = null;
    /**
     * File-system path of the camera output, which addPhotoSelectedToGallery turns into the
     * media-scan URI.
     */
    private String _selectedPhotoPath;
    /**
     * Content URI given to the camera as EXTRA_OUTPUT; it is returned to the page when a capture
     * result carries no data URI.
     */
    private Uri _selectedPhotoUri;
    /**
     * True when the current gesture began in the top band, so later move events may enable
     * swipe-refresh.
     */
    private boolean _checkSwipeRefresh = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (((requestCode == INPUT_IMAGE_FILE_REQUEST_CODE) && (_inputImageFilePathCallback != null))) {
            Uri[] photoSelectedUri = null;
            if (resultCode != Activity.RESULT_CANCELED) {
                if (data != null) {
                    // A camera capture that wrote to EXTRA_OUTPUT usually returns no data URI, so
                    // the URI prepared in onShowFileChooser is used instead (none is prepared without
                    // a camera app); a gallery or content pick returns its URI in the data.
                    if (data.getData() == null && _selectedPhotoUri != null) {
                        addPhotoSelectedToGallery();
                        String dataString = _selectedPhotoUri.toString();
                        if (dataString != null) {
                            photoSelectedUri = new Uri[]{Uri.parse(dataString)};
                        }
                    }else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            photoSelectedUri = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }else if (_selectedPhotoUri != null) {
                    addPhotoSelectedToGallery();
                    String dataString = _selectedPhotoUri.toString();
                    if (dataString != null) {
                        photoSelectedUri = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Null here covers both a cancel and the case where no URI was found; clearing the
            // field afterwards lets the next chooser start fresh.
            _inputImageFilePathCallback.onReceiveValue(photoSelectedUri);
            _inputImageFilePathCallback = null;
        }else {
            // Reached for any other request code, or when no callback is pending; the toast is
            // shown before the result is passed on to the superclass.
            String messageString = "There seems to be a problem updating the photo. Please try again.";
            Toast toast = Toast.makeText(getActivity(), messageString, Toast.LENGTH_LONG);
            toast.show();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment has to be created with a bundle that
        // holds webViewURLToLoad.
        _webViewURLToLoad = getArguments().getString("webViewURLToLoad");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.browser, container, false);
        if (_swipeRefreshLayout == null)
        {
            _swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.WebViewerSwipeRefreshLayout);
        }

        _webViewer = (WebView) rootView.findViewById(R.id.WebViewerInContentLayout);
        if (_webViewer != null)
        {
            _webViewer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While AppManager reports the page as still loading, returning true consumes
                    // every touch, so the WebView ignores it.
                    if (!AppManager.getDidFinishLoadingPageOnWebViewStatus()) return true;

                    //in CHO, we have a preferred swipe-refresh so we need to override some of the regular one
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _initialTouchY = event.getY();

                        // only touches starting near the top may trigger swipe-refresh
                        if ((_initialTouchY >= 0) && (_initialTouchY <= 100))
                        {
                            _checkSwipeRefresh = true;
                        }else{
                            _checkSwipeRefresh = false;
                        }

                    }else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On lift, the tap is recorded in AppManager and swipe-refresh is enabled
                        // again, so each new gesture starts with the layout enabled.
                        AppManager.setDidTapOnWebViewStatus(true);
                        _swipeRefreshLayout.setEnabled(true);

                    }else {
                        // For move and other events, swipe-refresh stays enabled only if the
                        // gesture began at a Y from 0 to 100 and the finger is now below that
                        // start. For example, a start at 40 and a move to 120 enable it, while a
                        // start at 300 always disables it.
                        if (_checkSwipeRefresh)
                        {
                            if (_initialTouchY < event.getY()) {
                                _swipeRefreshLayout.setEnabled(true);
                            }else {
                                _swipeRefreshLayout.setEnabled(false);
                            }
                        }else {
                            _swipeRefreshLayout.setEnabled(false);
                        }
                    }
                    // Returning false lets the WebView still handle the event for scrolling and
                    // taps.
                    return false;
                }
            });
            // Wide pages are fitted to the screen with pinch zoom but no on-screen zoom buttons;
            // JavaScript and DOM storage are on, and mixed content follows compatibility mode.
            _webViewer.getSettings().setLoadWithOverviewMode(true);
            _webViewer.getSettings().setUseWideViewPort(true);
            _webViewer.getSettings().setDisplayZoomControls(false);
            _webViewer.getSettings().setBuiltInZoomControls(true);
            _webViewer.getSettings().setJavaScriptEnabled(true);
            _webViewer.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            _webViewer.getSettings().setDomStorageEnabled(true);
            CHOWebChromeClient customChrome = new CHOWebChromeClient(getActivity());
            _webViewer.setWebChromeClient(customChrome);
            // Remote debugging of web contents follows the DEBUG flag in BuildConfig.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            _webViewerClient = new CHOWebViewClient(getActivity(), rootView);
            _webViewer.setWebViewClient(_webViewerClient);
            // The cookies are set before any page load, so the first request already carries the
            // device token, device ID and push flag, each wrapped in double quotes.
            String URLStringForCookies = AppManager.getDomain();
            String deviceToken = AppManager.getDeviceToken();
            String deviceID = AppManager.getDeviceID();
            // The push flag is sent as the string 0 or 1.
            Integer allowPushStatus = 0;
            if (AppManager.isPushNotificationAllowed())
            {
                allowPushStatus = 1;
            }

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(URLStringForCookies, "PushNotificationDeviceToken=\"" + deviceToken + "\"");
            cookieManager.setCookie(URLStringForCookies, "DeviceID=\"" + deviceID + "\"");
            cookieManager.setCookie(URLStringForCookies, "AllowPushNotification=\"" + allowPushStatus.toString() + "\"");
            AppManager.loadCookies();

            // No page is loaded when QA screenshots are requested. When isClubHouseOnlineAppTarget
            // is true, the start page loads only for a logged-in user; otherwise the WebView stays
            // empty until loadURL is called.
            if (!AppManager.shouldGenerateQAScreenshots())
            {
                if (AppManager.isClubHouseOnlineAppTarget()) {
                    //we check if we are logged in and bring up the member mobile website if we are logged in.
                    Boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();
                    if (isUserLoggedIn) {
                        _webViewer.loadUrl(AppManager.getStartPage());
                    }
                } else {
                    _webViewer.loadUrl(AppManager.getStartPage());
                }
            }

            //handle back key for webView
            _webViewer.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Only the key-up of Back is handled, and only while the WebView has history;
                    // otherwise returning false leaves Back to the activity.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && _webViewer.canGoBack()) {
                            _webViewer.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // _webViewer is assigned only when the layout contains the WebView; onPause and onResume
        // call it without a null check.
        super.onPause();

        // Notify the WebView that the activity is being paused
        _webViewer.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notify the WebView that the activity is being resumed
        _webViewer.onResume();
   }

    /**
     * Chrome client that serves the page's file inputs through the fragment's chooser and
     * permission flow; as an inner class, it writes the fragment's fields directly.
     */
    public class CHOWebChromeClient extends WebChromeClient{
        private Activity _currentMainActivity;

        public CHOWebChromeClient(Activity currentMainActivity) {
            super();
            _currentMainActivity = currentMainActivity;
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Replaces the fragment's WebView reference with the one that raised the chooser, and
            // stores the callback that onActivityResult or a denial path answers.
            _webViewer = webView;
            _inputImageFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(_currentMainActivity.getPackageManager()) != null) {
                // Create the File where the photo should go
                    // Create an image file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    // The photo goes into a folder named after the app display name under the
                    // shared Pictures directory; mkdirs creates that folder when it is missing.
                    File outputDirectoryFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + AppManager.getAppDisplayName());
                    outputDirectoryFile.mkdirs();
                    String imageFileName = "IMG_" + timeStamp + ".jpg";
                    File imageFile = new File(outputDirectoryFile, imageFileName);

                    // Points to the same place as imageFile, kept as a string for the later
                    // media-scan broadcast.
                    _selectedPhotoPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + AppManager.getAppDisplayName() + "/" + imageFileName;
                    // The camera app writes through a content URI: a file URI may not leave this app.
                    _selectedPhotoUri = FileProvider.getUriForFile(_currentMainActivity, _currentMainActivity.getPackageName() + ".provider", imageFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _selectedPhotoUri);
            }

            // Besides the camera, the chooser offers a gallery pick and a GET_CONTENT for any
            // image type. GET_CONTENT is its main intent, and the other two are added as initial
            // intents.
            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getImageIntent.setType("image/*");

            Intent[] intentArray = {takePictureIntent, pickPhotoIntent};

            chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, getImageIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Each helper returns true when it had to ask, and && stops at the first one that
            // asks, so only one request is shown and the chooser is started later from
            // onRequestPermissionsResult. With both permissions granted, the chooser starts right
            // away.
            if (!requestCameraPermission() && !requestWriteExternalStoragePermission()) {
                startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
            }

            // Returning true tells the WebView that this client will answer filePathCallback.
            return true;
        }
    }

    /**
     * Broadcasts a media-scan request for _selectedPhotoPath so the captured image can show up in
     * gallery apps; it relies on onShowFileChooser having set that path.
     */
    private void addPhotoSelectedToGallery(){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(_selectedPhotoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Also records the URL in _webViewURLToLoad; onCreateView must have set _webViewer before this
     * is called.
     */
    public void loadURL(String URLToLoad) {
        _webViewURLToLoad = URLToLoad;
        _webViewer.loadUrl(URLToLoad);
    }

    public void loadJavascript(String javascriptToLoad) {
        // Runs the script in the current page; the null callback discards the result.
        _webViewer.evaluateJavascript(javascriptToLoad, null);
    }

    public void clearWebViewCache() {
        // Passing true clears the disk cache files as well as the in-memory cache.
        _webViewer.clearCache(true);
    }

    /**
     * Returns true when camera permission was missing and a request or rationale dialog was
     * started, and false when it is already granted. Request code 100 routes the answer to
     * onRequestPermissionsResult, which then goes on to check storage.
     */
    private boolean requestCameraPermission() {
        boolean permissionRequested = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionRequested = true;
            // Check Permissions Now
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                // Display UI and wait for user interaction
                String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera and photo library." ;

                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(messageString)
                        .setCancelable(true)
                        .setPositiveButton("Show permissions", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining answers the page with null, so its file input is
                                // released.
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Closing the rationale with back or an outside tap declines it too.
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
        return permissionRequested;
    }

    private boolean requestWriteExternalStoragePermission() {
        boolean permissionRequested = false;
        // From API 33 the image-read permission takes the place of the storage-write one; request
        // code 101 carries the answer.
        String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionString = Manifest.permission.READ_MEDIA_IMAGES;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), permissionString) != PackageManager.PERMISSION_GRANTED) {
            permissionRequested = true;
            // Check Permissions Now
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionString)) {
                // Display UI and wait for user interaction
                String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera and photo library." ;

                // Copied into a final local so the anonymous listener can capture it.
                final String permissionFinalString = permissionString;
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(messageString)
                        .setCancelable(true)
                        .setPositiveButton("Show permissions", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(new String[] {permissionFinalString}, 101);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Closing the rationale with back or an outside tap declines it too.
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[] {permissionString}, 101);
            }
        }
        return permissionRequested;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A camera grant (100) moves on to the storage check and starts the chooser only if that
        // check needs no request; a storage grant (101) starts the chooser directly. Any denial,
        // or an empty grantResults from an interrupted request, answers the page with null and
        // says where the permission can be changed.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!requestWriteExternalStoragePermission()) {
                        startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
                    }
                }else {
                    _inputImageFilePathCallback.onReceiveValue(null);
                    String messageString = "Since camera access has not been granted, this app will not be able to add or upload photo. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Functionality Limited")
                            .setMessage(messageString)
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", null)
                            .show();
                }
                break;
            case 101:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
                }else {
                    _inputImageFilePathCallback.onReceiveValue(null);
                    String messageString = "Since photo library access has not been granted, this app will not be able to add or upload photo. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Functionality Limited")
                            .setMessage(messageString)
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", null)
                            .show();
                }
        }
    }
}
