/*
 * Drives the app's embedded WebView. It intercepts navigation, resource loads, page start and
 * finish, and error callbacks, and uses them to hand special links to other apps, turn calendar
 * and PDF links into calendar entries and opened files, and keep login and push-registration state
 * in AppManager in step with the page's cookies. Each load runs between two callbacks:
 * onPageStarted shows progress, clears the finished flag and updates side-menu highlighting, and
 * onPageFinished records the lowercased URL, refreshes cookies and auth state, and hides progress.
 * These callbacks and the helpers share the last loaded URL, the last overridden URL and the
 * trusted-host list. PDF downloads run on a background task, and its outcome returns through the
 * file-downloader callbacks at the end.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Serves as the WebView's client and also as the listener for the push-registration request and
 * PDF downloads. It must be built with an Activity that is a MainActivity, because several paths
 * cast the activity without checking.
 */
public class CHOWebViewClient extends WebViewClient implements NetworkActionInterface, FileDownloaderInterface {

    // Instance Variables.
    private Activity _currentMainActivity;
    /**
     * Replaced by the WebView passed into onPageFinished and shouldOverrideUrlLoading, so it
     * tracks the view those callbacks report.
     */
    private WebView _webView;
    /**
     * Lowercased URL of the most recently finished page, empty until the first onPageFinished. It
     * is compared against the start and login pages to decide highlighting and external-browser
     * launches.
     */
    private String _lastURLstringLoaded;
    /**
     * Hosts whose certificate errors are accepted without a prompt and whose calendar downloads
     * use the custom socket factory. When a host is added, this list is written back through
     * AppManager.setListTrustedHosts.
     */
    private List<String> _listTrustedHosts;
    /**
     * Last URL seen by shouldOverrideUrlLoading; onReceivedSslError falls back to it when the
     * SslError carries no URL.
     */
    private String _redirectURL;
    /**
     * Set when the latest started page was the start page, so that the next non-start page may be
     * highlighted; cleared after any non-start page.
     */
    private boolean _isRedirectedToStartPage;

    /**
     * Public so the owning activity can reach it. onPageStarted and onPageFinished read its
     * refreshing state to choose between the progress dialog and the pull-to-refresh spinner.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;


    // Constructor.
    public CHOWebViewClient(Activity currentMainActivity, View view) {
        _currentMainActivity = currentMainActivity;
        _listTrustedHosts = AppManager.getListTrustedHosts();
        _redirectURL = "";
        _lastURLstringLoaded = "";
        _isRedirectedToStartPage = false;

        _webView = (WebView) view.findViewById(R.id.WebViewerInContentLayout);

        _swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.WebViewerSwipeRefreshLayout);
        // Pull-to-refresh reloads whatever URL the WebView currently shows, and onPageFinished
        // stops the spinner when that load ends.
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String sourceURLstring = _webView.getUrl();
                _webView.loadUrl(sourceURLstring);
            }
        });
    }


    /**
     * Returns false only when the previous finished page was exactly the home or login page and
     * the new page is exactly home. Matching here is exact equality after lowercasing, unlike the
     * substring test highlightSideMenuItem uses to detect the start page.
     */
    private boolean allowHighlightingSideMenuItem(String pageURLstring) {
        boolean allowStatus = true;

        String homeURLstring = AppManager.getStartPage().toLowerCase();
        String loginURLstring = AppManager.getMobileLoginURL().toLowerCase();

        // _lastURLstringLoaded is already lowercase from onPageFinished, so both sides of each
        // comparison are in lowercase.
        boolean lastPageIsHomeOrLogin = _lastURLstringLoaded.equals(homeURLstring) || _lastURLstringLoaded.equals(loginURLstring);
        boolean pageIsHome = pageURLstring.toLowerCase().equals(homeURLstring);

        if (lastPageIsHomeOrLogin && pageIsHome) {
            allowStatus = false;
        }

        return allowStatus;
    }


    /**
     * Builds the local file name from the last path segment of the URL, keeps the text before the
     * first dot and forces a pdf extension. A segment report.v2.PDF becomes report.pdf, and
     * news.pdf?id=3 becomes news.pdf.
     */
    private void displayPDFalertDialog_allowedByUser(final View view, final String sourceURLstring) {
        String[] arr = sourceURLstring.split("/");
        String fileNamewithExtension = arr[arr.length - 1];
        String fileName =  fileNamewithExtension.split("\\.")[0];
        String ext = "pdf";
        final String fileCompleteName = fileName + "." + ext;

        // Stored answer to the download prompt. Once the user taps Proceed it stays true, and
        // later PDFs download without asking.
        boolean hasPDFdownloadPermission = AppManager.getPDFDownloadPermissionStatus();

        if (hasPDFdownloadPermission == false) {
            // Shown in the prompt so the user sees the folder that DownloadFile creates.
            final String filePath = getPDFfileParentPath();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
                    .setTitle("View Newsletter")
                    .setMessage("In order to view the PDF file attachment, the app needs to download it first into your device internal storage located under \"" + filePath + "\".\n" + "\n" + "Would you like to proceed?")
                    .setCancelable(true)
                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppManager.setPDFDownloadPermissionStatus(true);

                            // Each branch reloads the page the WebView currently shows, either
                            // before starting the download task or before dismissing the dialog.
                            _webView.loadUrl(_webView.getUrl());

                            // Arguments are positional: DownloadFile reads the URL from index 0
                            // and the file name from index 1.
                            new DownloadFile().execute(sourceURLstring, fileCompleteName);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _webView.loadUrl(_webView.getUrl());

                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();



        } else {
            _webView.loadUrl(_webView.getUrl());

            new DownloadFile().execute(sourceURLstring, fileCompleteName);
        }
    }


    /**
     * Shown when the storage permission is denied. It only explains how to grant the permission
     * later and reloads the current page; no download is attempted.
     */
    private void displayPDFalertDialog_deniedByUser() {
        String appName = AppManager.getAppDisplayName();

        String message = "Since file storage access has not been granted, this app will not be able to download and open the PDF file. However, this permission access can still be changed under \"Settings -> Apps -> " + appName + " -> Permissions" + "\".";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_currentMainActivity)
                .setTitle("Functionality Limited")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Dismiss", null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        _webView.loadUrl(_webView.getUrl());
    }


    /**
     * Parses an iCalendar-style UTC timestamp. The last character is dropped and T becomes a
     * space, so a 16-character value shaped yyyyMMddTHHmmssZ turns into the 15-character yyyyMMdd
     * HHmmss the formatter expects. Returns null for null or empty input and for any value that
     * fails to parse, and the caller treats null as a missing time.
     */
    private Calendar formatCalendarStringDate(String dateString) {
        Calendar calendar = null;

        if (dateString != null && dateString.isEmpty() == false) {
            Integer dateStringLength = dateString.length();

            // The empty case is excluded above, so the substring end is never negative.
            String localDateString = dateString.substring(0, dateStringLength - 1).replace("T", " ");

            Date date = null;

            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HHmmss");
            // The parsed instant is read as UTC. The returned Calendar uses the device zone, but
            // getTimeInMillis is absolute, and that is the value the calendar intent receives.
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = fmt.parse(localDateString);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }

        return calendar;
    }


    /**
     * Relative folder under Downloads, made of the app display name, a fixed Date First Opened
     * segment and then the stored first-opened date.
     */
    private String getPDFfileChildPath() {
        String appName = AppManager.getAppDisplayName();
        String appFirstOpenedDate = AppManager.getAppFirstOpenedDate();

        String filePath = Environment.DIRECTORY_DOWNLOADS + "/" + appName + "/" + "Date First Opened" + "/" + appFirstOpenedDate;

        return filePath;
    }


    /**
     * Absolute form of getPDFfileChildPath under the external storage root. DownloadFile builds
     * the same folder from the root and the child path separately.
     */
    private String getPDFfileParentPath() {
        String backendPath = getPDFfileChildPath();

        String filePath = Environment.getExternalStorageDirectory().toString() + "/" + backendPath;

        return filePath;
    }


    /**
     * Finds the first line that contains searchKey anywhere and removes each occurrence of
     * searchKey plus a colon from it, so the line SUMMARY:Board meeting yields Board meeting.
     * Returns empty when either input is null or empty, or when no line matches. A key with
     * parameters, as in DTSTART;TZID=X:value, has no key-colon pair to strip, so the whole line
     * comes back.
     */
    private String getValueFromCalendarString(String calendarString, String searchKey) {
        String searchValue = "";

        if (calendarString != null && calendarString.isEmpty() == false && searchKey != null && searchKey.isEmpty() == false) {
            String[] linesArray = null;

            // CRLF is tested first so that a file with Windows line endings does not leave a
            // carriage return at the end of each value.
            if (calendarString.contains("\r\n")) {
                linesArray = calendarString.split("\\r\\n");
            } else {
                linesArray = calendarString.split("\\n");
            }

            Integer searchIndex = -1;

            for (Integer lineIndex = 0; lineIndex < linesArray.length; lineIndex++) {
                String eachLine = linesArray[lineIndex];

                if (eachLine.contains(searchKey)) {
                    searchIndex = lineIndex;
                    break;
                }
            }

            if (searchIndex != -1) {
                String searchLine = linesArray[searchIndex];
                searchValue = searchLine.replace(searchKey + ":", "");
            }
        }

        return searchValue;
    }


    /**
     * Decides whether MainActivity highlights the side-menu item for a page that is starting, and
     * only after a tap in the WebView. A start-page load sets _isRedirectedToStartPage. The next
     * non-start page is highlighted only if that flag is set, and the flag is then cleared, so
     * only the first page after the start page can trigger highlighting.
     */
    private void highlightSideMenuItem(String pageURLstring) {
        pageURLstring = pageURLstring.toLowerCase();

        // Start-page detection is a substring match against the start page with its WebView
        // prefixes removed, so query strings or fragments on it still match.
        boolean isStartPage = pageURLstring.contains(AppManager.removeWebViewURLprefixes(AppManager.getStartPage().toLowerCase()));

        if (isStartPage == true) {
            _isRedirectedToStartPage = true;

            boolean allowHighlighting = allowHighlightingSideMenuItem(pageURLstring);
            boolean didTapOnWebView = AppManager.getDidTapOnWebViewStatus();

            if (allowHighlighting == true && didTapOnWebView == true) {
                MainActivity locMainActivity = (MainActivity)_currentMainActivity;
                locMainActivity.highlightSideMenuItem(pageURLstring);
            }

        } else {
            boolean allowHighlighting = allowHighlightingSideMenuItem(pageURLstring);
            boolean didTapOnWebView = AppManager.getDidTapOnWebViewStatus();

            if (allowHighlighting == true) {
                if (_isRedirectedToStartPage == true && didTapOnWebView == true) {
                    MainActivity locMainActivity = (MainActivity)_currentMainActivity;
                    locMainActivity.highlightSideMenuItem(pageURLstring);
                }
            }

            // Cleared whether or not highlighting happened, so a second non-start page in a row is
            // never highlighted.
            _isRedirectedToStartPage = false;
        }
    }


    /**
     * Asks MainActivity to open the URL in an external browser, but only when the previous
     * finished page contained the start page and the navigation followed a tap. It returns true
     * when MainActivity reports a launch, and shouldOverrideUrlLoading then stops.
     */
    private boolean launchSideMenuItemOnExternalBrowser(String pageURLstring) {
        boolean launched = false;


        // Lowercased in place so the substring test ignores case.
        _lastURLstringLoaded = _lastURLstringLoaded.toLowerCase();
        String startPageURLstring = AppManager.removeWebViewURLprefixes(AppManager.getStartPage().toLowerCase());
        boolean lastPageIsStartPage = _lastURLstringLoaded.contains(startPageURLstring);
        boolean didTapOnWebView = AppManager.getDidTapOnWebViewStatus();


        if (lastPageIsStartPage == true && didTapOnWebView == true) {
            MainActivity locMainActivity = (MainActivity)_currentMainActivity;

            launched = locMainActivity.launchSideMenuItemOnExternalBrowser(pageURLstring);
        }

        return launched;
    }


    /**
     * Downloads a calendar file with a separate HTTP client and reads its start, end, title,
     * location and description lines. It then opens the calendar editor prefilled with them.
     * Nothing happens when the URL is empty or the view is null, and a failed download shows a
     * dialog on the view's context.
     */
    private void processCalendarFileAndDisplayEventPage(String fileURLstring, View view) {
        boolean isURLEmpty = fileURLstring == null || fileURLstring.isEmpty();
        boolean isViewNull = view == null;


        if (isURLEmpty == false && isViewNull == false) {
            final View locView = view;

            AsyncHttpClient client = new AsyncHttpClient();

            // The URL is lowercased before both the path checks and the request, so the download
            // itself goes to the lowercased URL.
            fileURLstring = fileURLstring.toLowerCase().trim();
            boolean isEventsCalendar = fileURLstring.contains("/cho/events/");
            boolean isDiningReservationsCalendar = fileURLstring.contains("/cho/diningreservations/");

            // Events and dining-reservation paths send different credentials: events reuse the
            // WebView's session cookie, and reservations send the stored auth ID under the
            // forms-auth cookie name. Any other path is fetched without a cookie header.
            if (isEventsCalendar == true) {
                // Reads the WebView cookie jar for the app domain and pulls the ASP.NET_SessionId
                // value out of it.
                String cookiesString = CookieManager.getInstance().getCookie(AppManager.getDomain());

                String key = "ASP.NET_SessionId";
                String value = AppManager.getCookieValue(cookiesString, key);

                String headerCookie = key + "=" + value;

                client.addHeader("Cookie", headerCookie);

            } else if (isDiningReservationsCalendar == true) {
                String key = ".ASPXFORMSAUTH";
                String value = AppManager.getCHOAuthenticationID();

                String headerCookie = key + "=" + value;

                client.addHeader("Cookie", headerCookie);
            }

            // Note: Hosts whose certificates the user has chosen to trust are accepted here as well, in order to be able to issue Service Calls using the configured HTTPS Endpoints.

            try {
                // For a host already in the trusted list, the client gets a MySSLSocketFactory
                // built over an empty key store with ALLOW_ALL_HOSTNAME_VERIFIER set. Any
                // exception here, a malformed URL included, is swallowed, and the client keeps its
                // default factory.
                String calendarHost = new URL(fileURLstring).getHost();

                if (_listTrustedHosts != null && _listTrustedHosts.contains(calendarHost)) {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // load(null, null) initialises an empty store; KeyStore operations throw if
                    // the store was never loaded.
                    trustStore.load(null, null);

                    MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);

                    sf.setHostnameVerifier(MySSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                    client.setSSLSocketFactory(sf);
                }

            } catch (Exception ex) {
            }

            // The response is handled as text, so the whole calendar file arrives as one string in
            // onSuccess.
            client.get(AppManager.getAppContext(), fileURLstring, null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responses, Throwable t) {
                    // locView is a final copy of the view, because the anonymous handler can only
                    // capture final locals.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(locView.getContext())
                            .setTitle("Add To Calendar Error")
                            .setMessage("There seems to be a problem downloading the calendar file.").setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responses) {
                    // Each field comes from the first line that contains its key. A missing key
                    // gives an empty string, which is passed on as an empty extra.
                    String dateStart = getValueFromCalendarString(responses, "DTSTART");
                    String dateEnd = getValueFromCalendarString(responses, "DTEND");
                    String eventTitle = getValueFromCalendarString(responses, "SUMMARY");
                    String eventLocation = getValueFromCalendarString(responses, "LOCATION");
                    String description = getValueFromCalendarString(responses, "DESCRIPTION");

                    Calendar calendarDateStart = formatCalendarStringDate(dateStart);
                    Calendar calendarDateEnd = formatCalendarStringDate(dateEnd);

                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    // The end time is optional. When the start cannot be parsed, the end also
                    // serves as the begin time below, so an event with only DTEND still opens at
                    // that time.
                    if (calendarDateEnd != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarDateEnd.getTimeInMillis());
                    }
                    intent.putExtra(CalendarContract.Events.TITLE, eventTitle);
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation);
                    // The timezone extra is fixed to UTC, matching how formatCalendarStringDate
                    // reads the times.
                    intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

                    if (calendarDateStart != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarDateStart.getTimeInMillis());
                    } else if (calendarDateEnd != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarDateEnd.getTimeInMillis());
                    }

                    // Launches whichever calendar app handles ACTION_EDIT for the event item type,
                    // with the extras above prefilled.
                    _currentMainActivity.startActivity(intent);
                }
            });
        }
    }


    /**
     * Marks the WebView idle and clears the tap flag. It is called whenever
     * shouldOverrideUrlLoading consumes a navigation and whenever a load error is reported, so the
     * next tap starts from a cleared state.
     */
    private void resetWebViewGlobalVariables() {
        AppManager.setDidFinishLoadingPageOnWebViewStatus(true);
        AppManager.setDidTapOnWebViewStatus(false);
    }


    /**
     * Runs for every resource the page requests, not only for top-level pages, so calendar and PDF
     * URLs are caught even when they never pass through shouldOverrideUrlLoading. The calendar
     * test runs first, so a URL that matches both is treated as a calendar.
     */
    @Override
    public void onLoadResource(final WebView view, final String url) {
        boolean urlMatches = AppManager.isWebViewURL_containsCalendarDownload(url);

        if (urlMatches == true) {
            processCalendarFileAndDisplayEventPage(url, view);

        } else {
            urlMatches = AppManager.isWebViewURL_containsPDFAttachmentDownload(url);

            if (urlMatches == true) {
                // We need to trap the PDF file attachment here to coordinate our app permissions.

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API level 33 and above no storage permission is requested, and the
                    // download prompt is shown directly.
                    displayPDFalertDialog_allowedByUser(view, url);

                } else {
                    // Below API 33 the write-storage permission is requested at runtime. If
                    // granted, flow continues to the download prompt; if denied, the user only
                    // gets an explanation.
                    AndPermission.with(_currentMainActivity)
                            .runtime()
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    displayPDFalertDialog_allowedByUser(view, url);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    displayPDFalertDialog_deniedByUser();
                                }
                            })
                            .start();
                }
            }
        }
    }


    /**
     * Runs when a page load ends. Along with the bookkeeping, it compares the forms-auth cookie
     * before and after the load, and this is the only place in the class that sets the auth ID,
     * raises the login-changed flag, triggers a data refresh or starts push registration.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("CHOWebViewClient", "onPageFinished url:" + url + "|");

        super.onPageFinished(view, url);

        // Keeps the stored view current, so later reloads and dialogs target the WebView that
        // reported the finish.
        _webView = view;

        // Note: Our code is not affected by case change to the URL but we convert it to lowercase just in case becuase we do some comparisons later on.
        _lastURLstringLoaded = url.toLowerCase();


        // Check if device is connected to the internet.
        boolean isConnected = AppManager.isConnectedToInternet(AppManager.getAppContext());

        // The offline dialog cannot be cancelled; its only button, Retry, reloads
        // _lastURLstringLoaded.
        if (isConnected == false) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
                    .setTitle("Connection error")
                            .setMessage("Your device appears to be offline." + "\n" + "Please check your internet connection and tap to retry/refresh.")
                            .setCancelable(false)
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    view.loadUrl(_lastURLstringLoaded);
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }


        // Only internal-domain pages are reported as page-load events, keyed by their lowercased
        // path.
        if (AppManager.isWebViewURL_internalDomain(url) == true) {

            // First we obtain the page loaded relative to domain.
            String page = "";
            try {
                URL urlObj = new URL(url);
                String[] arr = url.split(urlObj.getHost());

                if (arr.length > 0) {
                    page = arr[arr.length - 1];
                } else {
                    page = url;
                }

                page = page.toLowerCase();

                // Register the fact that this Page has been loaded using Google Analytics.
                String domain = AppManager.getDomain();
                String category = "Mobile App Page Loads";
                String action = "Viewed " + page;

                AppManager.sendGoogleAnalyticsEventTracking(domain, category, action, null, 0);

            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            }
        }


        // Evaluate WebView for Targets Blank and modify accordingly.
        AppManager.evaluateWebViewForLinkTargetBlank(view);


        // Set Cookies
        String domain = AppManager.getDomain();
        // These three cookies are written for the app domain after every finished page, so the
        // site receives the current token, device ID and push preference. Each value is wrapped in
        // double quotes.
        String deviceToken = AppManager.getDeviceToken();
        String deviceID = AppManager.getDeviceID();
        // Sent as 1 or 0 rather than as true or false.
        Integer allowPushNotification = AppManager.isPushNotificationAllowed() ? 1 : 0;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = null;

        cookie = "PushNotificationDeviceToken=" + "\"" + deviceToken + "\"";
        cookieManager.setCookie(domain, cookie);

        cookie = "DeviceID=" + "\"" + deviceID + "\"";
        cookieManager.setCookie(domain, cookie);

        cookie = "AllowPushNotification=" + "\"" + allowPushNotification.toString() + "\"";
        cookieManager.setCookie(domain, cookie);


        // Load Cookies into Memory.
        AppManager.loadCookies();


        // Snapshot taken before the cookie scan, so the later comparison can detect whether this
        // load changed the auth ID.
        String oldCHOAuthenticationID = AppManager.getCHOAuthenticationID();
        String cookies = CookieManager.getInstance().getCookie(url);

        // Default value is false
        Boolean exitAppStatus = false;


        // Cookies for the finished URL are read as pairs separated by semicolons. The name is
        // trimmed, and the value is the text between the first and second equals sign.
        if (cookies != null && cookies.isEmpty() == false) {
            StringTokenizer st = new StringTokenizer(cookies, ";");

            while (st.hasMoreElements()) {
                String cookiePair = st.nextToken();
                String[] arr = cookiePair.split("=");

                if (arr.length >= 2) {
                    String cookieName = arr[0].trim();
                    String cookieValue = arr[1];

                    // Only the cookie name is logged; cookie values may hold session secrets.
                    Log.d("CHOWebViewClient", "cookieName:" + cookieName + "|");

                    // The forms-auth cookie is stored only when it is not the literal two-quote
                    // empty value and differs from the saved ID. The persistent store is cleared
                    // first so that it holds just this cookie. The break ends the scan here, so
                    // cookies after it are not examined.
                    if (cookieName.equals(".ASPXFORMSAUTH") == true) {
                        boolean isEmptyValue = cookieValue.equals("\"\"");
                        boolean isSameAuthID = oldCHOAuthenticationID.equals(cookieValue);

                        if (isEmptyValue == false && isSameAuthID == false) {
                            AppManager.setCHOAuthenticationID(cookieValue);

                            // Persist Cookie
                            AppManager.clearPersistentCookieStore();
                            AppManager.addPersistentCookieStoreCookie(cookieName, cookieValue);
                        }

                        break;

                    } else if (AppManager.isPOSonBrowserAppTarget() == true && cookieName.equals("JCM_ExitAppStatus") == true && cookieValue.equals("1") == true) {
                        // For the POS-on-browser target, an exit cookie equal to 1 requests moving
                        // the app to the background, except on the configured POS page itself.
                        boolean isPOSonBrowserUrl = url.equals(AppManager.getJCM_POSonBrowser_Url());

                        if (isPOSonBrowserUrl == false) {
                            exitAppStatus = true;
                        }
                    }
                }
            }
        }


        String newCHOAuthenticationID = AppManager.getCHOAuthenticationID();

        // Equal IDs skip all the follow-up work. Any change, whether a new login or a new value,
        // marks the login status as changed.
        boolean authIDUnchanged = oldCHOAuthenticationID.equals(newCHOAuthenticationID);

        if (authIDUnchanged == false) {
            // We need to update in-memory data items.
            AppManager.setDidUserLoginStatusChanged(true);

            // Refreshes server data for the new identity.
            if (_currentMainActivity != null) {
                ((MainActivity)_currentMainActivity).fetchDataFromServer();
            }


            String authToken = newCHOAuthenticationID;

            // Registration needs a non-empty ID, push allowed and the register-on-server flag. The
            // flag is cleared right after the request starts, so only one registration is sent
            // until something sets the flag again.
            if (authToken != null && authToken.isEmpty() == false) {
                Boolean locAllowPushNotification = AppManager.isPushNotificationAllowed();
                Boolean shouldRegisterNotificationOnServer = AppManager.shouldRegisterNotificationOnServer();
                if (locAllowPushNotification == true && shouldRegisterNotificationOnServer == true) {

                    // Register Device OS ID on the Server.
                    String deviceInfo = AppManager.getDeviceInfo();
                    String deviceID2 = AppManager.getDeviceID();
                    String authenticationToken = AppManager.getCHOAuthenticationID();
                    String deviceOSversion = AppManager.getDeviceSystemVersion();

                    Integer platform = 1;

                    final Map<String, Object> params = new HashMap<String, Object>();
                    // token reuses the device token read for the cookies above.
                    params.put("token", deviceToken);
                    params.put("ASPXFORMSAUTH", authenticationToken);
                    params.put("deviceUID", deviceID2);
                    params.put("platform", platform);
                    params.put("deviceInfo", deviceInfo);
                    params.put("OSVersion", deviceOSversion);

                    NetworkAction.RegisterPushNotification networkAction = new NetworkAction.RegisterPushNotification(params);
                    // Results come back to this class's networkAction callbacks.
                    networkAction.startRequest(this);

                    // Note: We set shouldRegisterNotificationOnServer whenever we POST to server.
                    shouldRegisterNotificationOnServer = false;
                    AppManager.setRegisterNotificationOnServer(shouldRegisterNotificationOnServer);
                }
            }
        }


        // Set even while the offline dialog is showing, so the load counts as finished either way.
        AppManager.setDidFinishLoadingPageOnWebViewStatus(true);

        MainActivity locMainActivity = (MainActivity)_currentMainActivity;
        locMainActivity.hideProgressDialog();

        // The progress dialog is hidden in every case, and a running refresh spinner is stopped.
        // Together these cover both ways onPageStarted may have signalled loading.
        if (_swipeRefreshLayout.isRefreshing()) {
            _swipeRefreshLayout.setRefreshing(false);
        }


        // The suspended flag is set before moveTaskToBack so it is already in place when the
        // activity returns to the foreground.
        if (exitAppStatus) {
            // Set Flag for "POS on the Browser" App Launch Target to ensure user cannot interact with app when this Activity is brought to foreground.
            AppManager.setJCM_POSonBrowser_isAppSuspendedStatus(true);

            _currentMainActivity.moveTaskToBack(true);
        }
    }


    /**
     * Shows the progress dialog unless a pull-to-refresh is driving the load, marks the page as
     * unfinished and updates side-menu highlighting for the new URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("CHOWebViewClient", "onPageStarted url:" + url + "|");

        super.onPageStarted(view, url, favicon);


        // Determine whether SwipeRefreshLayout widget is currently refreshing.
        // SwipeRefreshLayout also handles the Progress Dialog.
        boolean isRefreshing = _swipeRefreshLayout.isRefreshing();

        if (isRefreshing == false) {
            MainActivity locMainActivity = (MainActivity) _currentMainActivity;
            locMainActivity.showProgressDialog();
        }


        AppManager.setDidFinishLoadingPageOnWebViewStatus(false);


        // Runs at page start, before onPageFinished overwrites _lastURLstringLoaded, so
        // allowHighlightingSideMenuItem compares against the previous page.
        highlightSideMenuItem(url);
    }


    /**
     * Resets the idle and tap flags on a load error. This overload also reports subresource
     * failures, so the page-not-found view is limited to the POS-on-browser target and to host
     * lookup failures whose description names the unresolved-name error.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("CHOWebViewClient", "onReceivedError");

        super.onReceivedError(view, request, error);

        resetWebViewGlobalVariables();


        if (AppManager.isPOSonBrowserAppTarget() == true) {
            int errorCode = error.getErrorCode();
            boolean isHostLookupError = errorCode == ERROR_HOST_LOOKUP;

            String description = error.getDescription().toString().toLowerCase();
            boolean isNameNotResolved = description.contains("err_name_not_resolved");

            if (isHostLookupError == true && isNameNotResolved == true) {
                // Swap MainActivity Main Layout, which displays a message saying that Page could not be found.
                MainActivity locMainActivity = (MainActivity)_currentMainActivity;
                locMainActivity.displayViewForPageNotFoundError();
            }
        }
    }


    /**
     * Logs HTTP error responses and otherwise keeps the default behaviour.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.d("CHOWebViewClient", "onReceivedHttpError");

        super.onReceivedHttpError(view, request, errorResponse);
    }


    /**
     * Resolves the failing host from the error's URL, falling back to the last overridden URL, and
     * cancels when neither is present or the URL is malformed. A host already in the trusted list
     * proceeds at once. Any other host gets a non-cancelable dialog offering to proceed or cancel.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Log.d("CHOWebViewClient", "onReceivedSslError handler:" + handler.toString() + "|error:" + error.toString() + "|");

        String sslURLstring = error.getUrl();

        if (sslURLstring == null || sslURLstring.isEmpty() == true) {
            sslURLstring = _redirectURL;
        }

        // Without a URL there is no host to check or remember, so the load is cancelled outright.
        if (sslURLstring == null || sslURLstring.isEmpty() == true) {
            handler.cancel();
            return;
        }

        try {
            URL locURL = new URL(sslURLstring);
            final String host = locURL.getHost();

            boolean isTrustedHost = _listTrustedHosts.contains(host);

            if (isTrustedHost == false) {
                String message = "The security certificate associated with [" + host + "] is not trusted by your device's operating system. " + "\n" + "\n" + "Would you like to proceed anyway (unsafe) or return to safety?";

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
                        .setTitle("Host Certificate Trust Issue")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Proceed Anyway", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Adding the host lets later certificate errors for it proceed
                                // without a prompt. It also switches calendar downloads from that
                                // host to the custom socket factory.
                                _listTrustedHosts.add(host);

                                AppManager.setListTrustedHosts(_listTrustedHosts);

                                handler.proceed();
                            }
                        }).setNegativeButton("Return to Safety", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                _listTrustedHosts.add(host);

                AppManager.setListTrustedHosts(_listTrustedHosts);

                handler.proceed();
            }

        } catch (MalformedURLException e) {
            // A malformed URL cancels the load instead of prompting.
            handler.cancel();

            e.printStackTrace();
        }
    }


    /**
     * Checks special cases in a fixed order and returns true for each one it handles itself; only
     * URLs that match none of them fall through to the WebView. The payment-domain check runs
     * first, so those URLs go to an external app before a later pattern such as tel: or mailto:
     * inside a query can claim them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("CHOWebViewClient", "shouldOverrideUrlLoading url:" + url + "|");

        _webView = view;

        // Recorded before any branch, so onReceivedSslError can fall back to it.
        _redirectURL = url;


        // First and foremost, we need to bypass our "default" implementation of overriding URLs in order to "play nice" with payment gateway integrations.
        boolean urlMatches = AppManager.isWebViewURL_containsETSpaymentIntegrationDomain(url);

        if (urlMatches == true) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            _currentMainActivity.startActivity(intent);

            resetWebViewGlobalVariables();
            return true;
        }


        // Bypass if we are dealing with a link whose target has been modified to "blank" so that we launch an external browser.
        boolean didTapOnWebView = AppManager.getDidTapOnWebViewStatus();
        urlMatches = AppManager.isWebViewURL_containsTargetBlank(url);

        // Target-blank links go to an external app only after a tap. Otherwise such URLs fall
        // through to the later checks.
        if (didTapOnWebView == true && urlMatches == true) {
            // Opens the URL without its first seven characters in an external app.
            String URLstring = url.substring(7);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLstring));
            _currentMainActivity.startActivity(intent);

            resetWebViewGlobalVariables();

            return true;
        }


        // Determine whether we need to go to external browser and launch a side menu item there instead.
        urlMatches = launchSideMenuItemOnExternalBrowser(url);

        // A side-menu item launched externally leaves the WebView on its current page.
        if (urlMatches == true) {
            resetWebViewGlobalVariables();
            return true;
        }


        // Handle "tel:" Links by opening the dialer.
        urlMatches = url.toLowerCase().contains("tel:");

        // tel: is matched anywhere in the URL, not only as the scheme. ACTION_DIAL only fills in
        // the number in the dialer and needs no call permission.
        if (urlMatches == true) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            _currentMainActivity.startActivity(intent);

            resetWebViewGlobalVariables();
            return true;
        }


        // Handle "sms:" Links by handing them to the messaging app.
        urlMatches = url.toLowerCase().startsWith("sms:");

        // sms: must be the scheme, and the URL is handed over unchanged.
        if (urlMatches == true) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            _currentMainActivity.startActivity(intent);

            resetWebViewGlobalVariables();
            return true;
        }


        // Process our email by making it possible to set Message Body and Subject fields.
        urlMatches = url.toLowerCase().contains("mailto:");

        // The mailto URL is URL-decoded and parsed into recipient, subject and body, each
        // defaulting to empty. It is then rebuilt as mailto:to?subject=...&body=... for
        // ACTION_SENDTO. A missing mail app shows one toast; any other failure, such as a decoding
        // error, shows a different toast.
        if (urlMatches == true) {
            try {
                String URLstring = URLDecoder.decode(url, "UTF-8");

                MailTo mt = MailTo.parse(URLstring);
                String mailTo = TextUtils.isEmpty(mt.getTo()) ? "" : mt.getTo();
                String subject = TextUtils.isEmpty(mt.getSubject()) ? "" : mt.getSubject();
                String body = TextUtils.isEmpty(mt.getBody()) ? "" : mt.getBody();

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + mailTo + "?subject=" + subject + "&body=" + body));

                try {
                    _currentMainActivity.startActivity(intent);

                } catch (android.content.ActivityNotFoundException ex) {
                    String message = "There are no mail client apps installed.";

                    Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
                }

            } catch (android.content.ActivityNotFoundException ex) {
                String message = "There are no mail client apps installed.";

                Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();

            } catch (Exception ex) {
                String message = "There was a problem sending mail. Please try again.";

                Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
            }

            resetWebViewGlobalVariables();
            return true;
        }


        // Process our "vCard" contact file: save it to Downloads and open it.
        urlMatches = url.startsWith("data:text/vcard;base64,");

        // A vCard data URL is URL-decoded, then Base64-decoded, written as a timestamped .vcf file
        // in the external Downloads folder and opened through a FileProvider URI. The navigation
        // is consumed whatever the outcome.
        if (urlMatches == true) {
            String URLstring = url.replace("data:text/vcard;base64,", "");

            try {
                URLstring = URLDecoder.decode(URLstring, "UTF-8");

                // Decode the encoded data in your string.
                byte[] bytes = Base64.decode(URLstring, Base64.DEFAULT);

                // The timestamp has second resolution, so two cards saved within the same second
                // share a name, and the later write replaces the earlier file.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
                String vCardFileName = "download_" + timeStamp + ".vcf";

                String backendPath = Environment.DIRECTORY_DOWNLOADS + "/" + vCardFileName;

                File file = new File(Environment.getExternalStorageDirectory(), backendPath);

                // try-with-resources closes the stream even when the write fails, and the
                // IOException is then reported by the toast below.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(bytes);
                }

                boolean fileExists = file.exists();

                if (fileExists == true) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The authority is the package name plus .provider. The read grant lets the
                    // receiving app open a file it could not otherwise reach.
                    Uri uri = FileProvider.getUriForFile(_currentMainActivity, _currentMainActivity.getApplicationContext().getPackageName() + ".provider", file);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "text/x-vcard");

                    _currentMainActivity.startActivity(intent);

                } else {
                    Toast.makeText(_currentMainActivity, "There was a problem downloading the contact file.", Toast.LENGTH_SHORT).show();
                }

            } catch (IOException ioe) {
                Toast.makeText(_currentMainActivity, "There was a problem downloading the contact file.", Toast.LENGTH_SHORT).show();

            } catch (Exception ex) {
                String message = "There was a problem downloading or viewing the contact file.";

                Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
            }

            return true;
        }


        // Default is handled by WebView itself.
        AppManager.setDidFinishLoadingPageOnWebViewStatus(false);

        // URLs that match no case mark the page as loading and return the default, so the WebView
        // loads them itself.
        return super.shouldOverrideUrlLoading(view, url);
    }


    // Networking Methods (Network Interface/Protocol/Contract/Discipline).

    @Override
    public void networkActionSuccess(String class_name, String service_name) {
    }


    /**
     * The push-registration request started in onPageFinished reports back through these
     * overloads. All their bodies are empty, so neither success nor failure changes any state.
     */
    @Override
    public void networkActionSuccess(String class_name, String service_name, int statusCode) {

    }


    @Override
    public void networkActionFailure(String class_name, String service_name, Throwable throwable) {
    }


    @Override
    public void networkActionFailure(String class_name, String detailed_error_message, Throwable throwable, int statusCode) {
    }


    @Override
    public void networkActionSuccess(String class_name) {
    }


    @Override
    public void networkActionFailure(String class_name, Throwable throwable) {
    }


    // -------------------------------------------------------------------------------------------
	// AsyncTask.
	private class DownloadFile extends AsyncTask<String, Void, Void> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	    }

	    /**
	     * Runs off the UI thread: params[0] is the source URL and params[1] the file name. It
	     * creates the folder tree and the file, then hands both to FileDownloader.
	     */
	    @Override
	    protected Void doInBackground(String... params) {
	        String sourceURLstring = params[0];
			String fileCompleteName = params[1];


			String sourcePath = Environment.getExternalStorageDirectory().toString();


            // We can now finally initialize our File object.
            final File file;
            // fileCompletePath is the string path given to the downloader, and file is built from
            // the same two pieces, so both name the same location.
            String parentPath = getPDFfileParentPath();
            String filePath = getPDFfileChildPath();
			String fileCompletePath = parentPath + "/" + fileCompleteName;


			// Create Parent Folder(s) recursively.
			File parentFolderObject = new File(sourcePath, filePath);
			// mkdirs creates every missing folder and returns false when they already exist, so
			// its result is not checked.
			parentFolderObject.mkdirs();

			file = new File(parentFolderObject, fileCompleteName);

            try {
				// createNewFile leaves an existing file in place, so a repeated download reuses
				// the same name.
				file.createNewFile();

                // FileDownloader gets this client as its listener, so the outcome arrives at
                // fileDownloadSuccess or fileDownloadFailure below.
                FileDownloader.downloadFile(sourceURLstring, fileCompletePath, file, CHOWebViewClient.this);

	        } catch (IOException e) {
                // Toasts must be shown on the UI thread, so the failure message is posted through
                // the activity.
                _currentMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = "There seems to be a problem downloading the PDF file attachment.";
                        Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
                    }
                });

	            e.printStackTrace();
	        }

	        return null;
	    }
	}


    /**
     * Opens the downloaded PDF in any viewer that accepts a FileProvider content URI. The toast
     * goes through runOnUiThread because the thread that runs this callback is chosen by
     * FileDownloader.
     */
    @Override
    public void fileDownloadSuccess(String fileCompletePath)
    {
        Log.d("CHOWebViewClient", "fileDownloadSuccess fileCompletePath:" + fileCompletePath + "|");


        File file = new File(fileCompletePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = FileProvider.getUriForFile(_currentMainActivity, _currentMainActivity.getApplicationContext().getPackageName() + ".provider", file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");

        try {
            _currentMainActivity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            _currentMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "There is no application available to view the PDF file attachment.";
                    Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Reports a failed PDF download with a toast posted to the UI thread.
     */
    @Override
    public void fileDownloadFailure()
    {
        Log.d("CHOWebViewClient", "fileDownloadFailure");

        _currentMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "There seems to be a problem downloading the PDF file attachment.";
                Toast.makeText(_currentMainActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
