/*
 * Checks the Notifications screen against a saved list of the signed-in user's notifications, each
 * backdated a given number of hours. `open` starts MainActivity through the shared push test base,
 * files and saves the notifications, taps menu entry 0, and builds the screen from the intent
 * MainActivity starts. The tests cover the 30-day cut-off, the empty-list text, tapping a row, and
 * swipe-to-delete. `savedCount` re-reads the stored list, so each test can confirm what was
 * persisted as well as what is shown.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Notifications screen, opened from the side menu, over the user's saved list. */
public class NotificationsActivityTest extends PushTestBase {

    /** Saves the user's list, newest first, dated hours ago; opens the screen from the menu. */
    NotificationsActivity open(long... hoursAgo) throws Exception {
        // MainActivity must be up before the shared AppManager list is filled and `main` is used
        // below.
        startMain();
        AppManager am = AppManager.getSharedInstance();
        for (long hours : hoursAgo) {
            // Every field is keyed by its age: for 2 hours the URL ends "/n2", the title is "T2"
            // and the text is "Text 2".
            Notification n = new Notification(7, "http://localhost:8765/n" + hours, "url", "T" + hours, "Text " + hours, "");
            n.setDateCreated(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)));
            am.getNotificationList().add(n);
        }
        // Persists the list before the screen opens, so the screen starts from saved data.
        am.updateUserNotificationList();
        tapMenu(0);
        // Building from the intent MainActivity started keeps any extras that the menu tap put on
        // it.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static int savedCount() {
        // Reloads from storage before counting, so the count is of what was saved, not of the
        // in-memory list.
        AppManager.getSharedInstance().loadNotificationList();
        return AppManager.getSharedInstance().getNotificationList().size();
    }

    @Test
    public void showsLast30DaysAndSavesTheListWithoutOlderOnes() throws Exception {
        // 30 days and 12 hours counts as 30 days.
        ListView list = open(1, 24 * 30 + 12, 24 * 31, 24 * 60).findViewById(R.id.NotificationList);
        // Ages of 1 hour and 30 days 12 hours are kept, while 31 and 60 days are dropped, leaving
        // 2 rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("T1", ((TextView) list.getChildAt(0).findViewById(R.id.NotificationTitleText)).getText().toString());
        // The two dropped notifications are also gone from the saved copy.
        assertEquals(2, savedCount());
    }

    @Test
    public void showsEmptyTextWhenThereAreNone() throws Exception {
        TextView empty = open().findViewById(R.id.emptyListText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You have not received any notifications\nin the past 30 days.", empty.getText().toString());
    }

    @Test
    public void tapShowsTheNotificationsDialogAndActsAsItDoes() throws Exception {
        NotificationsActivity screen = open(1, 2);
        ListView list = screen.findViewById(R.id.NotificationList);
        // Rows are newest first, so row 1 is the 2-hour notification: text "Text 2", URL "/n2".
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text 2", shadowOf(dialog).getMessage().toString());
        click(dialog);
        assertTrue(screen.isFinishing());
        assertEquals("http://localhost:8765/n2", loadedUrl());
    }

    @Test
    public void swipeAndDeleteRemovesOneForGood() throws Exception {
        ListView list = open(1, 2).findViewById(R.id.NotificationList);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // A leftward swipe through the row's vertical middle, from x 300 to x 50 over 150 ms,
        // built from raw touch events.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, y, 0));
        // 500 ms lets the slide-open animation settle before the revealed button is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The row's second child holds the Delete action as its first child.
        TextView delete = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals("Delete", delete.getText().toString());
        // A positive horizontal scroll shows the row has slid aside to reveal Delete.
        assertTrue(row.getScrollX() > 0);

        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        // Deleting row 0 removes "T1", leaving "T2" in first place, and the saved count drops to
        // 1.
        assertEquals("T2", ((TextView) list.getChildAt(0).findViewById(R.id.NotificationTitleText)).getText().toString());
        assertEquals(1, savedCount());
    }
}
