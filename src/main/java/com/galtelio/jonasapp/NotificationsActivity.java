/*
 * Shows the user's stored notifications in a swipeable list, where a tap opens a notification and
 * a swipe deletes one. onCreate loads the list from the AppManager shared instance and drops old
 * entries. It then gives that same list object to a NotificationsListAdapter, so changes made here
 * appear once the adapter is notified. Each change to the list, from the age filter or a swipe
 * delete, is written back through setNotificationList followed by updateUserNotificationList. A
 * tap routes the notification to MainActivity by its type string, and onContentChanged attaches or
 * removes a text view that stands in for an empty list.
 */
package com.galtelio.jonasapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 <p>
 Notifications
 </p>
 */

public class NotificationsActivity extends BaseActivity {

	//------------------------------------------------------------------------
	// Member Variables
	//------------------------------------------------------------------------

	// Notifications Array List
	private SwipeMenuListView mNotificationItemsListView;
	/**
	 * Built over the same list object as mNotificationList, so it has to be told through
	 * notifyDataSetChanged after every change to that list.
	 */
	private NotificationsListAdapter mNotificationItemsAdapter;
	/**
	 * Stays null until initVariables runs, so onContentChanged treats it as empty whenever it runs
	 * earlier.
	 */
	private ArrayList<Notification> mNotificationList;

	//------------------------------------------------------------------------
	// onCreate
	//------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set statusbar color to status or action bar color
		AppManager.setAppStatusBarColor(this);

		
		// Setting the layout triggers onContentChanged before initVariables has run. At that point
		// the list is still null, so the empty-list message is attached.
		setContentView(R.layout.notifications);

		//--------------------------------------------------------------
		// Action Bar Config
		//--------------------------------------------------------------
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		CharSequence header_titleString = actionBar.getTitle();
		
		// The current title is rewrapped in a span over its whole length so it draws in the app
		// font; if anything here throws, the plain title stays.
		try {
	        SpannableStringBuilder SS = new SpannableStringBuilder(header_titleString);
	        SS.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, SS.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        actionBar.setTitle(SS);
	    } catch (Exception e) {
	        
	    }
		
		//--------------------------------------------------------------
		// Notifications List
		//--------------------------------------------------------------
		
		mNotificationItemsListView = (SwipeMenuListView) findViewById(R.id.NotificationList);

		// Detect when a user taps on an event
		mNotificationItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3)
			{
				// pos indexes mNotificationList directly, which lines up with the rows because the
				// adapter reads the same list in the same order.
				Notification selectedNotification = mNotificationList.get(pos);
				processNotification(selectedNotification);

			}
		});
		
		mNotificationItemsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// index is the position of the tapped button in the swipe menu; the creator below
				// adds only the delete button, so that button is index 0.
				switch (index) {
				case 0: // Delete
					
					// The adapter sees the shorter list only after reloadListView notifies it. If
					// this was the last item, the ListView falls back to the empty view attached
					// earlier.
					mNotificationList.remove(position);
					
					reloadListView();
					
					// Persist the updated notification list
					AppManager appMgr = AppManager.getSharedInstance();
					// setNotificationList comes before updateUserNotificationList, the same order
					// filterNotificationsWithinLast30Days uses.
					appMgr.setNotificationList(mNotificationList);
					appMgr.updateUserNotificationList();
					
					break;
					
				default:
					break;
				}
				
				// false : close the menu; true : not close the menu
				return true;
			}
		});

		// create "delete" item
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());

				// Red background with a white title of size 16, and a width of 90 dp converted to
				// pixels by dp2px.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setTitle("Delete");

				deleteItem.setTitleColor(Color.WHITE);

				deleteItem.setTitleSize(16);
				deleteItem.setWidth(AppManager.dp2px(90));

				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		mNotificationItemsListView.setMenuCreator(creator);

		mNotificationItemsListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {

			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});
		
		// initVariables must run before the filter, which reads and trims mNotificationList. Both
		// must run before the adapter is built, so the adapter starts from the trimmed list.
		initVariables();
		
		// Filter displayed notifications with last 30 days only
		filterNotificationsWithinLast30Days();
		
		mNotificationItemsAdapter = new NotificationsListAdapter(this, R.layout.notification_item, mNotificationList);
		mNotificationItemsListView.setAdapter(mNotificationItemsAdapter);
	}
	
	
	//------------------------------------------------------------------------
	// displayViewForEmptyList
	//------------------------------------------------------------------------
	
	private void displayViewForEmptyList(String messageString)
	{
		// Once set, the ListView shows this text view with the given message whenever its adapter
		// reports zero items. The list view is looked up again here because the first call comes
		// during setContentView, before onCreate has assigned mNotificationItemsListView.
		TextView emptyListView = (TextView)this.findViewById(R.id.emptyListText);
		emptyListView.setText(messageString);
		mNotificationItemsListView = (SwipeMenuListView) this.findViewById(R.id.NotificationList);
		mNotificationItemsListView.setEmptyView(emptyListView);
	}
	
	//------------------------------------------------------------------------
	// onContentChanged
	//------------------------------------------------------------------------
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// The null case covers the call made while the layout is set, before the list is loaded; a
		// loaded but empty list gets the same message.
		if (mNotificationList == null || mNotificationList.size() == 0)
		{
			displayViewForEmptyList("You have not received any notifications\nin the past 30 days.");
		}
		else // notification item(s) exist
		{

			// Once items exist the empty view is detached, so the ListView displays normally.
			removeDisplayedViewForEmptyList();

		}

	}
	
	//------------------------------------------------------------------------
	// onDestroy
	//------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//------------------------------------------------------------------------
	// onOptionsItemSelected
	//------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:

			finish();
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	//------------------------------------------------------------------------
	// filterNotificationsWithinLast30Days
	//------------------------------------------------------------------------
	
	private void filterNotificationsWithinLast30Days()
	{
		// One current time is taken for the whole pass, so every entry is compared against the
		// same moment.
		Date currentDate = Calendar.getInstance().getTime();
		
		// Drop older entries from the end of the list until one within 30 days is reached
		for (int idx = mNotificationList.size()-1; idx >= 0; idx--)
		{
			Notification notif = mNotificationList.get(idx);
			// The sign of daysDiff depends on the argument order inside getDaysBetweenDates, so
			// only its size is compared. As a result, dates more than 30 days in the future are
			// dropped too.
			long daysDiff = AppManager.getDaysBetweenDates(currentDate, notif.getDateCreated());
			
			// Example: with ages 5, 35 and 45 days, index 2 (45) and index 1 (35) are removed and
			// index 0 (5) stops the loop. With ages 40 and 10, the loop stops at once on 10 and
			// the 40-day entry stays, since only a trailing run of old entries is trimmed.
			if (Math.abs(daysDiff) > 30)
			{	
				mNotificationList.remove(notif);
			}
			else
				break;
		}
		
		// Persist the filtered notification list
		AppManager appMgr = AppManager.getSharedInstance();
		// Written back even when nothing was removed, so each opening of this screen stores the
		// list again.
		appMgr.setNotificationList(mNotificationList);
		appMgr.updateUserNotificationList();
	}

	//------------------------------------------------------------------------
	// onPause
	//------------------------------------------------------------------------
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	
	//------------------------------------------------------------------------
	// onResume
	//------------------------------------------------------------------------
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	//------------------------------------------------------------------------
	// initVariables
	//------------------------------------------------------------------------
	
	private void initVariables() {
		// Every later edit is made on this reference and then handed back to AppManager through
		// setNotificationList.
		mNotificationList = AppManager.getSharedInstance().getNotificationList();
	}
	
	//------------------------------------------------------------------------
	// processNotification()
	//------------------------------------------------------------------------
	
	private void processNotification(Notification notification)
	{
		// Handling is delegated to MainActivity, reached through the context AppManager holds;
		// this activity goes along as the second argument.
		MainActivity mainActivity = (MainActivity)AppManager.getMainActivityContext();
		
		String actionType = notification.getType();
		
		
		// Types other than resetpassword, url and alert fall to the default case, so tapping them
		// does nothing.
		switch(actionType)
		{
			case "resetpassword":
				// Password reset
				mainActivity.handleNotification_PasswordReset(notification, this);
				break;
				
			case "url":
				// Web content only
				mainActivity.handleNotification_ContentWithURL(notification, this);
				break;
				
			case "alert":
				// Alert / Message only
				mainActivity.handleNotification_ContentOnly(notification, this);
				break;
			
			default:
				break;
			
		}
		
		
	}
	
	//------------------------------------------------------------------------
	// reloadListView
	//------------------------------------------------------------------------
	
	public void reloadListView()
	{
		// The adapter reads the list directly and is not told about changes by itself, so this
		// call is needed after each change.
		mNotificationItemsAdapter.notifyDataSetChanged();
	}
	
	//------------------------------------------------------------------------
	// removeDisplayedViewForEmptyList
	//------------------------------------------------------------------------
	
	private void removeDisplayedViewForEmptyList()
	{
		// If no empty view was set, nothing changes.
		View emptyListView = mNotificationItemsListView.getEmptyView();
		
		if (emptyListView != null)
		{
			mNotificationItemsListView.setEmptyView(null);
		}
		
	}
	
}
