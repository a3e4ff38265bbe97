/*
 * Shows a user name field and a button; a tap shows the progress dialog and sends the typed name
 * as "userName" in a NetworkAction.ResetPassword with this activity as listener. The reply comes
 * back through the success or failure form that takes an identifier, matched on "ResetPassword",
 * which hides the progress dialog and shows an answer dialog. A success dialog closes only through
 * OK, which finishes the activity; a failure dialog leaves the user on this screen to try again.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password, opened from LoginActivity: the user name is sent with ResetPassword and the
 * server's answer, or the error, is shown in a dialog.
 */
public class ResetPasswordActivity extends BaseActivity implements NetworkActionInterface {

    private static final String TAG = "ResetPasswordActivity";

    private EditText mUsernameText;
    private Button mResetPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.reset_password);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mUsernameText = (EditText) findViewById(R.id.ResetPasswordUsernameEditText);
        mResetPasswordButton = (Button) findViewById(R.id.ResetPasswordButton);
        mResetPasswordButton.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
        mResetPasswordButton.setTextColor(getResources().getColor(R.color.LoginButtonFontColor));

        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request starts and hidden by the matching callback; the field
                // is not checked, so an empty name is sent as an empty string.
                showProgressDialog();
                resetPassword();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow enabled in onCreate arrives as android.R.id.home.
            case android.R.id.home:
                // back button
                this.finish();
                return true;

        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void resetPassword() {
        // Sent as typed, without the trimming SettingsActivity applies to its fields.
        String usernameString = mUsernameText.getText().toString();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("userName", usernameString);

        NetworkAction.ResetPassword networkAction = new NetworkAction.ResetPassword(args);
        // The answer arrives later through this activity's NetworkActionInterface methods.
        networkAction.startRequest(this);
    }

    /**
     * The "message" of a JSON reply, or the reply itself when it is not JSON.
     */
    private void showResetPasswordResponse(String responseString) {
        String responseMessage = responseString;
        try {
            JSONObject jObj = new JSONObject(responseString);
            // optString gives an empty string when "message" is absent; a non-JSON reply throws
            // here and keeps the raw text, e.g. a reply of OK is shown as OK.
            responseMessage = jObj.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // setCancelable(false) keeps back presses and outside taps from closing it, so OK is the
        // way out.
        new AlertDialog.Builder(this)
                .setTitle("Reset Password")
                .setMessage(responseMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Back to the login screen once the answer is read.
                        ResetPasswordActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * The "errorMessage" of a JSON error reply; an empty or non-JSON reply gives the generic
     * message.
     */
    private void showResetPasswordResponse_Failure(String responseString) {
        String responseMessage = "There seems to be a problem resetting the password. Please try again later.";
        // A null or empty reply skips parsing and keeps the generic text, e.g. the null passed
        // when the offline dialog is dismissed.
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject jObj = new JSONObject(responseString);
                // A JSON reply without "errorMessage" replaces the generic text with an empty
                // string; non-JSON keeps the generic text.
                responseMessage = jObj.optString("errorMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cancelable and OK has no action, so closing it leaves the user here with the name still
        // filled in.
        new AlertDialog.Builder(this)
                .setTitle("Unable to reset password")
                .setMessage(responseMessage)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Left empty; the reset reply is handled by the form that takes an identifier.
     */
    @Override
    public void networkActionSuccess(String responseString) {

    }

    @Override
    public void networkActionSuccess(String responseString, String identifier) {
        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + identifier + "|");
        Log.d(TAG, "networkActionSuccess onSuccess responseString:" + responseString + "|");

        // identifier must be non-null, since a String switch calls hashCode on it; other
        // identifiers are ignored.
        switch (identifier) {
            case "ResetPassword":
                // Hidden before the answer dialog so the two are not shown together.
                hideProgressDialog();
                showResetPasswordResponse(responseString);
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
        Log.d(TAG, "networkActionFailure onFailure identifier:" + identifier + "|");
        // throwable is null when the offline dialog was dismissed, so it is checked before use.
        if (throwable != null) {
            Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }

        // Same non-null requirement on identifier as the success form.
        switch (identifier) {
            case "ResetPassword":
                hideProgressDialog();
                showResetPasswordResponse_Failure(responseString);
                break;
        }
    }

    /**
     * Left empty like the other unused forms; failures arrive through the three-argument form.
     */
    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable, int statusCode) {

    }
}
