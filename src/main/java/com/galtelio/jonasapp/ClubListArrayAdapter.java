/*
 * Supplies the rows of a club suggestion drop-down and the filter that picks them. The filter runs
 * on each query and chooses a source list: the full club copy when text is typed, or the preferred
 * clubs when the text is empty and that list has any entries. It keeps the clubs whose names
 * contain the text, ignoring case. Publishing replaces the adapter's items with the matches, or
 * with a single "No Results Found" string when there are none. getView draws a club row as a name
 * plus an optional location line, and draws that string as a disabled, centred, grey row.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClubListArrayAdapter extends ArrayAdapter {
    /**
     * Private copy of all clubs that filtering reads; clear() in publishResults empties the
     * adapter's own items, not this list.
     */
    private ArrayList<Club> mClubList;
    private ArrayList<Club> mPreferredClubList;
    private ArrayList<Club> mSuggestions = new ArrayList<>();

    private LayoutInflater mLayoutInflater;
    private int mViewResourceId;

    public ClubListArrayAdapter(Context context, int textViewResourceId, List<Club> objects, List<Club> preferredClubObjects) {
        super(context, textViewResourceId, objects);

        // Both lists are copied here, so later changes to the caller's lists are not seen until a
        // new adapter is built.
        this.mClubList = new ArrayList<>(objects.size());
        this.mClubList.addAll(objects);

        this.mPreferredClubList = new ArrayList<>(preferredClubObjects.size());
        this.mPreferredClubList.addAll(preferredClubObjects);

        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mViewResourceId = textViewResourceId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object object = getItem(position);
        // Only Club items can be clicked, so the "No Results Found" string row cannot be chosen.
        return object instanceof Club;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * From the Club object, get the location of the club that should be displayed in the AutoCompleteTextView on each row
     * Club state and country should be used
     */
    private String generateClubLocationDisplayOnList(Club club) {
        // Joins state and country with ", ": state "ON" and country "Canada" give "ON, Canada",
        // only country gives "Canada", and both empty give "", which hides the detail line in
        // getView.
        if (club == null) {
            return "";
        }

        String locationName = "";

        String state = club.getState();
        String country = club.getCountry();

        if (!state.isEmpty()) {
            locationName = state;
        }

        if (!country.isEmpty()) {
            if (!locationName.isEmpty()) {
                locationName = locationName + ", " + country;
            } else {
                locationName = country;
            }
        }

        return locationName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Views are recycled, so every branch below sets colour, padding, visibility and
            // gravity again rather than relying on inflation defaults.
            convertView = this.mLayoutInflater.inflate(this.mViewResourceId, null);
        }

        // Bottom padding in pixels for the name line when it stands alone; it is set to 0 when the
        // location line sits beneath it.
        int textViewPaddingBottom = AppManager.dp2px(10);

        TextView textViewAutoCompleteSuggestionsText = (TextView) convertView.findViewById(R.id.AutoCompleteSuggestionsText);
        TextView textViewAutoCompleteSuggestionsDetail = (TextView) convertView.findViewById(R.id.AutoCompleteSuggestionsDetailText);

        Object object = getItem(position);
        if (object instanceof Club) {
            Club club = (Club) object;
            String clubName = club.getName();
            String clubLocation = generateClubLocationDisplayOnList(club);

            if (clubLocation.isEmpty()) {
                textViewAutoCompleteSuggestionsDetail.setVisibility(View.GONE);

                textViewAutoCompleteSuggestionsText.setTextColor(getContext().getResources().getColor(R.color.LoginPageFontColor));
                textViewAutoCompleteSuggestionsText.setPadding(textViewAutoCompleteSuggestionsText.getPaddingLeft(), textViewAutoCompleteSuggestionsText.getPaddingTop(), textViewAutoCompleteSuggestionsText.getCompoundPaddingRight(), textViewPaddingBottom);
            } else {
                textViewAutoCompleteSuggestionsDetail.setVisibility(View.VISIBLE);

                //Reset the padding as it might have changed from the no result found display in previous state
                textViewAutoCompleteSuggestionsText.setTextColor(getContext().getResources().getColor(R.color.LoginPageFontColor));
                textViewAutoCompleteSuggestionsText.setPadding(textViewAutoCompleteSuggestionsText.getPaddingLeft(), textViewAutoCompleteSuggestionsText.getPaddingTop(), textViewAutoCompleteSuggestionsText.getCompoundPaddingRight(), 0);

                TextView clubLocationTextView = (TextView) convertView.findViewById(R.id.AutoCompleteSuggestionsDetailText);
                clubLocationTextView.setText(clubLocation);
            }

            textViewAutoCompleteSuggestionsText.setText(clubName);
            textViewAutoCompleteSuggestionsText.setGravity(Gravity.LEFT);

        } else {
            //Remove detail text label for "No results found"
            textViewAutoCompleteSuggestionsDetail.setVisibility(View.GONE);

            textViewAutoCompleteSuggestionsText.setTextColor(getContext().getResources().getColor(R.color.colorGrey));
            textViewAutoCompleteSuggestionsText.setPadding(textViewAutoCompleteSuggestionsText.getPaddingLeft(), textViewAutoCompleteSuggestionsText.getPaddingTop(), textViewAutoCompleteSuggestionsText.getCompoundPaddingRight(), textViewPaddingBottom);
            // The item is the "No Results Found" string that publishResults adds.
            textViewAutoCompleteSuggestionsText.setText(getItem(position).toString());
            textViewAutoCompleteSuggestionsText.setGravity(Gravity.CENTER);
        }

        return convertView;
    }

    /**
     * Filtering runs on a worker thread and publishing on the UI thread; each run fills a new
     * mSuggestions list, so the one being published is never changed.
     */
    private Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object object) {
            if (object instanceof Club) {
                return ((Club) object).getName();
            } else {
                return object.toString();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint leaves the results empty with a count of 0, so publishResults
            // shows the "No Results Found" row.
            if (constraint != null) {
                mSuggestions = new ArrayList<>();

                List<Club> clubList;

                // An empty constraint matches every name, so this choice decides what the empty
                // field lists: all preferred clubs, or all clubs when none are preferred.
                if (constraint.toString().length() > 0) {
                    //The user has already entered some character, let's filter
                    clubList = mClubList;
                } else {
                    //Bring up the results based on the preferred club list
                    if (mPreferredClubList.size() > 0) {
                        clubList = mPreferredClubList;
                    } else {
                        clubList = mClubList;
                    }
                }

                int _clubListSize = clubList.size();
                for (int i = 0; i < _clubListSize; i++) {
                    Club club = clubList.get(i);
                    String clubName = club.getName();
                    String constraintString = constraint.toString();
                    // Case-insensitive substring match: "ab" matches "Cabot" because "cabot"
                    // contains "ab".
                    if (clubName.toLowerCase().contains(constraintString.toLowerCase()))
                        mSuggestions.add(club);
                }

                filterResults.values = mSuggestions;
                filterResults.count = mSuggestions.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //Used as the result
            clear();

            // Null results or a count of 0 both lead to the single message row.
            if (results != null && results.count > 0) {
                addAll((ArrayList<Club>) results.values);
            } else {
                //No results found based on the entered text (constraint)
                add("No Results Found");
            }

            // Tells the attached drop-down to redraw with the new items.
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
