/*
 * Exercises the WebView's client against a stub club API: login cookies, link routing, calendar
 * and PDF downloads, certificate and connection errors, URL rules, and the page's file input.
 * setUp serves fixed replies chosen by path and clears state that earlier tests left in statics.
 * It then builds MainActivity and waits for its menu before clearing the request log, so each test
 * sees only the requests it causes. Helpers wait for the next started activity, read a content
 * URI, tap the page, and click a dialog's positive button. answer() replies to a permission
 * request the activity started.
 */
package com.galtelio.jonasapp;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.http.*;
import android.os.*;
import android.provider.*;
import android.view.MotionEvent;
import android.webkit.*;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.*;

import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static android.content.pm.PackageManager.*;
import static android.provider.CalendarContract.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: CHOWebViewClient's page events and URLs; BrowserFragment's file input. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    /**
     * Uses the same host and port as the server TestSupport starts.
     */
    static final String HOME = "http://localhost:8765/";
    /**
     * Written with single quotes; the dispatcher turns them into double quotes before serving.
     */
    static final String MENU = "{'userid':7,'menuItems':[{'icon':'Link.png','text':'Shop','value':'https://www.example.com/shop','isExternalLink':'1'}]}";
    /**
     * Holds CRLF-ended event lines, from which the dispatcher derives the other calendar replies.
     */
    static final String ICS = "BEGIN:VEVENT\r\nDTSTART:20240301T180000Z\r\nDTEND:20240301T210000Z\r\nSUMMARY:Gala\r\nEND:VEVENT\r\n";

    Application app;
    MockWebServer server;
    final List<RecordedRequest> reqs = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                reqs.add(r);
                String p = r.getPath();
                // The first matching rule wins, so a dining path ending in .ics gets the trimmed
                // reply. substring(40) drops the 14-character BEGIN line and the 26-character
                // DTSTART line, leaving no start time. The noend reply renames DTEND to X, so it
                // has no end line.
                String body = p.contains("MenuItems") ? MENU.replace('\'', '"') : p.contains("dining") ? ICS.substring(40) : p.contains("noend") ? ICS.replace("DTEND", "X")
                        : p.contains(".ics") ? ICS : p.contains(".pdf") ? "%PDF" : p.contains("List") ? "[]" : "{}";
                // Any path containing "missing" gets a 404, whatever body was chosen.
                return new MockResponse().setResponseCode(p.contains("missing") ? 404 : 200).setBody(body);
            }
        });
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        AppManager.setAppContext(app);
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        AppManager.setIsAppAllowedForGoogleAnalytics(true);
        AppManager.setDidFinishLoadingPageOnWebViewStatus(false);
        // Makes sure the external Download directory exists before anything is saved under it.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of an earlier test's storage
        ReflectionHelpers.setStaticField(MainActivity.class, "mBrowserView", null); // no earlier test's file input
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = main.findViewById(R.id.WebViewerInContentLayout);
        client = shadowOf(web).getWebViewClient();
        // The menu reply has been handled once the list has items. Clearing the log after that
        // leaves only each test's own requests.
        TestSupport.idleUntil(() -> ((ListView) main.findViewById(R.id.LeftMenuList)).getCount() > 0);
        reqs.clear();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    String counts() { // CompanySetting: also the tracking codes
        String n = "";
        // Concatenates the four counts in order. For example, "1121" means one menu, one
        // domain-list, two company-setting and one push-registration request.
        for (String path : new String[]{"MenuItems", "DomainList", "CompanySetting", "RegisterPush"}) n += reqs.stream().filter(r -> r.getPath().contains(path)).count();
        return n;
    }

    Intent next() throws Exception {
        // Waits up to 10 s for an activity start, then consumes it, so the next call sees the
        // start after it.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    String read(Uri uri) throws Exception {
        return new String(main.getContentResolver().openInputStream(uri).readAllBytes());
    }

    boolean tap() {
        // Sends an ACTION_UP at the origin through the WebView's touch listener and returns
        // whether the listener consumed it.
        return shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    AlertDialog clickDialog() {
        // Clicks the positive button of the newest dialog and runs what the click posted.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void newLoginCookieStoresIdRefetchesMenuAndRegistersPushOnce() throws Exception {
        CookieManager.getInstance().setCookie(HOME, ".ASPXFORMSAUTH=abc");
        // With the auth cookie set, a finished page stores the cookie's value as the
        // authentication ID.
        client.onPageFinished(web, HOME);
        assertEquals("abc", AppManager.getCHOAuthenticationID());
        TestSupport.idleUntil(() -> counts().equals("1121"));
        assertEquals("1121", counts());
        // The first request after login carries the new cookie.
        assertTrue(reqs.get(0).getHeader("Cookie").contains(".ASPXFORMSAUTH=abc"));

        reqs.clear();
        // Sends the same cookie again, then an empty quoted one; neither changes the stored ID or
        // sends any request.
        client.onPageFinished(web, HOME);
        CookieManager.getInstance().setCookie(HOME, ".ASPXFORMSAUTH=\"\"");
        client.onPageFinished(web, HOME);
        // Gives any request the handlers might still send time to arrive before checking that the
        // log is empty.
        Thread.sleep(300);
        TestSupport.idleUntil(() -> true);
        assertEquals("abc", AppManager.getCHOAuthenticationID());
        assertTrue(reqs.isEmpty());
    }

    @Test
    public void specialLinksGoToTheirIntentsAndOthersLoad() throws Exception {
        client.onPageFinished(web, HOME);
        assertFalse(tap()); // a finished page takes the tap
        // The target: prefix is stripped, and the rest is opened outside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "target:https://a.org/news"));
        assertEquals("https://a.org/news", next().getDataString());
        tap();
        // The menu's external link is also opened by an intent rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/shop"));
        assertEquals("https://www.example.com/shop", next().getDataString());

        // Each case is a link, the expected action and the expected data. The mailto link's %20
        // comes back decoded as a space.
        String[][] cases = {{"tel:5551234", ACTION_DIAL, "tel:5551234"}, {"sms:5551234", ACTION_VIEW, "sms:5551234"},
                {"mailto:pro@club.com?subject=Tee%20time&body=Hi", ACTION_SENDTO, "mailto:pro@club.com?subject=Tee time&body=Hi"},
                {"https://pay.etsemoney.com/p", ACTION_VIEW, "https://pay.etsemoney.com/p"}};
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(web, c[0]));
            Intent i = next();
            assertEquals(c[1], i.getAction());
            assertEquals(c[2], i.getDataString());
        }

        String vcard = "BEGIN:VCARD\nFN:Pro\nEND:VCARD\n";
        // A base64 data URL holding a vCard is saved under Download with a download_ name and
        // opened with type text/x-vcard.
        assertTrue(client.shouldOverrideUrlLoading(web, "data:text/vcard;base64," + Base64.getEncoder().encodeToString(vcard.getBytes())));
        Intent i = next();
        assertEquals("text/x-vcard", i.getType());
        assertTrue(i.getData().getPath().contains("/Download/download_"));
        assertEquals(vcard, read(i.getData()));

        // A page on the club's own host returns false, so the WebView loads it and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "events"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void calendarLinkOpensEventInsertWithCookieAndFailureShowsError() throws Exception {
        CookieManager.getInstance().setCookie(HOME, "ASP.NET_SessionId=s1");
        // Loading an .ics resource fetches it with the page's cookie and opens a calendar insert
        // filled from the event.
        client.onLoadResource(web, HOME + "CHO/Events/Gala.ics");
        Intent i = next();
        assertEquals("Gala", i.getStringExtra(Events.TITLE));
        assertEquals(1709316000000L, i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is 10,800,000 ms after the begin, which is the three hours between the DTSTART
        // and DTEND times.
        assertEquals(1709326800000L, i.getLongExtra(EXTRA_EVENT_END_TIME, 0));
        assertEquals("ASP.NET_SessionId=s1", reqs.get(0).getHeader("Cookie"));

        AppManager.setCHOAuthenticationID("abc"); // dining: the auth cookie; no DTSTART: it begins at the end
        client.onLoadResource(web, HOME + "CHO/DiningReservations/Table.ics");
        i = next();
        assertEquals(".ASPXFORMSAUTH=abc", reqs.get(1).getHeader("Cookie"));
        // The dining reply has no DTSTART, so the begin time equals the end time.
        assertEquals(i.getLongExtra(EXTRA_EVENT_END_TIME, 0), i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 1));

        client.onLoadResource(web, HOME + "CHO/Events/NoEnd.ics"); // no DTEND: the calendar app picks the end
        i = next();
        assertEquals(1709316000000L, i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(i.hasExtra(EXTRA_EVENT_END_TIME));

        client.onLoadResource(web, HOME + "cho/events/missing.ics");
        // A 404 for the calendar file shows an error dialog instead of an insert.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Add To Calendar Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void pdfAsksOnceDownloadsIntoAppFolderOpensViewerAndFailureToasts() throws Exception {
        client.onLoadResource(web, HOME + "files/News.pdf");
        // The first PDF asks before downloading, and clicking yes lets the download go on.
        AlertDialog asked = clickDialog();
        Intent i = next();
        assertEquals("application/pdf", i.getType());
        // The file is saved under a folder named for the app and its first-opened date, keeping
        // the original file name.
        assertEquals("/external_files/Download/Example Venue/Date First Opened/" + AppManager.getAppFirstOpenedDate() + "/News.pdf", i.getData().getPath());
        assertEquals("%PDF", read(i.getData()));

        client.onLoadResource(web, HOME + "files/missing.pdf");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("problem downloading the PDF"));
        // There is no second question, since the newest dialog is still the first one, and the
        // failed download reports by toast.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void untrustedCertificateAsksAndProceedTrustsHostOfflineAsksToRetry() {
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            // Records each proceed; the handler's other calls keep their default.
            public void proceed() { answers.add("go"); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://pay.club.org/x");
        client.onReceivedSslError(web, handler, error);
        // The first untrusted certificate asks. Clicking yes proceeds and adds the host to the
        // trusted list.
        AlertDialog asked = clickDialog();
        // The same host a second time proceeds without a new dialog.
        client.onReceivedSslError(web, handler, error);
        assertEquals(List.of("go", "go"), answers);
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppManager.getListTrustedHosts().contains("pay.club.org"));
        client.shouldOverrideUrlLoading(web, "https://pay.club.org/y"); // a page of the trusted host loads
        // After a trusted host's page has loaded, an error from another host's resource asks again
        // and does not proceed.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.other.org/a.js"));
        assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog()); // its resource's host is asked about
        assertEquals(List.of("go", "go"), answers);

        // With no active network, a finished page shows a connection dialog whose positive button
        // reloads that page's URL.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onPageFinished(web, HOME + "events");
        assertEquals("Connection error", shadowOf(clickDialog()).getTitle());
        assertEquals(HOME + "events", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void urlRules() throws Exception {
        assertEquals("Club.com/A", AppManager.removeWebViewURLprefixes("HTTPS://WWW.Club.com/A"));
        // Subdomains of localhost count as internal; a host that merely ends in the same letters
        // does not.
        assertTrue(AppManager.isWebViewURL_internalDomain("https://shop.localhost/x"));
        assertFalse(AppManager.isWebViewURL_internalDomain("http://notlocalhost/"));
        JSONArray clubs = new JSONArray("['club.com']");
        // A club domain matches its subdomains in any case. It does not match a longer name ending
        // in it, or a host that only begins with it.
        assertTrue(AppManager.isWebViewURL_subDomain("https://pay.CLUB.com/x", clubs));
        assertFalse(AppManager.isWebViewURL_subDomain("https://myclub.com/", clubs));
        assertFalse(AppManager.isWebViewURL_subDomain("https://club.com.evil.org/", clubs));
    }

    @Test
    public void fileInputOpensChooserAfterPermissionsAndReturnsImageOrNothing() throws Exception {
        // Registers a camera app, so an image-capture intent resolves and the chooser offers it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = camera.activityInfo.name = "cam";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> page = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, page::add, null);
        // Refusing the camera answers the page's file input with null.
        answer(CAMERA, false);
        assertNull(page.get(0));

        chrome.onShowFileChooser(web, page::add, null);
        // The camera and then the gallery are asked for in turn, and once both are granted the
        // chooser starts.
        answer(CAMERA, true);
        answer(READ_MEDIA_IMAGES, true);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme()); // a camera app may write it
        shadowOf(main).receiveResult(chooser, -1, null); // RESULT_OK: the camera wrote the photo
        // With no data in the result, the page gets the URI of the .jpg the camera was told to
        // write.
        assertTrue(page.get(1)[0].getPath().endsWith(".jpg"));

        shadowOf(app).denyPermissions(CAMERA);
        chrome.onShowFileChooser(web, page::add, null);
        answer(CAMERA, true); // the gallery permission is held already
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A gallery pick is returned to the page as it came.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), -1, new Intent().setData(picked));
        assertEquals(picked, page.get(2)[0]);
    }

    @Test
    public void fileInputAnsweredWhenRationaleIsClosedOrNoCameraAppTookAPhoto() throws Exception {
        List<Uri[]> page = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // With a rationale due, a dialog appears before any request. Closing it with back must
        // still answer the page exactly once, with null.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        chrome.onShowFileChooser(web, page::add, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back, not Cancel
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.size());
        assertNull(page.get(0));

        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES);
        // No camera app is registered here, so a result without data has no photo to return and
        // the page gets null.
        chrome.onShowFileChooser(web, page::add, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), -1, null);
        assertNull(page.get(1));
    }

    void answer(String permission, boolean grant) throws Exception {
        Intent request = shadowOf(main).getNextStartedActivity();
        // Robolectric starts permission requests as an activity, and the first requested name must
        // be the expected one.
        assertEquals(permission, request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (grant) shadowOf(app).grantPermissions(permission);
        // Result codes 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(main).receiveResult(request, -1, new Intent(request).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1}));
        TestSupport.idleUntil(() -> true);
    }
}
