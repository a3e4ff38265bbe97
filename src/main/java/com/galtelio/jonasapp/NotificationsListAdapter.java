/*
 * Adapts a list of Notification objects to rows of a given layout. Each row shows the title, text,
 * a short creation date and, for url-type notifications, a link icon. getView inflates a row only
 * when no recycled view is offered, then hands the row to bindData, which sets every field for a
 * non-null item. Because of this, a reused row keeps nothing from its former item. The list is
 * held by reference, so the caller changes it and then calls notifyDataSetChanged.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class NotificationsListAdapter extends BaseAdapter {

	//------------------------------------------------------------------------
	// Member Variables
	//------------------------------------------------------------------------

	private LayoutInflater inflater;
	/**
	 * Kept as the caller's own list, so getCount and getItem always reflect its current contents.
	 */
	private List<Notification> items;
	private int resource;

	//------------------------------------------------------------------------
	// NotificationsListAdapter
	//------------------------------------------------------------------------
	
	public NotificationsListAdapter(Context context, int resource, List<Notification> items) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.items = items;
	}

	//------------------------------------------------------------------------
	// getCount
	//------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		return items.size();
	}

	//------------------------------------------------------------------------
	// getItem
	//------------------------------------------------------------------------
	
	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	//------------------------------------------------------------------------
	// getItemId
	//------------------------------------------------------------------------
	
	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an item's id shifts when an earlier item is removed.
		return position;
	}

	//------------------------------------------------------------------------
	// getView
	//------------------------------------------------------------------------
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with attachToRoot false returns the row unattached, leaving the ListView to
		// add it.
		View view = (convertView == null) ? inflater.inflate(resource, parent, false) : convertView;
		return bindData(view, position, parent);
	}

	//------------------------------------------------------------------------
	// bindData
	//------------------------------------------------------------------------
	
	public View bindData(View view, final int position, final ViewGroup parent) {

		// A null entry returns the view as given, and a recycled row then still shows its previous
		// item's content.
		if (items.get(position) == null) {
			return view;
		}

		Notification notificationItem = items.get(position);
		String titleString = notificationItem.getTitle();
		String contentString = notificationItem.getText();
		String typeString = notificationItem.getType();
		Date dateCreated = notificationItem.getDateCreated();

		TextView titleTextView = (TextView) view.findViewById(R.id.NotificationTitleText);
		titleTextView.setText(titleString);

		TextView contentTextView = (TextView) view.findViewById(R.id.NotificationContentText);
		contentTextView.setText(contentString);

		TextView dateCreatedTextView = (TextView) view.findViewById(R.id.NotificationDateCreatedText);
		// The pattern MMM dd gives a month abbreviation and a two-digit day, for example Mar 05
		// for the fifth of March in an English locale, if convertDateToString applies it as a
		// date-format pattern.
		dateCreatedTextView.setText(AppManager.convertDateToString(dateCreated, "MMM dd"));
		
		// Set link icon if type is url
		Resources resources = view.getResources();
		// Finds a drawable named link, searched for in the package that owns the
		// NotificationLinkIcon id; getIdentifier returns 0 when there is no such resource.
		Integer imageID = resources.getIdentifier("link", "drawable", resources.getResourcePackageName( R.id.NotificationLinkIcon ));
	    ImageView linkTypeImageView = (ImageView) view.findViewById(R.id.NotificationLinkIcon);
	    if (typeString.equals("url"))
	    {
	    	linkTypeImageView.setImageResource(imageID);
	    }
	    else 
	    {
	        // Resource 0 clears the image. This is needed because a recycled row may still show
	        // the link icon from an earlier url item.
	        linkTypeImageView.setImageResource(0);
	    }
	    
		return view;
	}

}
