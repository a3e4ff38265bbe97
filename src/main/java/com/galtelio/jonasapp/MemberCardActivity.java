/*
 * Member card screen: a list driven by MemberCardListAdapter shows the card as a barcode or a QR
 * code. Two radio handlers switch between them by updating the adapter's selectedCodeType and
 * redrawing the list. Screen brightness is raised through AppManager in onResume and set back to
 * the original level in onPause and on every exit path. On first open, if write-settings
 * permission is missing and the user has not been asked yet, a dialog offers to open the system
 * page that grants it.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

public class MemberCardActivity extends BaseActivity {

    /**
     * Code type values handed to MemberCardListAdapter; barcode is the default held in
     * nSelectedCodeType.
     */
    public static final int MEMBER_CARD_CODE_TYPE_BARCODE = 1;
    public static final int MEMBER_CARD_CODE_TYPE_QRCODE = 2;

    private ListView mMemberCardItemsListView;
    private MemberCardListAdapter mMemberCardItemsAdapter;
    private int nSelectedCodeType = MEMBER_CARD_CODE_TYPE_BARCODE;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.setAppStatusBarColor(this);
        setContentView(R.layout.member_card);
        ActionBar sab = getSupportActionBar();
        sab.setHomeButtonEnabled(true);
        sab.setDisplayHomeAsUpEnabled(true);

        /* Apply custom font to action bar title */
        try {
            SpannableStringBuilder SS = new SpannableStringBuilder(sab.getTitle());
            // The span covers the whole title; if building it throws, the plain title is kept.
            SS.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            sab.setTitle(SS);
        }
        catch(Exception e)
        {
            //Do nothing
        }

        mMemberCardItemsListView = (ListView) findViewById(R.id.MemberCardList);
        mMemberCardItemsAdapter = new MemberCardListAdapter(this, nSelectedCodeType); //initialize the adapter with the default code type
        mMemberCardItemsListView.setAdapter(mMemberCardItemsAdapter);

        boolean hasUserRespondedPermissionSetting = AppManager.getHasUserRespondedForWriteSettingsPermission();
        boolean canWriteSystemSettings = AppManager.canWriteToSystemSettings();
        // The flag is stored as soon as the dialog shows, whichever button is then chosen, so
        // later visits skip the prompt while AppManager keeps the flag true.
        if (!hasUserRespondedPermissionSetting && (!canWriteSystemSettings)) {
            String appNameString = AppManager.getAppDisplayName();
            String settingsDialogMessage = "\""+appNameString+"\" app needs access to device settings to allow changing screen brightness when presenting barcode.";

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("");
            alertDialogBuilder.setMessage(settingsDialogMessage);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system write-settings page for this app, selected by the package:
                    // URI.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 200);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", null);
            alertDialogBuilder.show();
            AppManager.setHasUserRespondedForWriteSettingsPermission(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppManager.setDeviceOriginalScreenBrightness(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.member_card);
        mMemberCardItemsListView = (ListView) findViewById(R.id.MemberCardList);
        mMemberCardItemsAdapter = null;
        mMemberCardItemsAdapter = new MemberCardListAdapter(this, nSelectedCodeType);
        mMemberCardItemsListView.setAdapter(mMemberCardItemsAdapter);
        mMemberCardItemsListView.setSelection(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            AppManager.setDeviceOriginalScreenBrightness(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores brightness whenever the screen leaves the front; the back, home and Done paths
        // also restore it before finishing.
        AppManager.setDeviceOriginalScreenBrightness(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brightness is raised on every resume, so returning from settings or another app applies
        // it again.
        AppManager.setDeviceScreenBrightness(195, this);
    }

    public void memberCardDoneButtonClickHandler(View view) {
        AppManager.setDeviceOriginalScreenBrightness(this);
        finish();
    }

    public void memberCardBarcodeTypeRadioClickHandler(View view) {
        // Tapping the type already shown returns early with no redraw. Otherwise the adapter's
        // public field is updated and notifyDataSetChanged redraws the rows.
        if (nSelectedCodeType == MEMBER_CARD_CODE_TYPE_BARCODE) {
            return;
        }

        nSelectedCodeType = MEMBER_CARD_CODE_TYPE_BARCODE;

        mMemberCardItemsAdapter.selectedCodeType = nSelectedCodeType;
        mMemberCardItemsAdapter.notifyDataSetChanged();
    }

    public void memberCardQRcodeTypeRadioClickHandler(View view) {
        if (nSelectedCodeType == MEMBER_CARD_CODE_TYPE_QRCODE) {
            return;
        }

        nSelectedCodeType = MEMBER_CARD_CODE_TYPE_QRCODE;

        mMemberCardItemsAdapter.selectedCodeType = nSelectedCodeType;
        mMemberCardItemsAdapter.notifyDataSetChanged();
    }
}
