package com.galtelio.jonasapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the side menu list; it inflates one layout resource per row and fills it from a
 * shared list of SideMenuItem objects.
 */
public class SideMenuListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private int resource;
    private List<SideMenuItem> items;

    public SideMenuListAdapter(Context context, int resource, List<SideMenuItem> items){

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.items = items;
    }

    // returns the number of elements the adapter will provide
    @Override
    public int getCount() {
        return items.size();
    }

    // returns the element at the specified position
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    // returns the id of the element at the specified position
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order does not
        // change.
        return position;
    }

    // returns the view for the specified element
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate the layout if this is the first time
        if (convertView == null) {
            // Rows are inflated once and then recycled, so bindData must set every field each time
            // or stale values from an earlier row remain.
            convertView = inflater.inflate(this.resource, parent, false);
        }

        // populate the data into the template view using the data object
        return bindData(convertView, position, parent);
    }

    /**
     * A null entry at pos leaves the view untouched; with a recycled view that row keeps the
     * previous row's text and icon.
     */
    public View bindData(View view, int pos, ViewGroup parent){
        // first we check if we have data at this position
        // if true: add data to view, if false: return view without data which results
        // in an empty list row
        if (items.get(pos) != null) {

            // get data at position
            SideMenuItem _sideMenuItem = items.get(pos);

            // get menu item image as Integer (resource ID)
            String fileName = _sideMenuItem.getIcon();
            // Maps an icon file name such as "Home.png" to the drawable name "home" in the package
            // that owns R.id.MenuItemIcon; an unknown name yields 0.
            Integer imageId = view.getResources().getIdentifier(fileName.toLowerCase().replace(".png", ""), "drawable", view.getResources().getResourcePackageName(R.id.MenuItemIcon));

            String title = _sideMenuItem.getText();

            boolean isSelected = _sideMenuItem.getIsSelected();

            TextView text = view.findViewById(R.id.MenuItemText);
            // try to apply the app specific menu font, keep the current font on failure
            try {
                // Any failure while loading the menu font is swallowed so the row still shows, in
                // the layout's font.
                text.setTypeface(AppManager.getLeftMenuFont());
            } catch (Exception e) {
                // keep the current font
            }

            ImageView image = view.findViewById(R.id.MenuItemIcon);

            text.setText(title);
            image.setImageResource(imageId);

            // get the ListView and set the corresponding item with given position as checked when isSelected = true
            ListView listView = (ListView) parent.findViewById(R.id.LeftMenuList);
            // The checked state is written both ways so a recycled row never carries over another
            // row's selection.
            if(isSelected)
                listView.setItemChecked(pos, true);
            else
                listView.setItemChecked(pos, false);

            // The tag lets click handlers get the bound SideMenuItem back from the row view.
            view.setTag(_sideMenuItem);
        }

        return view;
    }
}
