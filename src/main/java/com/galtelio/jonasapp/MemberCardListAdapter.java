/*
 * Fills a fixed five-row member card screen: a club logo, a barcode/QR selector, an instruction
 * line, the member's name and number with a scannable code, and a closing row. getView maps each
 * position to a view type, inflates the matching layout when no view can be reused, then bindData
 * fills it by position with values from AppManager. The logo is fetched through Glide and shrunk
 * if too large. The code image is generated once per format, cached in fields, and a failed
 * generation raises a dialog that closes the activity.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class MemberCardListAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance shares the fixed row count of five.
     */
    private static Integer itemsCount = 5;
    /**
     * Must be at least the highest value getItemViewType returns plus one; types run 0 to 4, so
     * five is required.
     */
    private static Integer viewTypeCount = itemsCount;
    /**
     * Compared against the bitmap's raw pixel size, before any density scaling is applied.
     */
    private static Integer MEMBER_CARD_LOGO_MAX_WIDTH_AND_HEIGHT_PX = 300;
    /**
     * Code type the code row was last inflated for; the one-argument constructor leaves both this
     * and selectedCodeType at 0.
     */
    private int prevSelectedCodeType;

    /**
     * Public so the caller can switch formats; the change takes effect the next time position 3 is
     * drawn.
     */
    public int selectedCodeType;
    private LayoutInflater inflater;
    private Activity currentActivity;

    /**
     * Generated code images, one per format, kept so toggling back and forth reuses them instead
     * of regenerating.
     */
    private Bitmap qrcodeBitmap;
    private Bitmap barcodeBitmap;

    public MemberCardListAdapter(Activity activity) {
        this.inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currentActivity = activity;
    }

    public MemberCardListAdapter(Activity activity, int selectedType) {
        this.inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currentActivity = activity;
        this.selectedCodeType = selectedType;
        prevSelectedCodeType = selectedType;
    }

    public boolean areAllItemsEnabled() { return false; }

    public int getCount() {
        return itemsCount;
    }

    public Object getItem(int position) { return null; }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the logo (4), 1 the selector (0), 2 the instruction (1), 3 the code row
        // (2), and 4 the closing row (3).
        if (position == 0) { return 4; }
        else if (position == 1) { return 0; }
        else if (position == 2) { return 1; }
        else if (position == 3) { return 2; }
        else { return 3; }
    }

    /**
     * Together with areAllItemsEnabled, this stops rows acting as clickable list items.
     */
    public boolean isEnabled(int position) { return false; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currView = convertView;

        // Determine if user switched to a different selected code type.
        boolean codeTypeChanged = false;
        // Barcode and QR layouts share view type 2, so a recycled view may hold the wrong one;
        // only the code row's redraw updates prevSelectedCodeType.
        if (prevSelectedCodeType != selectedCodeType && getItemViewType(position) == 2) {
            codeTypeChanged = true;
            prevSelectedCodeType = selectedCodeType;
        }

        // Inflate a new view when there is none to reuse or the code type changed.
        if (currView == null || codeTypeChanged) {

            int type = getItemViewType(position);
            if (type == 0) {
                currView =
                        inflater.inflate(R.layout.member_card_code_type_segmented_ctrl_item, parent, false);
            }
            else if (type == 1) {
                currView = inflater.inflate(R.layout.member_card_instruction_item, parent, false);
            }
            else if (type == 2) {
                // Both code layouts must define the name, number and image IDs bindData looks up,
                // since it searches them without checking which was inflated.
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    currView = inflater.inflate(R.layout.member_card_barcode_item, parent, false);
                }
                else {
                    currView = inflater.inflate(R.layout.member_card_qrcode_item, parent, false);
                }
            }
            else if (type == 4) {
                currView = inflater.inflate(R.layout.member_card_logo_item, parent, false);
            }
            else {
                // Reached only for type 3, which is position 4.
                currView = inflater.inflate(R.layout.member_card_done_item, parent, false);
            }
        }

        // bindData switches on position rather than view type, so the two numbering schemes must
        // stay in step with getItemViewType.
        return bindData(currView, position);
    }

    public View bindData(View currView, int position) {
        switch (position) {
            case 0 : {
                final ImageView memberLogoImage = currView.findViewById(R.id.MemberLogoImage);
                // Memory and disk caching are both off, so each bind of position 0 fetches the
                // logo afresh and starts a new request.
                Glide.with(currentActivity).asBitmap().load(AppManager.getMemberLogoUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .onlyRetrieveFromCache(false).skipMemoryCache(true)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                Log.d("MemberCardListAdapter", "onResourceReady: " + resource.getHeight());
                                if (resource != null) {
                                    // Scale to device density
                                    float deviceScale = currentActivity.getResources().getDisplayMetrics().density;

                                    int resourceWidth = resource.getWidth();
                                    int resourceHeight = resource.getHeight();

                                    Bitmap memberCardLogoBitmap;

                                    // For a 600x400 logo the limit is exceeded, giving 300x200,
                                    // which at density 2.0 becomes a 600x400 bitmap.
                                    if (resourceWidth > MEMBER_CARD_LOGO_MAX_WIDTH_AND_HEIGHT_PX ||
                                            resourceHeight > MEMBER_CARD_LOGO_MAX_WIDTH_AND_HEIGHT_PX) {
                                        Size size = getMemberCardLogoScaledSize(resource);

                                        memberCardLogoBitmap = Bitmap.createScaledBitmap
                                                (resource, (int) (size.getWidth() * deviceScale),
                                                        (int) (size.getHeight() * deviceScale), true);
                                    } else {
                                        // Logos within the limit keep their raw pixel size and are
                                        // not multiplied by density.
                                        memberCardLogoBitmap = resource;
                                    }
                                    memberLogoImage.setImageBitmap(memberCardLogoBitmap);
                                } else {
                                    memberLogoImage.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                Log.d("MemberCardListAdapter", "onLoadFailed");
                                // A failed fetch hides the logo row's image rather than leaving an
                                // empty frame.
                                memberLogoImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // Nothing is cleared here, so the bitmap already set stays on
                                // screen.
                                Log.d("MemberCardListAdapter", "onLoadCleared");
                            }
                        });

                break;
            }
            case 1 : {
                // The selector mirrors selectedCodeType; position 2 and position 3 read the same
                // field so all three rows agree.
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    ((RadioButton)currView.findViewById(R.id.BarcodeTypeRadio)).setChecked(true);
                } else {
                    ((RadioButton)currView.findViewById(R.id.QRcodeTypeRadio)).setChecked(true);
                }
                break;
            }
            case 2: {
                TextView instructionItem = (TextView)currView.findViewById(R.id.MemberCardInstructionItem);
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    instructionItem.setText("Present barcode to scan.");
                } else {
                    instructionItem.setText("Present QR code to scan.");
                }
                break;
            }
            case 3: {
                String username = AppManager.getUsername();
                String jonasMemberNumber = AppManager.getUserMemberNumber();

                TextView usernameTextView = (TextView)currView.findViewById(R.id.MemberCardUsernameItem);
                usernameTextView.setText(username);
                TextView userMemberNumberTextView = (TextView)currView.findViewById(R.id.UserMemberNumberItem);
                userMemberNumberTextView.setText(jonasMemberNumber);

                // Despite the name, this view shows either format, depending on which layout was
                // inflated.
                ImageView codeImage = (ImageView)currView.findViewById(R.id.MemberCardBarcodeImageView);
                Bitmap bitmap = null;
                try {
                    if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                        if (barcodeBitmap != null) {
                            codeImage.setImageBitmap(barcodeBitmap);
                            // Early return is needed because the local bitmap is still null;
                            // falling through would show the failure dialog.
                            return currView;
                        } else {
                            // Barcode is rendered at 800x550; the QR branch uses a square 800x800.
                            bitmap = AppManager.generateCodeAsBitmap(jonasMemberNumber, BarcodeFormat.CODE_128, 800, 550);
                            codeImage.setImageBitmap(bitmap);
                            // Cached only after generation; a null result is stored too, so the
                            // next bind retries.
                            barcodeBitmap = bitmap;
                        }
                    } else {
                        if (qrcodeBitmap != null) {
                            codeImage.setImageBitmap(qrcodeBitmap);
                            return currView;
                        } else {
                            bitmap = AppManager.generateCodeAsBitmap(jonasMemberNumber, BarcodeFormat.QR_CODE, 800, 800);
                            codeImage.setImageBitmap(bitmap);
                            qrcodeBitmap = bitmap;
                        }
                    }
                } catch (WriterException e) {
                    // After an exception the local bitmap stays null, which the next call turns
                    // into the failure dialog.
                    e.printStackTrace();
                }
                handleGeneratingCodeImageError(bitmap, codeImage);
                break;
            }
        }
        return currView;
    }

    /**
     * Fits the bitmap within MEMBER_CARD_LOGO_MAX_WIDTH_AND_HEIGHT_PX on each side and keeps the
     * aspect ratio. The longer side decides when both sides exceed the limit.
     */
    private Size getMemberCardLogoScaledSize(Bitmap memberCardLogoBitmap) {
        // For a 200x500 logo: width is within 300, height is not, so the second branch gives
        // 120x300.
        float memberCardLogoMaxWidthAndHeight = MEMBER_CARD_LOGO_MAX_WIDTH_AND_HEIGHT_PX.floatValue();
        float memberCardLogoBitmapWidth = memberCardLogoBitmap.getWidth();
        float memberCardLogoBitmapHeight = memberCardLogoBitmap.getHeight();
        Size memberCardLogoSize =
                new Size((int)memberCardLogoBitmapWidth,(int)memberCardLogoBitmapHeight);
        // The width branch wins only when width exceeds the limit and is at least the height, so a
        // square logo scales on width.
        if (memberCardLogoBitmapWidth > memberCardLogoMaxWidthAndHeight && memberCardLogoBitmapWidth >= memberCardLogoBitmapHeight) {
            int newWidth = (int)(memberCardLogoMaxWidthAndHeight);
            int newHeight = (int)(memberCardLogoBitmapHeight * (memberCardLogoMaxWidthAndHeight / memberCardLogoBitmapWidth));
            memberCardLogoSize = new Size(newWidth, newHeight);
        } else if (memberCardLogoBitmapHeight > memberCardLogoMaxWidthAndHeight) {
            int newWidth = (int)(memberCardLogoBitmapWidth * (memberCardLogoMaxWidthAndHeight / memberCardLogoBitmapHeight));
            int newHeight = (int)(memberCardLogoMaxWidthAndHeight);
            memberCardLogoSize = new Size(newWidth,newHeight);
        }
        return memberCardLogoSize;
    }

    private void handleGeneratingCodeImageError(Bitmap bitmap, final ImageView codeImage) {
        // Handle code generation error.
        if (bitmap == null) {
            // Built from the image view's context so it appears over the current screen.
            AlertDialog.Builder alert = new AlertDialog.Builder(codeImage.getContext());
            alert.setTitle("Member Card Failure")
                    .setMessage("There seems to be a problem generating the member card." +
                            "\n\nPlease try again later.")
                    .setCancelable(true)
                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the Dismiss button closes the activity; cancelling with Back
                            // leaves the member card screen open.
                            currentActivity.finish();
                        }
                    }).show();
        }
    }
}
