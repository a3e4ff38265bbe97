package com.galtelio.jonasapp;

import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: a progress dialog, and a "page not found" view (a message and an
 * action button) that can take the place of a content layout.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    private LinearLayout mPageNotFoundContainer;
    private View mPageNotFoundView;


    /**
     * Built on the first call and reused after that. It cannot be cancelled by the user, so only
     * hideProgressDialog closes it. Calling it while the dialog is up does nothing.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never built or is already hidden.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Names the layout whose content the page-not-found view replaces, and builds that view.
     */
    public void setupViewForPageNotFoundError(LinearLayout container) {
        // Must run before the display and remove calls. Until it has run, the container is null
        // and both of them return at once.
        mPageNotFoundContainer = container;

        LinearLayout pageNotFoundLayout = new LinearLayout(this);
        pageNotFoundLayout.setOrientation(LinearLayout.VERTICAL);
        pageNotFoundLayout.setGravity(Gravity.CENTER);
        pageNotFoundLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = AppManager.dp2px(24);
        pageNotFoundLayout.setPadding(padding, padding, padding, padding);

        TextView messageTextView = new TextView(this);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setText("The page could not be found.\nPlease check the settings and try again.");
        pageNotFoundLayout.addView(messageTextView);

        Button actionButton = new Button(this);
        actionButton.setText("Settings");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapActionButton();
            }
        });
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = AppManager.dp2px(16);
        pageNotFoundLayout.addView(actionButton, buttonLayoutParams);

        mPageNotFoundView = pageNotFoundLayout;
    }

    /**
     * Hides the container's content and shows the page-not-found view in its place.
     */
    public void displayViewForPageNotFoundError() {
        // A view that already has a parent is on screen. A second call therefore adds nothing and
        // hides nothing again.
        if (mPageNotFoundContainer == null || mPageNotFoundView.getParent() != null) {
            return;
        }

        // The content is hidden before the view is added, so the loop never hides the
        // page-not-found view itself.
        for (int i = 0; i < mPageNotFoundContainer.getChildCount(); i++) {
            mPageNotFoundContainer.getChildAt(i).setVisibility(View.GONE);
        }
        mPageNotFoundContainer.addView(mPageNotFoundView);
    }

    /**
     * Takes the page-not-found view away and shows the container's content again.
     */
    public void removeDisplayedViewForPageNotFoundError() {
        if (mPageNotFoundContainer == null || mPageNotFoundView.getParent() == null) {
            return;
        }

        // The view is removed first, so the loop below reaches only content children. Every child
        // becomes visible, whatever its visibility was before.
        mPageNotFoundContainer.removeView(mPageNotFoundView);
        for (int i = 0; i < mPageNotFoundContainer.getChildCount(); i++) {
            mPageNotFoundContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page-not-found view's button; subclasses decide what it opens.
     */
    public void didTapActionButton() {
    }
}
