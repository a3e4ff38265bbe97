/*
 * Turns a text field into a club picker, but only when AppManager reports the Club House Online
 * target; otherwise initUi returns before any setup. Setup builds the adapter from the club and
 * preferred lists cached in AppManager, then requests the club list from the server. A GetClubs
 * success rebuilds and sorts the club list, drops preferred clubs that are missing from the
 * response, and builds a fresh adapter. Picking a row reports that club through didSelectClub. Any
 * later text change reports null, except the single change made by displayLastSelectedClub. Focus
 * and clicks reopen the drop-down, but the first focus event after setup is skipped.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAutoCompleteTextView extends AutoCompleteTextView implements NetworkActionInterface {
    private CustomAutoCompleteTextViewInterface customAutoCompleteTextViewInterface;

    private ClubListArrayAdapter mClubListArrayAdapter;

    /**
     * Shared by onFocusChanged and the focus listener; whichever sees the first focus clears it
     * instead of filtering or showing the list.
     */
    private boolean mFirstLoad = true;
    private Club mTempSelectedClub;
    /**
     * Used only as a set of company IDs from the last GetClubs response; every value is null.
     */
    private Map<String, Object> mMapClubId;
    private List<Club> mClubList;
    private List<Club> mPreferredClubList;
    /**
     * Set just before displayLastSelectedClub calls setText, so that one text change keeps the
     * restored club instead of clearing it.
     */
    private boolean mDisplayLastSelectedClub;

    /**
     * Drop-down height bounds in raw pixels, used by showDropDown.
     */
    private static final int MAXIMUM_HEIGHT = 400;
    private static final int MINIMUM_HEIGHT = 80;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        initUi();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUi();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering also runs on empty text and the preferred clubs can be listed
        // before anything is typed.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // A null adapter means initUi returned early, so there is nothing to filter.
        if (focused && getAdapter() != null) {
            if (!mFirstLoad) {
                performFiltering(getText(), 0);
            } else {
                mFirstLoad = false;
            }
        }
    }

    @Override
    public void showDropDown() {
        // Fit the drop down into the visible window area below the field
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);

            int[] location = new int[2];
            getLocationOnScreen(location);

            // Screen y of the field's bottom edge. For example, a field at y 1200 with height 100
            // gives 1300, and a visible bottom of 1800 gives 500, which is capped to 400.
            int dropDownYPos = location[1] + this.getHeight();

            //Use window visible display frame's bottom position
            int height = rect.bottom - dropDownYPos;

            // Below 80 pixels the height is left as it was instead of shrinking the list further.
            if (height >= MINIMUM_HEIGHT) {
                if (height > MAXIMUM_HEIGHT) {
                    setDropDownHeight(MAXIMUM_HEIGHT);
                } else {
                    setDropDownHeight(height);
                }
            }

        }

        super.showDropDown();
    }

    public void setClubSelectListener(CustomAutoCompleteTextViewInterface customAutoCompleteTextViewInterface) {
        this.customAutoCompleteTextViewInterface = customAutoCompleteTextViewInterface;
    }

    public void initUi() {
        // Without this target no listeners, adapter or request are set up.
        if (!AppManager.isClubHouseOnlineAppTarget()){
            return;
        }

        initVariables();

        // Suggestions can show with zero characters typed.
        this.setThreshold(0);

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is a position in the filtered list: the club is the adapter's item there.
                mTempSelectedClub = (Club) adapterView.getItemAtPosition(i);

                if (customAutoCompleteTextViewInterface != null) {
                    customAutoCompleteTextViewInterface.didSelectClub(mTempSelectedClub);
                }
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //Empty
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed edits clear the selection and report null, so the listener never keeps a
                // club that no longer matches the text.
                if (mDisplayLastSelectedClub) {
                    //Don't reset the last selected club, restore the field once
                    mDisplayLastSelectedClub = false;
                } else {
                    mTempSelectedClub = null;

                    if (customAutoCompleteTextViewInterface != null) {
                        customAutoCompleteTextViewInterface.didSelectClub(mTempSelectedClub);
                    }
                }
            }
        });

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Filtering is asynchronous, so the drop-down shown next is refreshed when
                // publishResults runs.
                mClubListArrayAdapter.getFilter().filter(getText().toString());
                showDropDown();
            }
        });

        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!mFirstLoad) {
                        showDropDown();
                    } else {
                        mFirstLoad = false;
                    }
                }
            }
        });

        // The adapter is built from cached lists first, so suggestions exist before the server
        // replies; the reply's callback replaces it.
        requestFocus();

        reloadClubNameAutoComplete();

        fetchClubListFromServer();
    }

    public void fetchClubListFromServer() {
        String apiKey = "YOUR_API_KEY";

        Map<String, Object> requestBodyMap = new HashMap<>();
        requestBodyMap.put("key", apiKey);

        NetworkAction.GetClubs getClubsNetworkAction = new NetworkAction.GetClubs(requestBodyMap);
        // The reply arrives in networkActionSuccess or networkActionFailure with the identifier
        // "GetClubs".
        getClubsNetworkAction.startRequest(this);
    }

    private void generateClubList(JSONArray responseArray) {
        mClubList = AppManager.getClubList();

        if (mClubList == null) {
            mClubList = new ArrayList<>();
        }
        // The list object held by AppManager is cleared and refilled in place, then stored back.
        mClubList.clear();

        if (mMapClubId == null) {
            mMapClubId = new HashMap<>();
        }
        mMapClubId.clear();

        try {
            // If a JSONException is thrown, the clubs parsed before it are kept, and they are
            // still sorted and stored.
            for (Integer i = 0; i < responseArray.length(); i++) {
                Club club = new Club(responseArray.getJSONObject(i));
                mClubList.add(club);

                String clubID = club.getCompanyID().toString();
                mMapClubId.put(clubID, null);
            }
        } catch (org.json.JSONException exception) {
            exception.printStackTrace();
        }

        //Sort by club name
        Collections.sort(mClubList, new Comparator<Club>() {
            @Override
            public int compare(Club s1, Club s2) {
                return (s1.getName().compareTo(s2.getName()));
            }
        });

        AppManager.setClubList(mClubList);
    }

    private void initVariables() {
        mClubList = AppManager.getClubList();
        mPreferredClubList = AppManager.getPreferredClubList();

        // Stays empty until a GetClubs response is parsed, so refreshPreferredClubList makes no
        // changes before then.
        mMapClubId = new HashMap<>();

        mTempSelectedClub = null;
        mFirstLoad = true;
        mDisplayLastSelectedClub = false;
    }

    /**
     * Remove from restored preferred club list the club ID which are not in the map mMapClubId
     */
    private void refreshPreferredClubList() {
        if (mPreferredClubList == null || mPreferredClubList.size() == 0) {
            return;
        }

        if (mMapClubId == null || mMapClubId.size() == 0) {
            return;
        }

        // Walks backwards so a removal does not shift entries not yet visited. For example,
        // preferred IDs 5 and 9 with only 5 in the response leave just 5.
        for (Integer i = mPreferredClubList.size() - 1; i > -1; i--) {
            Club club = mPreferredClubList.get(i);
            String clubId = club.getCompanyID().toString();

            if (!mMapClubId.containsKey(clubId)) {
                mPreferredClubList.remove(club);
            }
        }

        AppManager.setPreferredClubList(mPreferredClubList);
    }

    private void reloadClubNameAutoComplete() {
        // A new adapter is needed because each adapter copies the lists when it is built.
        mClubListArrayAdapter = new ClubListArrayAdapter(getContext(), R.layout.autocomplete_suggestions_textview, mClubList, mPreferredClubList);

        this.setAdapter(mClubListArrayAdapter);
    }

    public void displayLastSelectedClub() {
        if (mPreferredClubList == null || mPreferredClubList.size() == 0) {
            return;
        }

        Integer lastSelectedClubIndex = AppManager.getLastSelectedClubIndex();
        // -1 means no club has been stored.
        if (lastSelectedClubIndex == -1) {
            return;
        }

        mDisplayLastSelectedClub = true;

        Integer lastSelectedIndex = AppManager.getLastSelectedClubIndex();
        // The stored index is read as a position in mPreferredClubList, so it must be below that
        // list's size.
        Club preferredClub = mPreferredClubList.get(lastSelectedIndex);
        String clubName = preferredClub.getName();

        mTempSelectedClub = preferredClub;
        // Fires onTextChanged once; the flag set above makes that call keep mTempSelectedClub.
        this.setText(clubName);

        if (customAutoCompleteTextViewInterface != null)
            customAutoCompleteTextViewInterface.didDisplayLastSelectedClub(mTempSelectedClub);
    }

    @Override
    public void networkActionSuccess(String response) {
    }

    @Override
    public void networkActionSuccess(String response, String identifier) {
        String classLogTag = "LoginActivity";

        Log.d(classLogTag, "networkActionSuccess onSuccess identifier:" + identifier + "|");
        Log.d(classLogTag, "networkActionSuccess onSuccess responseString:" + response + "|");
        JSONArray responseArray;

        switch (identifier) {
            case "GetClubs":
                try {
                    responseArray = new JSONArray(response);

                    // The order matters: refreshPreferredClubList needs the ID map filled by
                    // generateClubList, and the new adapter must copy the pruned lists. A parse
                    // failure leaves every list unchanged.
                    generateClubList(responseArray);

                    //Remove any club ID from the restored preferred club list that are not in the response JSONArray
                    refreshPreferredClubList();

                    reloadClubNameAutoComplete();
                } catch (org.json.JSONException exception) {
                    exception.printStackTrace();
                }

                break;
        }
    }

    @Override
    public void networkActionSuccess(String responseString, String identifier, int statusCode) {
    }

    @Override
    public void networkActionFailure(String responseString, Throwable throwable) {
    }

    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable) {
        String classLogTag = "MainActivity";

        Log.d(classLogTag, "networkActionFailure onFailure identifier:" + identifier + "|");

        if (throwable != null) {
            Log.d(classLogTag, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }

        // A failed request only logs, so the cached lists and the current adapter stay in use.
        switch (identifier) {
            case "GetClubs":
                break;
        }
    }

    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable, int statusCode) {
    }

    @Override
    public int getAutofillType() {
        // Returning AUTOFILL_TYPE_NONE turns off system autofill for this field.
        return View.AUTOFILL_TYPE_NONE;
    }
}
