/*
 * Shows a list of locations fetched from the server and opens AddPhotoActivity for the one tapped.
 * onCreate styles the action-bar title, registers a local receiver for finish_activity, wires the
 * list click and starts NetworkAction.Get311MappingList with the authentication ID. The answer
 * comes back through the NetworkActionInterface callbacks: networkActionSuccess parses the JSON
 * array into mMapping311ItemsList and attaches a fresh adapter, while a failure that reports an
 * identifier closes the screen. onDestroy unregisters the receiver.
 */
package com.galtelio.jonasapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLocationActivity extends BaseActivity implements NetworkActionInterface {

    private static final String TAG = "ChooseLocation";

    /**
     * Filled only in networkActionSuccess; the click listener reads it by list position, which
     * matches because the adapter is built from this same list.
     */
    private List<Mapping311> mMapping311ItemsList;
    private ListView mMapping311ItemsListView;
    private ChooseLocationListAdapter mMapping311ItemsAdapter;

    private BroadcastReceiver mFinishReportProblemBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.choose_location);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Any failure while restyling the title is swallowed, leaving the default title in place.
        try {
            SpannableStringBuilder titleSpannableStringBuilder = new SpannableStringBuilder(actionBar.getTitle());
            titleSpannableStringBuilder.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, titleSpannableStringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(titleSpannableStringBuilder);
        } catch (Exception e) {

        }

        // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
        // activity does.
        setupBroadcastReceiver();

        mMapping311ItemsList = new ArrayList<>();
        mMapping311ItemsListView = (ListView) findViewById(R.id.Mapping311List);
        mMapping311ItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The selection reaches AddPhotoActivity through AppManager rather than through
                // intent extras.
                AppManager.setSelected311Mapping(mMapping311ItemsList.get(position));
                Intent addPhotoIntent = new Intent(ChooseLocationActivity.this, AddPhotoActivity.class);
                startActivity(addPhotoIntent);
            }
        });

        fetch311MappingListFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the receiver on destroy. The receiver is built and registered with the
        // LocalBroadcastManager in setupBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReportProblemBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action-bar home arrow simply closes this activity.
            case android.R.id.home:
                // back button
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void fetch311MappingListFromServer() {
        // The authentication ID is sent under the key ASPXFORMSAUTH; startRequest(this) makes this
        // activity the receiver of the success or failure callback.
        String authenticationID = AppManager.getCHOAuthenticationID();

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ASPXFORMSAUTH", authenticationID);

        NetworkAction.Get311MappingList get311MappingList = new NetworkAction.Get311MappingList(paramsMap);
        get311MappingList.startRequest(this);
    }

    private void handleIntent_ErrorOccured(Intent receivedIntent) {
        Log.d(TAG, "handleIntent_ErrorOccured");

    }

    private void setupBroadcastReceiver() {

        // The filter admits only finish_activity, so an arriving intent finishes the activity and
        // then also reaches handleIntent_ErrorOccured, which only logs.
        mFinishReportProblemBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receivedIntent) {

                if (receivedIntent == null) {
                    return;
                }

                String intentAction = receivedIntent.getAction();
                if (intentAction == null) {
                    return;
                }

                if (intentAction.equals("finish_activity")) {
                    ChooseLocationActivity.this.finish();
                }
                handleIntent_ErrorOccured(receivedIntent);

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReportProblemBroadcastReceiver, new IntentFilter("finish_activity"));
    }


    /**
     * The overloads without an identifier, or with a status code, do nothing here; only the
     * identifier forms act.
     */
    public void networkActionFailure(String responseString, Throwable throwable) {

    }

    /**
     * A failure of any request that reports an identifier is logged and then closes the screen.
     */
    public void networkActionFailure(String responseString, String requestIdentifier, Throwable throwable) {
        Log.d(TAG, "networkActionFailure onFailure identifier:" + requestIdentifier + "|");
        if (throwable != null) {
            Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }
        this.finish();
    }

    public void networkActionFailure(String responseString, String requestIdentifier, Throwable throwable, int statusCode) {

    }


    public void networkActionSuccess(String responseString) {

    }

    public void networkActionSuccess(String responseString, String requestIdentifier) {
        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + requestIdentifier + "|");
        Log.d(TAG, "networkActionSuccess onSuccess responseString:" + responseString + "|");

        // Only the Get311MappingList identifier is handled; any other identifier is ignored.
        switch (requestIdentifier) {
            case "Get311MappingList":
                String jsonString = responseString;
                Log.d(TAG, "jsonString:" + jsonString + "|");

                JSONArray jsonArray = null;
                try {
                    // Clearing first means a repeated success replaces the list instead of adding
                    // to it; a parse error leaves only the items read before it.
                    mMapping311ItemsList.clear();

                    jsonArray = new JSONArray(jsonString);
                    int jsonArrayLength = jsonArray.length();

                    for (int i = 0; i < jsonArrayLength; i++) {
                        JSONObject jsonItemObject = jsonArray.getJSONObject(i);
                        // optInt and optString fall back to 0 and an empty string for missing
                        // keys, so an item with no id still appears in the list.
                        Integer mappingId = jsonItemObject.optInt("id");
                        String location = jsonItemObject.optString("name");
                        String emailAddresses = jsonItemObject.optString("emailAddress");

                        Log.d(TAG, "mappingId:" + mappingId.toString() + "|");
                        Log.d(TAG, "location:" + location + "|");
                        Log.d(TAG, "emailAddresses:" + emailAddresses + "|");

                        mMapping311ItemsList.add(new Mapping311(location, emailAddresses, mappingId, "", null));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The adapter is rebuilt even after a parse error, so the list shows whatever was
                // read, which may be nothing.
                mMapping311ItemsAdapter = new ChooseLocationListAdapter(this, R.layout.location_item, mMapping311ItemsList);
                mMapping311ItemsListView.setAdapter(mMapping311ItemsAdapter);

                break;

        }
    }

    public void networkActionSuccess(String responseString, String requestIdentifier, int statusCode) {

    }
}
