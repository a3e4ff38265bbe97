/*
 * Sign-in screen: the user picks a club in a custom autocomplete and types a username and
 * password, and Sign In is enabled only while all three are present. Tapping it shows a spinner,
 * stores the chosen club in AppManager and starts an Authenticate network action. The result comes
 * back through networkActionSuccess or networkActionFailure, matched by the identifier
 * "Authenticate". An authorised reply or an empty body closes the page; otherwise PasscodeActivity
 * opens, and its verifyPasscode callback sets a flag that onResume turns into closing the page.
 * Closing records the club in the preferred list, finishes and calls loadInitialWebViewURL on the
 * main activity.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements NetworkActionInterface, PasscodeActivity.PasscodeInputListener, CustomAutoCompleteTextViewInterface {
    private List<Club> mPreferredClubList;
    private CustomAutoCompleteTextView mClubNameAutoComplete;
    private EditText mUsernameText;
    private EditText mPasswordText;
    private Button mSignInButton, mResetPassword;
    /**
     * Holds the club chosen in the autocomplete but not yet committed. authenticateUser copies it
     * into AppManager, and a failed Authenticate clears AppManager's club again. Null means no
     * club, which keeps Sign In disabled.
     */
    private Club mTempSelectedClub;
    private ProgressDialog mProgressDialog;
    private ImageView mShowPasswordImage;
    /**
     * Starts true, matching a password field that is masked when the layout loads; each tap on the
     * eye icon flips it.
     */
    private boolean isPasswordMasked = true;

    /*
    Dismiss page after successful verification
    */
    private boolean mDismissPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.setAppStatusBarColor(this);
        setContentView(R.layout.login);
        initVariables();

        mUsernameText = (EditText)findViewById(R.id.UsernameEditText);
        mPasswordText = (EditText)findViewById(R.id.PasswordEditText);
        mSignInButton = (Button)findViewById(R.id.SignInButton);
        mResetPassword = (Button)findViewById(R.id.ResetButton);
        mClubNameAutoComplete = (CustomAutoCompleteTextView)findViewById(R.id.ClubNameAutoCompleteTextView);
        // Registers for the autocomplete's club callbacks, which fill mTempSelectedClub.
        mClubNameAutoComplete.setClubSelectListener(this);
        mShowPasswordImage = (ImageView)findViewById(R.id.ShowPasswordImage);

        mUsernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit of either field re-runs the enable check, so the button follows the
                // text as it is typed or deleted.
                checkInputFieldsAndToggleSignInButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInputFieldsAndToggleSignInButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner cannot be cancelled by the user and is hidden only in the
                // Authenticate success and failure callbacks.
                showProgressDialog();
                authenticateUser();
            }
        });

        mResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        mShowPasswordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordMasked) {
                    isPasswordMasked = false;
                    mShowPasswordImage.setImageResource(R.drawable.ic_baseline_visibility_off_24);
                    mPasswordText.setTransformationMethod(null);
                } else {
                    isPasswordMasked = true;
                    mShowPasswordImage.setImageResource(R.drawable.ic_baseline_visibility_24);
                    mPasswordText.setTransformationMethod(new PasswordTransformationMethod());
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                mPasswordText.setSelection(mPasswordText.length());
            }
        });

        // Sign In starts disabled; the text watchers and didSelectClub enable it later.
        enableSignInButton(false);
        setupProgressDialog();
        mClubNameAutoComplete.displayLastSelectedClub();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so this screen stays
        // on top of the back stack.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mDismissPage is true only after verifyPasscode ran while the passcode screen was in
        // front. It is cleared before dismissing so that a later resume does not repeat the
        // dismissal. Any other resume reloads the club list from the server.
        if (mDismissPage) {
            mDismissPage = false;
            dismissLoginPage();
        } else {
            mClubNameAutoComplete.fetchClubListFromServer();
        }
    }

    /**
     * Creates the list if needed. If the current club's company ID is already in the list, only
     * its index is saved and the method returns before setPreferredClubList. Otherwise the club is
     * appended, the list is sorted by name and the club's new position becomes the last selected
     * index; for example, adding Beta to [Alpha, Gamma] gives [Alpha, Beta, Gamma] and index 1.
     * With no current club, the list is saved unchanged.
     */
    private void addSelectedClubToPreferredList() {
        if (mPreferredClubList == null) {
            mPreferredClubList = new ArrayList<Club>();
            mPreferredClubList.clear();
        }

        Club selectedClubJustAdded = null;
        Club currentSelectedClub = AppManager.getSelectedClub();
        if (currentSelectedClub != null) {
            Integer clubSize = mPreferredClubList.size();
            for (int clubIndex = 0; clubIndex < clubSize; clubIndex++) {
                Club preferredClub = mPreferredClubList.get(clubIndex);
                // Clubs are matched by company ID, not by object identity or name.
                if ((preferredClub.getCompanyID().intValue()) == (currentSelectedClub.getCompanyID().intValue())) {
                    AppManager.setLastSelectedClubIndex(clubIndex);
                    return;
                }
            }
            // If no existing club exist, then add:
            mPreferredClubList.add(currentSelectedClub);
            // and then store sorted list:

            Collections.sort(mPreferredClubList, new Comparator<Club>() {
                @Override
                public int compare(Club o1, Club o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            selectedClubJustAdded = currentSelectedClub;
            int newClubIndex = mPreferredClubList.indexOf(selectedClubJustAdded);
            AppManager.setLastSelectedClubIndex(newClubIndex);
        }
        AppManager.setPreferredClubList(mPreferredClubList);
    }

    /**
     * The club is committed to AppManager before the request starts. Username and password are
     * sent as typed, without the trimming that the enable check uses.
     */
    private void authenticateUser() {
        AppManager.setSelectedClub(mTempSelectedClub);
        String username = mUsernameText.getText().toString();
        String password = mPasswordText.getText().toString();
        Map<String, Object> loginNetworkParams = new HashMap<String, Object>();
        loginNetworkParams.put("key", "YOUR_API_KEY");
        loginNetworkParams.put("user", username);
        loginNetworkParams.put("password", password);
        NetworkAction.Authenticate authenticateUserAction = new NetworkAction.Authenticate(loginNetworkParams);
        authenticateUserAction.startRequest(this);
    }

    /**
     * Because of trimming, a field that holds only spaces counts as empty.
     */
    private void checkInputFieldsAndToggleSignInButton() {
        boolean isClubNameEntered = isClubSelected();
        boolean isUsernameEntered = false;
        boolean isPasswordEntered = false;
        String usernameString = mUsernameText.getText().toString().trim();
        if (usernameString.length() > 0) {
            isUsernameEntered = true;
        }
        String passwordString = mPasswordText.getText().toString().trim();
        if (passwordString.length() > 0) {
            isPasswordEntered = true;
        }
        boolean signInButtonEnabled = (isClubNameEntered && isUsernameEntered && isPasswordEntered);
        enableSignInButton(signInButtonEnabled);
    }

    /**
     * An empty body is treated as success. Otherwise data.authorization decides: true closes the
     * page, while false or a missing value opens the passcode screen with data.passcodeSentMessage
     * and the typed username. A body that is not valid JSON shows the generic failure dialog.
     */
    private void checkLoginResponse(final String responseString) {
        if (responseString.length() == 0 ) {
            dismissLoginPage();
        } else {
            try {
                JSONObject jResponse = new JSONObject(responseString);
                JSONObject jObj = jResponse.optJSONObject("data");
                boolean authStatus = jObj.optBoolean("authorization");
                if(authStatus){
                    dismissLoginPage();
                }
                else {
                    String responseMessage = jObj.optString("passcodeSentMessage");
                    String username = mUsernameText.getText().toString();

                    //Instance to implement verifyPasscode in this class
                    AppManager.getSharedInstance().passcodeInputListener = this;
                    // The prompt text and username reach PasscodeActivity as the extras
                    // PROMPT_MESSAGE and USERNAME.
                    Intent passcode = new Intent(this, PasscodeActivity.class);
                    passcode.putExtra("PROMPT_MESSAGE", responseMessage);
                    passcode.putExtra("USERNAME",username);
                    startActivity(passcode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                checkLoginResponse_Failure(null);
            }
        }
    }

    /**
     * Shows one of two alert dialogs: the server's errorMessage when the body is JSON that
     * contains one, or else a fixed message. Each dialog offers only an OK button, which just
     * closes it.
     */
    private void checkLoginResponse_Failure(final String responseData) {
        if (!TextUtils.isEmpty(responseData)) {
            try {
                JSONObject jObj = new JSONObject(responseData);
                String responseMessage = jObj.optString("errorMessage", null);
                // A body without "errorMessage" falls through to the generic message below.
                if (responseMessage != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Unable to sign in");
                    alertDialogBuilder.setMessage(responseMessage);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { /*Do nothing*/ }
                    });
                    alertDialogBuilder.show();
                    // The generic message below is shown only for an empty body, one that is not
                    // valid JSON or one without "errorMessage".
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Unable to sign in");
        alertDialogBuilder.setMessage("There seems to be a problem signing in. Please try again later.");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { /*Do nothing*/ }
        });
        alertDialogBuilder.show();
    }

    /**
     * The preferred list is updated before finish, and then the main activity is asked to load its
     * start page. AppManager.getMainActivityContext must return a MainActivity for the cast to
     * succeed.
     */
    private void dismissLoginPage() {
        addSelectedClubToPreferredList();
        finish();
        MainActivity mainActivityContext = (MainActivity)AppManager.getMainActivityContext();
        mainActivityContext.loadInitialWebViewURL();
    }

    /**
     * Compares the wanted state with the current one and restyles only on a change, so repeated
     * calls from the text watchers do no redundant work.
     */
    private void enableSignInButton(boolean enableSignInButton) {
        boolean signInButtonIsCurrentlyEnabled = mSignInButton.isEnabled();
        if (enableSignInButton) {
            if (!signInButtonIsCurrentlyEnabled) {
                // Enable sign in button, style accordingly:
                mSignInButton.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
                mSignInButton.setTextColor(this.getResources().getColor(R.color.LoginButtonFontColor));
                mSignInButton.setEnabled(true);
            }
        } else {
            if (signInButtonIsCurrentlyEnabled) {
                // Disable sign in button, style accordingly:
                mSignInButton.setBackground(getDrawable(R.drawable.login_button_disabled_shape));
                mSignInButton.setTextColor(this.getResources().getColor(R.color.LoginButtonDisabledFontColor));
                mSignInButton.setEnabled(false);
            }
        }
    }

    /**
     * Runs before the views are looked up. The preferred list comes from AppManager, and no club
     * counts as selected until the autocomplete reports one.
     */
    private void initVariables() {
        mPreferredClubList = AppManager.getPreferredClubList();
        mTempSelectedClub = null;
        mDismissPage = false;
    }

    private boolean isClubSelected() {
        if (mTempSelectedClub != null) {
            return true;
        }
        return false;
    }

    private void setupProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Signing in...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showProgressDialog() {
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Only the Authenticate identifier is handled; any other identifier is ignored.
     */
    @Override
    public void networkActionSuccess(final String responseData, final String identifierString) {
        Log.d("LoginActivity", "networkActionSuccess onSuccess identifier" + ":" + identifierString + "|");
        Log.d("LoginActivity", "networkActionSuccess onSuccess responseString" + ":" + responseData + "|");
        switch (identifierString) {
            case "Authenticate":
                hideProgressDialog();
                checkLoginResponse(responseData);
                break;
            default:
                break;
        }
    }

    /**
     * Of the six callback overloads, only networkActionSuccess(String, String) and
     * networkActionFailure(String, String, Throwable) act in this activity.
     */
    @Override
    public void networkActionSuccess(String responseString) {

    }

    @Override
    public void networkActionFailure(final String responseData, final String identifierString, final Throwable throwable) {
        Log.d("MainActivity", "networkActionFailure onFailure identifier" + ":" + identifierString + "|");
        Log.d("MainActivity", "networkActionFailure onFailure responseString" + ":" + responseData + "|");
        if (throwable != null) {
            Log.d("MainActivity", "networkActionFailure onFailure throwable.getLocalizedMessage()" + ":" + throwable.getLocalizedMessage() + "|");
        }
        // A failed Authenticate hides the spinner, clears the club that authenticateUser stored
        // and then reports the body; a throwable is only logged.
        switch (identifierString) {
            case "Authenticate":
                hideProgressDialog();
                AppManager.setSelectedClub(null);
                checkLoginResponse_Failure(responseData);
                break;
            default:
                break;
        }
    }

    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable, int statusCode) {
        // Do Nothing
    }

    @Override
    public void networkActionFailure(String responseString, Throwable throwable) {
        // Do Nothing
    }

    @Override
    public void networkActionSuccess(String responseString, String identifier, int statusCode) {
        // Do Nothing
    }

    /*
    Accept return response from callback and dismiss
     */
    @Override
    public void verifyPasscode() {
        // Only sets the flag; the page closes in onResume when this activity returns to the front
        // after the passcode screen.
        mDismissPage = true;
    }

    @Override
    public void didDisplayLastSelectedClub(Club club) {
        mUsernameText.requestFocus();
        mTempSelectedClub = club;
    }

    @Override
    public void didSelectClub(Club club) {
        // The new choice is kept only in this activity, and the enable check then decides whether
        // Sign In may be used.
        mTempSelectedClub = club;
        checkInputFieldsAndToggleSignInButton();
    }
}
