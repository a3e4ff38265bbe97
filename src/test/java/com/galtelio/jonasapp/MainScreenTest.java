/*
 * Tests MainActivity's side menu and start page against a MockWebServer that answers
 * GetMobileMenuItems with whatever menuReply holds and every other path with "{}", recording each
 * request. start sets the authentication ID and the reply, builds the activity and waits until the
 * drawer list has rows; tap clicks a row and runs the main looper past the delay before the app
 * acts. Tests swap menuReply mid-test to model a change of login, then inspect the requests,
 * cookies, AppManager state and the WebView's last URL.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 main screen and J3 navigation of the club venue target, against MockWebServer replies of the club API. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Page URLs point at the local server, so page rows stay on the club's domain.
     */
    private static final String HOME = "http://localhost:8765/";
    private static final String DINING = HOME + "dining";

    private MockWebServer server;
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it while tests replace it.
     */
    private volatile String menuReply;
    private ActivityController<MainActivity> controller;

    /**
     * Each item is "icon;text;value;isExternalLink" split on semicolons, so no field may contain
     * one; isExternalLink is sent as the string "0" or "1".
     */
    private static String reply(int userId, String name, String... items) throws Exception {
        JSONArray menu = new JSONArray();
        for (String item : items) {
            String[] f = item.split(";");
            menu.put(new JSONObject().put("icon", f[0]).put("text", f[1]).put("value", f[2]).put("isExternalLink", f[3]));
        }
        return new JSONObject().put("userid", userId).put("username", name).put("membernumber", "M1")
                .put("menuItems", menu).toString();
    }

    /**
     * Guest menu: user id 0, no name and four rows, the last a login row whose value is "login".
     */
    private static String guest() throws Exception {
        return reply(0, "", "Home.png;Home;" + HOME + ";0", "Calendar.png;Events;" + HOME + "events;0",
                "Link.png;Club Website;https://www.example.com/;1", "Login.png;Login;login;0");
    }

    /**
     * Member menu of eight rows; values such as "member barcode" and "logout" name actions rather
     * than pages.
     */
    private static String member(int userId) throws Exception {
        return reply(userId, "John Smith", "Home.png;Home;" + HOME + ";0", "Page.png;Dining;" + DINING + ";0",
                "Link.png;Club Website;https://www.example.com/;1", "Barcode.png;Member Card;member barcode;0",
                "Notifications.png;Notifications;notifications;0", "Report.png;Report a Problem;report a problem;0",
                "Settings.png;Settings;settings;0", "Logout.png;Logout;logout;0");
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are kept in arrival order in a CopyOnWriteArrayList, so tests can read
                // them while the server thread adds more.
                requests.add(request);
                return new MockResponse().setBody(request.getPath().contains("GetMobileMenuItems") ? menuReply : "{}");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppManager.setAppContext(app);
        // AppManager's state is static, so this flag is reset before each test.
        AppManager.setDidUserLoginStatusChanged(false);
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity through pause, stop and destroy so it does not outlive the test.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private MainActivity start(String authId, String reply) throws Exception {
        // An empty ID starts a guest; a set one must reach the API as the .ASPXFORMSAUTH cookie.
        AppManager.setCHOAuthenticationID(authId);
        menuReply = reply;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView menu = controller.get().findViewById(R.id.LeftMenuList);
        // Waits for laid-out rows, not just an adapter, because tap clicks the row view from
        // getChildAt.
        TestSupport.idleUntil(() -> menu.getAdapter() != null && menu.getChildCount() > 0);
        return controller.get();
    }

    private ListView menu() {
        return controller.get().findViewById(R.id.LeftMenuList);
    }

    private SideMenuItem item(int position) {
        return (SideMenuItem) menu().getAdapter().getItem(position);
    }

    /** A tap on a row; the app acts 500 ms later, once the drawer has closed. */
    private void tap(int position) {
        menu().performItemClick(menu().getChildAt(position), position, position);
        // 600 ms covers the app's 500 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private String lastPage() {
        WebView web = controller.get().findViewById(R.id.WebViewerInContentLayout);
        return shadowOf(web).getLastLoadedUrl();
    }

    private long menuRequests() {
        return requests.stream().filter(r -> r.getPath().contains("GetMobileMenuItems")).count();
    }

    @Test
    public void interruptedPermissionRequestsCountAsDenied() throws Exception {
        MainActivity main = start("", guest());
        // Empty result arrays model requests cut short; all three codes must count as denied,
        // record the location tracking answer and show the limited-functionality dialog.
        for (int code : new int[] {13, 105, 108}) main.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertTrue(AppManager.getHasUserRespondedForActivityTrackingPermission_Location());
        assertEquals("Functionality Limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void menuFromServerFillsDrawerHeaderAndStartPageLoads() throws Exception {
        MainActivity main = start("auth-1", member(7));

        // Each of the eight items becomes one row.
        assertEquals(8, menu().getAdapter().getCount());
        // Icon file names become lowercase drawable names without ".png", checked through the
        // resource each drawable was made from.
        String[] icons = { "home", "page", "link", "barcode", "notifications", "report", "settings", "logout" };
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = menu().getChildAt(i).findViewById(R.id.MenuItemIcon);
            int id = main.getResources().getIdentifier(icons[i], "drawable", "com.galtelio.jonasapp");
            assertEquals(id, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Dining", ((TextView) menu().getChildAt(1).findViewById(R.id.MenuItemText)).getText().toString());
        assertEquals("John Smith", ((TextView) main.findViewById(R.id.LeftMenuUser)).getText().toString());
        // The userid of the reply becomes AppManager's user ID.
        assertEquals(7, (int) AppManager.getUserID());
        assertEquals(HOME, lastPage());
        // the API sees the web session
        assertTrue(requests.get(0).getHeader("Cookie").contains(".ASPXFORMSAUTH=auth-1"));
        // A reply with a user id is fetched exactly once.
        assertEquals(1, menuRequests());
    }

    @Test
    public void loggedInReplyWithoutUserIdIsFetchedAtMostTwiceAgain() throws Exception {
        start("auth-1", member(0));
        // Signed in but given user id 0, the menu is asked for twice more, three requests in all,
        // and the last reply's rows are still shown.
        assertEquals(3, menuRequests());
        assertEquals(8, menu().getAdapter().getCount());

        // no menu items: accepted at once
        menuReply = reply(0, "");
        // A reply with no items is accepted on its first request, so this makes only the fourth.
        controller.get().fetchDataFromServer();
        TestSupport.idleUntil(() -> menu().getAdapter().getCount() == 0);
        assertEquals(4, menuRequests());
    }

    @Test
    public void menuTapsLoadPagesOpenScreensAndMoveTheHighlight() throws Exception {
        MainActivity main = start("auth-1", member(7));

        // the first row is the selected one: an external tap restores it
        tap(2);
        // An external row opens its URL in another app through ACTION_VIEW.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());
        // The highlight stays on Home after an external tap.
        assertTrue(item(0).getIsSelected());
        assertFalse(item(2).getIsSelected());

        // A page row loads its URL and takes both the highlight and the list's checked position.
        tap(1);
        assertEquals(DINING, lastPage());
        assertTrue(item(1).getIsSelected());
        assertFalse(item(0).getIsSelected());
        assertEquals(1, menu().getCheckedItemPosition());

        Class<?>[] screens = { MemberCardActivity.class, NotificationsActivity.class, ChooseLocationActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Rows 3 to 5 open screens without taking the highlight from Dining.
            tap(3 + i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(item(1).getIsSelected());
            assertFalse(item(3 + i).getIsSelected());
        }
        assertEquals(1, menu().getCheckedItemPosition());

        // Settings is for the POS target only
        tap(6);
        // In this build the Settings row starts nothing and leaves the page and highlight as they
        // were.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(item(1).getIsSelected());
        assertEquals(DINING, lastPage());
    }

    @Test
    public void logoutClearsSessionAndReloadsGuestMenuAndStartPage() throws Exception {
        AppManager.setFirebaseToken("push-1");
        // Both tokens are set to one value, which the unregister request must carry.
        AppManager.setDeviceToken("push-1");
        CookieManager.getInstance().setCookie(AppManager.getDomain(), ".ASPXFORMSAUTH=auth-1");
        MainActivity main = start("auth-1", member(7));
        // Moving to Dining first shows that logout reloads the start page.
        tap(1);

        menuReply = guest();
        // Requests before this index belong to the signed-in session.
        int before = requests.size();
        tap(7);
        // The guest menu has four rows.
        TestSupport.idleUntil(() -> menu().getAdapter().getCount() == 4);

        assertFalse(AppManager.getIsUserLoggedInStatus());
        assertEquals(0, (int) AppManager.getUserID());
        assertEquals("", ((TextView) main.findViewById(R.id.LeftMenuUser)).getText().toString());
        String cookies = CookieManager.getInstance().getCookie(AppManager.getDomain());
        // The session cookie is removed, while the push token cookie stays, in quotes.
        assertFalse(cookies.contains("ASPXFORMSAUTH"));
        assertTrue(cookies.contains("PushNotificationDeviceToken=\"push-1\""));
        assertTrue(AppManager.getPersistentCookieStore().getCookies().isEmpty());
        RecordedRequest unregister = requests.stream().skip(before)
                .filter(r -> r.getPath().contains("UnRegisterPushNotification")).findFirst().get();
        assertEquals("token=push-1", unregister.getBody().readUtf8());
        RecordedRequest guestMenu = requests.stream().skip(before)
                .filter(r -> r.getPath().contains("GetMobileMenuItems")).findFirst().get();
        // The guest menu is fetched with no cookie at all.
        assertNull(guestMenu.getHeader("Cookie"));
        assertEquals(HOME, lastPage());

        // the guest menu's web login page
        assertEquals("login", item(3).getValue());
        // The guest login row loads the app's MobileLoginURL string in the WebView.
        tap(3);
        assertEquals(main.getString(R.string.MobileLoginURL), lastPage());
    }
}
