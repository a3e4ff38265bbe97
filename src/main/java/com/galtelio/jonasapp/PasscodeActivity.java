/*
 * Takes a passcode for a user, checks it with the server, and lets the user ask for a new
 * passcode. The username and prompt arrive as intent extras. The login button sends a
 * ValidatePasscode request and the resend button sends an IssuePasscode request, each after
 * showing a progress dialog. Results come back through networkActionSuccess(response, identifier)
 * and networkActionFailure(response, identifier, throwable), which hide the dialog and branch on
 * the identifier; the other overloads do nothing. A valid passcode calls the listener taken from
 * AppManager and closes the screen, while a successful resend disables the resend button for one
 * minute through a Handler that onDestroy clears.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 <p>
 Passcode
 </p>
 */

public class PasscodeActivity extends BaseActivity implements NetworkActionInterface {

    //------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------
	
	private static final int RESEND_BUTTON_TIMEOUT_DISABLED = 1000 * 60; // 1 Minute
	
   //------------------------------------------------------------------------
  	// Member Variables
  	//------------------------------------------------------------------------

	private EditText mPasscodeText; 
	/**
	 * Both this and mUsername come from intent extras and stay null when the intent carries none.
	 */
	private String mPromptMessage;
	private TextView mPromptMessageText;
	private String mUsername;
	
	private Button mLoginButton;
	private Button mResendButton;
	/**
	 * Created only after a successful resend and replaced on each one, so it is null until the
	 * first resend succeeds.
	 */
	private Handler mResendButtonHandler;
	
	//------------------------------------------------------------------------
	// Protocol Definitions
	//------------------------------------------------------------------------
	
	// Passcode verification callback
	public interface PasscodeInputListener 
	{
		/**
		 * Called once the server has accepted the passcode, just before this screen finishes.
		 */
		void verifyPasscode();
	}
    /**
     * Read from AppManager.passcodeInputListener once, in onCreate; if it is null, a valid
     * passcode leaves this screen open.
     */
    private PasscodeInputListener mCallback_Passcode;

    //------------------------------------------------------------------------
    // onCreate
    //------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Set statusbar color to status or action bar color
		AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.passcode);

        //--------------------------------------------------------------
 		// Action Bar Config
 		//--------------------------------------------------------------
 		

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // An empty title leaves only the up arrow in the action bar.
        actionBar.setTitle("");
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	this.mPromptMessage = bundle.getString("PROMPT_MESSAGE");
        	this.mUsername = bundle.getString("USERNAME");
        }
        
        //----------------------------------------------------------
        // prepareUserInterface
        //----------------------------------------------------------
        
        mPromptMessageText = (TextView) this.findViewById(R.id.PromptMessageTextView);
        // With no extras the prompt is null, and the text view shows nothing.
        mPromptMessageText.setText(mPromptMessage);
        
        mPasscodeText = (EditText) this.findViewById(R.id.PasscodeEditText);
        

		//----------------------------------------------------------
		// Login Button
		//----------------------------------------------------------
		
		mLoginButton = (Button) this.findViewById(R.id.LoginButton);
		// Both buttons start with the enabled look; toggleButtonEnabledState later swaps the look
		// together with the enabled flag.
		mLoginButton.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
		mLoginButton.setTextColor(getResources().getColor(R.color.LoginButtonFontColor));
		
		mLoginButton.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				// The dialog is hidden in the identifier-taking success and failure callbacks
				// below.
				showProgressDialog();
				validatePasscode();
			}
						
		});
		
		mResendButton = (Button) this.findViewById(R.id.ResendButton);
		mResendButton.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
		mResendButton.setTextColor(getResources().getColor(R.color.LoginButtonFontColor));
		
		mResendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgressDialog();
				resendPasscode();
			}
			
		});
        //----------------------------------------------------------
        // initVariables
        //----------------------------------------------------------
        
        AppManager appMgr = AppManager.getSharedInstance();
		
		mCallback_Passcode = appMgr.passcodeInputListener;
        
    }

    //------------------------------------------------------------------------
    // onDestroy
    //------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing null to removeCallbacksAndMessages clears all of the handler's pending work at
        // once.
        if (mResendButtonHandler != null) {
            mResendButtonHandler.removeCallbacksAndMessages(null);
        }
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
	// enableResendButton
	//------------------------------------------------------------------------
    
    private void enableResendButton()
    {
    	// Runs from the delayed task 60000 ms after a successful resend.
    	toggleButtonEnabledState(mResendButton, true);
    }

    //------------------------------------------------------------------------
  	// toggleButtonEnabledState
  	//------------------------------------------------------------------------
      
  	private void toggleButtonEnabledState(Button button, boolean enabledStatus)
  	{
  		// The look and the enabled flag change only when the requested state differs from the
  		// current one, so repeated calls with the same state leave the button untouched.
  		boolean currentStatus = button.isEnabled();
  		
  		if (enabledStatus == true)
  		{
  			if (currentStatus == false)
  			{
  				button.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
  		  		button.setTextColor(getResources().getColor(R.color.LoginButtonFontColor));
  				button.setEnabled(true);
  			}
  		}
  		else
  		{
  			if (currentStatus == true)
  			{
  				button.setBackground(getDrawable(R.drawable.login_button_disabled_shape));
	  			button.setTextColor(getResources().getColor(R.color.LoginButtonDisabledFontColor));
  				button.setEnabled(false);
  			}
  		}
  	}
     
    //------------------------------------------------------------------------
   	// resendPasscode
   	//------------------------------------------------------------------------
       
	private void resendPasscode()
	{
		String usernameString = mUsername;
	
		Map<String, Object> args = new HashMap<String, Object>();
		// The IssuePasscode request carries only the username, under the key userName;
		// validatePasscode sends the same key plus PassCode.
		args.put("userName", usernameString);
		
		// The callbacks below tell the two requests apart by the identifier strings IssuePasscode
		// and ValidatePasscode.
		NetworkActionInterface callback = PasscodeActivity.this;
		
		NetworkAction.IssuePasscode networkAction = new NetworkAction.IssuePasscode(args);
		
		networkAction.startRequest(callback);
		
	}
	
	//------------------------------------------------------------------------
	// validatePasscode
	//------------------------------------------------------------------------
		
	private void validatePasscode()
	{
		String usernameString = mUsername;
		// Sent exactly as typed, so an empty field goes out as an empty string.
		String validatedPasscodeString = mPasscodeText.getText().toString();
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userName", usernameString);
		args.put("PassCode", validatedPasscodeString);
		
		NetworkActionInterface callback = PasscodeActivity.this;
		
		NetworkAction.ValidatePasscode networkAction = new NetworkAction.ValidatePasscode(args);
		
		networkAction.startRequest(callback);
		
	}
	
	//------------------------------------------------------------------------
	// networkActionFailure
	//------------------------------------------------------------------------
	
	@Override
	public void networkActionFailure(String responseStringOnFailure, String actionIdentifier, Throwable throwable, int statusCode)
	{
		
		
	}
	
	/**
	 * This overload and the status-code one above take no action; only the identifier-taking
	 * overload below hides the progress dialog and shows an alert.
	 */
	@Override
	public void networkActionFailure(String responseStringOnFailure, Throwable throwable)
	{
		
		
	}

	//------------------------------------------------------------------------
	// networkActionFailure
	//------------------------------------------------------------------------
	
	@Override
	public void networkActionFailure(String responseStringOnFailure, String actionIdentifier, Throwable throwable) {
		
		Log.d("PasscodeActivity", "networkActionFailure onFailure identifier:" + actionIdentifier + "|");
		
		if (throwable != null)
		{
			Log.d("PasscodeActivity", "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
		}
		
		// The dialog is hidden before the branch, so it closes even for an identifier that neither
		// case matches.
		hideProgressDialog();
		
		// Used only in the IssuePasscode case; a ValidatePasscode failure shows its own
		// invalid-passcode text.
		final String networkFailureMessage = "There seems to be a problem resending passcode. Please try again.";
		
		switch (actionIdentifier)
		{
			case "IssuePasscode":
				// The alert can be cancelled, and its OK handler does nothing beyond the dialog's
				// own dismissal.
				new AlertDialog.Builder(PasscodeActivity.this)
				.setTitle("Resend Passcode")
				.setMessage(networkFailureMessage)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
				/** Handle Yes **/
				public void onClick(DialogInterface dialog,
						int which) {
					
				}
			})
			.show();
				break;
				
			case "ValidatePasscode":
				new AlertDialog.Builder(PasscodeActivity.this)
				.setTitle("Resend Passcode")
				.setMessage("Invalid passcode. Please try again.")
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
				/** Handle Yes **/
				public void onClick(DialogInterface dialog,
						int which) {
					// Do Nothing...

				}
			})
			.show();
				break;
			
		}
		
	}
	
	//------------------------------------------------------------------------
	// networkActionSuccess
	//------------------------------------------------------------------------

	// Overloaded networkActionSuccess
	
	@Override
	public void networkActionSuccess(String responseStringOnSuccess, String actionIdentifier, int statusCode)
	{
		
		
	}
	
	/**
	 * No action, like the status-code overload above.
	 */
	@Override
	public void networkActionSuccess(String responseStringOnSuccess)
	{
		
		
	}
	
	//------------------------------------------------------------------------
	// networkActionSuccess
	//------------------------------------------------------------------------
	
	@Override
	public void networkActionSuccess(String responseStringOnSuccess, String actionIdentifier) {
		
		Log.d("PasscodeActivity", "networkActionSuccess onSuccess identifier:" + actionIdentifier + "|");
		
		// The full response body goes to the debug log.
		Log.d("PasscodeActivity", "networkActionSuccess onSuccess responseString:" + responseStringOnSuccess + "|");
		
		hideProgressDialog();
		
        switch (actionIdentifier)
		{
			case "IssuePasscode":

                final String networkSuccessMessage = "Passcode succesfully sent.";

                new AlertDialog.Builder(PasscodeActivity.this)
                        .setTitle("Resend Passcode")
                        .setMessage(networkSuccessMessage)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    /** Handle Yes **/
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                })
                        .show();
				
				// Disabled right after the alert is shown, so another IssuePasscode cannot be
				// started from this button until the delayed task turns it back on.
				toggleButtonEnabledState(mResendButton, false);
				
				// Re-enable the resend button after 1 minute
				runOnUiThread(new Runnable() 
				{
		            public void run() 
		            {
		              // Made inside runOnUiThread so the no-argument Handler binds to the main
		              // thread's looper, and the delayed enable runs on the thread that may touch
		              // the button.
		              mResendButtonHandler = new Handler();
		              // The delayed task is removed in onDestroy if the screen closes before the
		              // minute is up.
		              mResendButtonHandler.postDelayed(new Runnable() 
		              {
		                public void run() 
		                {
		                 enableResendButton();
		                }
		              }, RESEND_BUTTON_TIMEOUT_DISABLED); 
		            }
		        });	
				
				break;
				
			case "ValidatePasscode":
				
				// Without a listener the passcode is accepted but nothing is told, and the screen
				// stays open.
				if (mCallback_Passcode != null)
				{
					mCallback_Passcode.verifyPasscode();  // Verify passcode
					// finish runs only after verifyPasscode returns, so the listener acts while
					// this activity is still alive.
					this.finish();
				}
				
				break;
		}
		
	}
	
}
