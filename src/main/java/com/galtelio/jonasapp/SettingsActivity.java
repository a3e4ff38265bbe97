package com.galtelio.jonasapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

/**
 * POS on the browser settings: the base URL and terminal id the POS page is built from. Save
 * stores both and returns to MainActivity, whose onResume loads the POS page again.
 */
public class SettingsActivity extends BaseActivity {

    private EditText mBaseUrlText;
    private EditText mTerminalIDText;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mBaseUrlText = (EditText) findViewById(R.id.SettingsBaseUrlEditText);
        mTerminalIDText = (EditText) findViewById(R.id.SettingsTerminalIDEditText);
        mSaveButton = (Button) findViewById(R.id.SettingsSaveButton);

        // The fields start from the stored values, so saving without edits keeps them.
        mBaseUrlText.setText(AppManager.getJCM_POSonBrowser_BaseUrl());
        mTerminalIDText.setText(AppManager.getJCM_POSonBrowser_TerminalID());

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before finish so MainActivity's onResume reads the new values.
                saveSettings();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // back button, the values are not saved
                this.finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void saveSettings() {
        // Values are trimmed; an empty field is stored as an empty string.
        AppManager.setJCM_POSonBrowser_BaseUrl(mBaseUrlText.getText().toString().trim());
        AppManager.setJCM_POSonBrowser_TerminalID(mTerminalIDText.getText().toString().trim());
    }
}
