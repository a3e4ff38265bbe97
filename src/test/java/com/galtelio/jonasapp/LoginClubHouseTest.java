/*
 * Tests the ClubHouse Online sign-in flow in Robolectric: MainActivity with no session starts
 * LoginActivity, which loads clubs, and sign-in, passcode, resend and password reset all go
 * through a local MockWebServer. The dispatcher answers each path from the replies map, or 404
 * when none is set, and keeps the last request per path in sent, so a test registers a reply
 * before tapping and checks the parameters afterwards. Replies arrive off the main thread, so
 * helpers wait with TestSupport.idleUntil, watching log lines or a new dialog. Activities are
 * chained by hand: each started Intent is taken from the application shadow and built with
 * Robolectric.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The native login of a ClubHouse Online build, from MainActivity with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginClubHouseTest {
    /**
     * Listed out of name order; clubListLoadsSortedAndFilters expects Augusta, Green Links, Pine
     * Valley, so any sorting is the login screen's own.
     */
    private static final String CLUBS = "[{\"companyId\":3,\"name\":\"Pine Valley\"},"
            + "{\"companyId\":1,\"name\":\"Augusta\"},{\"companyId\":2,\"name\":\"Green Links\"}]";
    /**
     * Reply for both Authenticate and ValidatePasscode that counts as signed in with no further
     * step.
     */
    private static final String AUTHORIZED = "{\"data\":{\"authorization\":true}}";
    private MockWebServer server;
    /**
     * Keyed by path without its query; concurrent because the server thread reads while the test
     * thread writes.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Holds only the latest request per path, as the full path with query, a space, then the body.
     */
    private final Map<String, String> sent = new ConcurrentHashMap<>();
    private MainActivity main;
    private ActivityController<LoginActivity> loginController;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startClubServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The query is cut off for the lookup, so a reply registered for a path matches
                // whatever parameters the app adds.
                String path = r.getPath().split("\\?")[0];
                // Joining query and body with a space lets sent() split on space, ? and & and find
                // name=value pairs from either place.
                sent.put(path, r.getPath() + " " + r.getBody().readUtf8());
                return replies.getOrDefault(path, new MockResponse().setResponseCode(404));
            }
        });
        // Every login screen loads the club list, so this reply is set for every test.
        reply("/api/secured/GetClubs", 200, CLUBS);
        // MainActivity keeps its browser fragment in a static field: each test's activity needs its own.
        ReflectionHelpers.setStaticField(MainActivity.class, "mBrowserView", null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void reply(String path, int code, String body) {
        replies.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    /**
     * Counts ShadowLog lines containing the text; callers take a count before an action and wait
     * for it to rise to know a request was made.
     */
    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * True when every given name=value pair appears in the last request to that path; a path never
     * requested gives null from the map and the split throws.
     */
    private boolean sent(String path, String... params) {
        return List.of(sent.get(path).split("[ ?&]")).containsAll(List.of(params));
    }

    /** The next activity of this class started (a permission request may come first). */
    private static Intent started(Class<?> activity) {
        Intent i;
        // Drains started activities until one whose component string ends in "/" plus the class
        // name and "}", as ComponentName prints it; any other intent, such as a permission
        // request, is dropped.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !String.valueOf(i.getComponent()).endsWith("/" + activity.getName() + "}"));
        // Reached with null when the queue ran empty without a match.
        assertNotNull(activity.getSimpleName() + " was not started", i);
        return i;
    }

    private void openLogin() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        showLogin();
    }

    /** Shows the login screen MainActivity started; its club field asks GetClubs twice (view, onResume). */
    private void showLogin() throws Exception {
        // Baseline count, since earlier screens in the same test may already have logged GetClubs.
        long before = logged("identifier:GetClubs|");
        loginController = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        login = loginController.get();
        // Waits for both GetClubs calls; waiting for one could let the second reply arrive during
        // the next step.
        TestSupport.idleUntil(() -> logged("identifier:GetClubs|") == before + 2);
    }

    private CustomAutoCompleteTextView field() {
        return login.findViewById(R.id.ClubNameAutoCompleteTextView);
    }

    private List<String> shown() {
        Adapter a = field().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows that are not Club objects, such as the no-results row, are listed by their
            // string form.
            names.add(a.getItem(i) instanceof Club ? ((Club) a.getItem(i)).getName() : "" + a.getItem(i));
        }
        return names;
    }

    /** Taps the club field holding this text; the suggestions (filtered off the main thread) must be these. */
    private void suggest(String text, String... names) throws Exception {
        field().setText(text);
        // The click is what shows the suggestion list for the text just set.
        field().performClick();
        // Polls because filtering runs off the main thread; the assertion after repeats the check
        // so a mismatch is reported as two lists.
        TestSupport.idleUntil(() -> shown().equals(List.of(names)));
        assertEquals(List.of(names), shown());
    }

    /** Picks the last of the suggestions shown for this text. */
    private void pick(String text, String... names) throws Exception {
        suggest(text, names);
        // The popup is reached through AutoCompleteTextView's private mPopup field, as the public
        // API gives no access to its ListView.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field(), "mPopup")).getListView();
        int row = names.length - 1;
        // Passes a real row view with position and id equal to the row, so the click names the row
        // of the filtered list, not the whole one.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private void fill(String user, String password) throws Exception {
        // "lin" leaves Green Links as the only suggestion, so the club picked is always that one.
        pick("lin", "Green Links");
        ((EditText) login.findViewById(R.id.UsernameEditText)).setText(user);
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
    }

    private Button signIn() {
        return login.findViewById(R.id.SignInButton);
    }

    /** Taps the button; the message of the dialog the reply brings. */
    private static String tapForDialog(View button) throws Exception {
        // Remembers the dialog showing now, so the wait needs a different one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        // A ProgressDialog is an AlertDialog too and appears while the request runs, so it is
        // skipped until the reply's message dialog is up.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String startPage() {
        return shadowOf((WebView) main.findViewById(R.id.WebViewerInContentLayout)).getLastLoadedUrl();
    }

    /** Signs in to Green Links as jsmith; the reply sets a session cookie, its header spelled as the stand-in's is. */
    private void signIn(String authenticateReply) throws Exception {
        openLogin();
        // The cookie's path is /, so it covers every API path that follows.
        replies.put("/api/secured/Authenticate", new MockResponse().setBody(authenticateReply)
                .addHeader("Set-cookie", ".ASPXFORMSAUTH=S1; path=/"));
        fill("jsmith", "golf123");
        signIn().performClick();
        // Returns once an Authenticate line is logged; callers then assert on what that reply led
        // to.
        TestSupport.idleUntil(() -> logged("identifier:Authenticate|") > 0);
    }

    private PasscodeActivity openPasscode() throws Exception {
        // authorization false with a passcodeSentMessage must lead to PasscodeActivity rather than
        // closing login.
        signIn("{\"data\":{\"authorization\":false,\"passcodeSentMessage\":\"Enter the code sent.\"}}");
        // Pausing login matches Android covering it with the passcode screen, so a later resume is
        // a real lifecycle step.
        loginController.pause();
        return Robolectric.buildActivity(PasscodeActivity.class, started(PasscodeActivity.class)).setup().get();
    }

    @Test
    public void clubListLoadsSortedAndFilters() throws Exception {
        openLogin();
        // An empty field lists every club, by name.
        suggest("", "Augusta", "Green Links", "Pine Valley");
        // "iN" matches regardless of case and inside words: Green Links and Pine Valley contain
        // "in", Augusta does not.
        suggest("iN", "Green Links", "Pine Valley");
        suggest("zzz", "No Results Found");
        // The no-results row is disabled, so it cannot be picked.
        assertFalse(((ClubListArrayAdapter) field().getAdapter()).isEnabled(0));
        pick("lin", "Green Links");
        assertEquals("Green Links", field().getText().toString());
    }

    @Test
    public void signInEnablesOnlyWithClubUserAndPassword() throws Exception {
        openLogin();
        EditText password = login.findViewById(R.id.PasswordEditText);
        // No club, user or password yet.
        assertFalse(signIn().isEnabled());
        fill("jsmith", "");
        assertFalse(signIn().isEnabled());
        password.setText("golf123");
        assertTrue(signIn().isEnabled());
        // A password of blanks counts as empty.
        password.setText("  ");
        assertFalse(signIn().isEnabled());
        password.setText("golf123");
        // The club text must name a known club; "Green Link" is only a prefix of one.
        field().setText("Green Link");
        assertFalse(signIn().isEnabled());
    }

    @Test
    public void authenticateSuccessClosesLoginAndLoadsStartPage() throws Exception {
        signIn(AUTHORIZED);
        // Success closes login straight away, with no passcode step.
        assertTrue(login.isFinishing());
        assertEquals("http://localhost:8765/", startPage());
        // User and password may travel in the query or the body; sent() looks in both.
        assertTrue(sent("/api/secured/Authenticate", "key=YOUR_API_KEY", "user=jsmith", "password=golf123"));
        // The club of the row picked in the list filtered by "lin" (row 0; Augusta in the whole list).
        assertEquals("Green Links", AppManager.getSelectedClub().getName());
    }

    @Test
    public void logoutReturnsToLoginWithLastClubRestored() throws Exception {
        // A menu with only Logout, so row 0 is the logout row.
        reply("/api/secured/GetMobileMenuItems", 200,
                "{\"userid\":7,\"menuItems\":[{\"icon\":\"Logout.png\",\"text\":\"Logout\",\"value\":\"logout\"}]}");
        signIn(AUTHORIZED);
        WebView web = main.findViewById(R.id.WebViewerInContentLayout);
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand
        // before waiting for the menu.
        shadowOf(web).getWebViewClient().onPageFinished(web, startPage());
        ListView menu = main.findViewById(R.id.LeftMenuList);
        TestSupport.idleUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 1);
        // Signed in before the logout tap.
        assertTrue(AppManager.getIsUserLoggedInStatus());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // One second of main looper time lets the work queued after the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppManager.getIsUserLoggedInStatus());
        // Logout starts LoginActivity again; showLogin takes that intent and waits for its club
        // loads.
        showLogin();
        assertEquals("Green Links", field().getText().toString());
        // An empty field offers the clubs signed in to before.
        suggest("", "Green Links");
    }

    @Test
    public void errorReplyShowsServerMessageAndBadReplyGenericOne() throws Exception {
        openLogin();
        fill("jsmith", "wrong");
        reply("/api/secured/Authenticate", 401, "{\"errorMessage\":\"Wrong password.\"}");
        // A 401 with an errorMessage shows that text as it came.
        assertEquals("Wrong password.", tapForDialog(signIn()));
        // A failed sign-in leaves no club selected.
        assertNull(AppManager.getSelectedClub());
        reply("/api/secured/Authenticate", 500, "<html>Server Error</html>");
        // An HTML body has no errorMessage to show, so the generic text appears.
        assertEquals("There seems to be a problem signing in. Please try again later.", tapForDialog(signIn()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void offlineDialogClosedWithBackOrListenerWithoutDialogStillFails() throws Exception {
        openLogin();
        fill("jsmith", "golf123");
        // No active network makes the device look offline, so the tap shows a connection error
        // instead of sending.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn().performClick();
        // Closing that dialog with back must still end in the generic sign-in failure dialog.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back on "Connection error"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There seems to be a problem signing in. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        List<String> failed = new ArrayList<>(); // a listener such as a fragment: no dialog of its own
        // A dynamic proxy implements NetworkActionInterface with no views; each call appends the
        // method name and its second argument.
        NetworkActionInterface fragment = (NetworkActionInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NetworkActionInterface.class}, (proxy, method, args) -> {
                    failed.add(method.getName() + args[1]);
                    return null;
                });
        // Still offline, ResetPassword must report failure to the listener before startRequest
        // returns, as the check follows with no idling.
        new NetworkAction.ResetPassword(new HashMap<>()).startRequest(fragment);
        assertEquals(List.of("networkActionFailureResetPassword"), failed);
    }

    @Test
    public void authorizationFalseOpensPasscodeWithServerPrompt() throws Exception {
        PasscodeActivity passcode = openPasscode();
        TextView prompt = passcode.findViewById(R.id.PromptMessageTextView);
        // The prompt shows the server's passcodeSentMessage.
        assertEquals("Enter the code sent.", prompt.getText().toString());
        // Login stays open underneath the passcode screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void validPasscodeClosesPasscodeAndLogin() throws Exception {
        PasscodeActivity passcode = openPasscode();
        reply("/api/auth/ValidatePasscode", 200, AUTHORIZED);
        ((EditText) passcode.findViewById(R.id.PasscodeEditText)).setText("123456");
        passcode.findViewById(R.id.LoginButton).performClick();
        // A valid passcode finishes the passcode screen once the reply is handled.
        TestSupport.idleUntil(passcode::isFinishing);
        // The user name from sign-in and the typed code are both sent.
        assertTrue(sent("/api/auth/ValidatePasscode", "userName=jsmith", "PassCode=123456"));
        // Only after login resumes is it expected to finish and MainActivity to load the start
        // page.
        loginController.resume();
        assertTrue(login.isFinishing());
        assertEquals("http://localhost:8765/", startPage());
    }

    @Test
    public void wrongPasscodeShowsInvalidPasscode() throws Exception {
        PasscodeActivity passcode = openPasscode();
        reply("/api/auth/ValidatePasscode", 401, "{}");
        // A 401 reply shows the fixed invalid-passcode text.
        assertEquals("Invalid passcode. Please try again.", tapForDialog(passcode.findViewById(R.id.LoginButton)));
        assertFalse(passcode.isFinishing());
    }

    @Test
    public void resendSendsNewPasscodeAndLocksButtonForAMinute() throws Exception {
        PasscodeActivity passcode = openPasscode();
        Button resend = passcode.findViewById(R.id.ResendButton);
        // No IssuePasscode reply is set yet, so the 404 yields the resend error and the button
        // stays enabled.
        assertEquals("There seems to be a problem resending passcode. Please try again.", tapForDialog(resend));
        assertTrue(resend.isEnabled());
        reply("/api/auth/IssuePasscode", 200, "{}");
        assertEquals("Passcode succesfully sent.", tapForDialog(resend));
        // A successful resend disables the button.
        assertFalse(resend.isEnabled());
        // The lock lasts sixty seconds of main looper time: still off at 59, on at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.isEnabled());
    }

    @Test
    public void resetOpensResetScreenAndShowsAnswer() throws Exception {
        openLogin();
        login.findViewById(R.id.ResetButton).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                started(ResetPasswordActivity.class)).setup().get();
        ((EditText) reset.findViewById(R.id.ResetPasswordUsernameEditText)).setText("jsmith");
        Button button = reset.findViewById(R.id.ResetPasswordButton);
        // A 404 with an errorMessage shows that message.
        reply("/api/user/ResetPassword", 404, "{\"errorMessage\":\"No such member.\"}");
        assertEquals("No such member.", tapForDialog(button));
        // A 500 with an empty body falls back to the generic reset text.
        reply("/api/user/ResetPassword", 500, "");
        assertEquals("There seems to be a problem resetting the password. Please try again later.",
                tapForDialog(button));
        // A 200 reply shows its message field.
        reply("/api/user/ResetPassword", 200, "{\"message\":\"A link was sent.\"}");
        assertEquals("A link was sent.", tapForDialog(button));
        assertTrue(sent("/api/user/ResetPassword", "userName=jsmith"));
        // Confirming the success dialog closes the reset screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.isFinishing());
    }
}
