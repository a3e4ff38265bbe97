/*
 * Fills the rows of a list with Mapping311 locations: each row is inflated from the layout
 * resource the caller names, or reused when the list hands one back, and shows the location's
 * name.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of ChooseLocationActivity's list: the name of each 311 mapping location.
 */
public class ChooseLocationListAdapter extends ArrayAdapter<Mapping311> {

    private int mViewResourceId;
    private LayoutInflater mLayoutInflater;

    public ChooseLocationListAdapter(Context context, int viewResourceId, List<Mapping311> objects) {
        super(context, viewResourceId, objects);
        this.mViewResourceId = viewResourceId;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated; parent gives it layout params, but attaching is left to the
        // list.
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(this.mViewResourceId, parent, false);
        }

        Mapping311 mapping311 = getItem(position);

        // The row layout must hold a TextView with id LocationNameText.
        TextView locationNameText = (TextView) convertView.findViewById(R.id.LocationNameText);
        locationNameText.setText(mapping311.getName());

        return convertView;
    }
}
