/*
 * Covers push handling on top of the shared push test base, which supplies the messaging
 * `service`, `main`, `controller` and the request counts. Tokens reach the club server's register
 * endpoint only when a token has changed, notifications are enabled, the register flag is set and
 * an auth ID exists; Logout unregisters the current token. Incoming messages for the signed-in
 * user become dialogs, are filed first in the user's list, and are posted as system notifications
 * whose tap reopens MainActivity. URL messages load in the web view for the app's own host and for
 * subdomains, and otherwise open a browser.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push: the token registered with the club server, and messages shown as MainActivity's dialogs. */
public class PushNotificationsTest extends PushTestBase {

    @Test
    public void changedTokenIsRegisteredAndLogoutUnregistersIt() throws Exception {
        // A token that arrives before MainActivity starts is registered once the app runs.
        service.onNewToken("tok1");
        startMain();
        TestSupport.idleUntil(() -> count("/RegisterPushNotification") == 1);
        // The registration carries both the token and the auth cookie value "auth1".
        assertEquals(1, count("/RegisterPushNotification", "token=tok1", "ASPXFORMSAUTH=auth1"));

        // A token renewed while the app runs is registered at once.
        service.onNewToken("tok2");
        TestSupport.idleUntil(() -> count("token=tok2") == 1);
        // A count of 2 means tok1 was not registered a second time.
        assertEquals(2, count("/RegisterPushNotification"));

        tapMenu(1); // Logout
        TestSupport.idleUntil(() -> count("UnRegisterPushNotification") == 1);
        // The token unregistered is the latest one, tok2.
        assertEquals(1, count("/UnRegisterPushNotification", "token=tok2"));
    }

    @Test
    public void tokenIsRegisteredOnlyWithAuthIdPermissionAndRegisterFlag() throws Exception {
        // The same token as the one registered: nothing is sent at start.
        AppManager.setDeviceToken("same");
        // Matches the stored device token, so nothing is sent at start.
        service.onNewToken("same");
        startMain();
        ShadowNotificationManager notifications = shadowOf(main.getSystemService(NotificationManager.class));
        // Each of the next three tokens is refused for a single missing condition, and that
        // condition is restored before the next step.
        notifications.setNotificationsEnabled(false);
        newToken("noPermission");
        notifications.setNotificationsEnabled(true);
        AppManager.setRegisterNotificationOnServer(false); // as after a web login registered it
        newToken("noFlag");
        AppManager.setRegisterNotificationOnServer(true);
        AppManager.setCHOAuthenticationID("");
        newToken("noAuth");
        AppManager.setCHOAuthenticationID("auth1");
        newToken("ok");
        TestSupport.idleUntil(() -> count("token=ok") == 1);
        // A total of 1 shows that only "ok" was sent and none of the earlier tokens were.
        assertEquals(1, count("/RegisterPushNotification"));
    }

    @Test
    public void messageForCurrentUserShowsAlertOrPasswordResetDialog() throws Exception {
        startMain();
        // Passed as key/value pairs; the dialog that results is returned.
        AlertDialog alert = receive("userid", "7", "type", "Alert", "title", "Hi", "text", "Court 3 is closed");
        assertEquals("Court 3 is closed", shadowOf(alert).getMessage().toString());
        // Kept first in the user's list, and posted: a tap opens MainActivity with it.
        assertEquals("Court 3 is closed", AppManager.getSharedInstance().getNotificationList().get(0).getText());
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The posted notification's PendingIntent holds the intent a tap would deliver.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        ShadowAlertDialog.reset();
        // Delivering that intent to the running activity is expected to show the same alert again,
        // titled "Hi".
        controller.newIntent(tapped);
        assertEquals("Hi", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The type "resetpassword" gives a "Password Reset" dialog whose positive click loads the
        // URL.
        AlertDialog reset = receive("userid", "7", "type", "resetpassword", "url", "http://localhost:8765/reset");
        assertEquals("Password Reset", shadowOf(reset).getTitle().toString());
        click(reset);
        assertEquals("http://localhost:8765/reset", loadedUrl());
    }

    @Test
    public void urlDialogOpensInternalOrSubDomainPagesInWebViewOthersInBrowser() throws Exception {
        startMain();
        click(receive("userid", "7", "type", "url", "url", "http://localhost:8765/news"));
        assertEquals("http://localhost:8765/news", loadedUrl());
        // The app's own host loads without a domain-list lookup.
        assertEquals(0, count("GetDomainList"));

        click(receive("userid", "7", "type", "url", "url", "http://shop.example.com/offer"));
        TestSupport.idleUntil(() -> "http://shop.example.com/offer".equals(loadedUrl()));
        assertEquals("http://shop.example.com/offer", loadedUrl());
        // The subdomain page also gets the auth cookie set for its host.
        assertTrue(CookieManager.getInstance().getCookie("shop.example.com").contains(".ASPXFORMSAUTH=auth1"));

        click(receive("userid", "7", "type", "url", "url", "http://other.org/x"));
        // A second domain-list request settles that other.org is outside the app, so the URL goes
        // to a browser instead.
        TestSupport.idleUntil(() -> count("GetDomainList") == 2 && shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.org/x", browser.getDataString());
        // The web view keeps the previous page.
        assertEquals("http://shop.example.com/offer", loadedUrl());
    }

    @Test
    public void messageForAnotherUserOrUserZeroIsNotShownFiledOrPosted() throws Exception {
        startMain();
        // A message for user 8 while user 7 is signed in gives no dialog.
        assertNull(receive("userid", "8", "type", "alert", "text", "Not yours"));
        assertNothingFiledOrPosted();
        // After Logout the menu reply reports user 0, and messages addressed to user 0 are also
        // ignored.
        menuUser = 0;
        tapMenu(1); // Logout
        assertEquals(0, (int) AppManager.getUserID());
        assertNull(receive("userid", "0", "type", "alert", "text", "Nobody's"));
        assertNothingFiledOrPosted();
    }

    /** The signed-in user's list holds nothing, and no system notification is up. */
    private void assertNothingFiledOrPosted() {
        // Reloads from storage so the check covers what was saved as well as what is held in
        // memory.
        AppManager.getSharedInstance().loadNotificationList();
        assertTrue(AppManager.getSharedInstance().getNotificationList().isEmpty());
        assertTrue(shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
