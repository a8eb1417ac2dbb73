/*
 * Lets the user confirm a payment to another user before it is processed. The payer's number, name
 * and photo come from stored preferences, and the payee's come from the launching intent's
 * "mobile", "name" and "image" extras. A filter limits what can be typed into the amount field.
 * Only a right swipe on the user row acts: it validates the amount, then asks for confirmation in
 * a dialog. Confirming with a network connection passes the payee number, amount and description
 * to PaymentProcessingActivity and closes this screen. The inactivity logout comes from
 * BaseActivity.
 */
package com.velravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.velravel.util.Constant;
import com.velravel.util.OnSwipeTouchListener;
import com.velravel.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmPaymentActivity extends BaseActivity {

    private Activity mActivity;
    private TextView creditedNoTv, creditNameTv;
    private ImageView creditProfileIv, debitProfileIv;
    private TextView debitedNoTv, meUserTv;
    private EditText amountEt, descriptionEt;

    /**
     * msg holds the last validation error, written by validateForm and shown by the swipe handler.
     * mobileNoCredit is the payee number that is sent on.
     */
    private String msg = "", android_id = "", mobileNoCredit = "";
    private ProgressDialog progressDialog;
    private LinearLayout userLl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_payment);
        mActivity = this;

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        // Get unique key for particular device
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        creditedNoTv = findViewById(R.id.creditedNoTv);
        creditNameTv = findViewById(R.id.creditNameTv);
        creditProfileIv = findViewById(R.id.creditProfileIv);

        debitedNoTv = findViewById(R.id.debitedNoTv);
        meUserTv = findViewById(R.id.meUserTv);
        userLl = findViewById(R.id.userLl);
        amountEt = findViewById(R.id.amountEt);
        debitProfileIv = findViewById(R.id.debitProfileIv);
        descriptionEt = findViewById(R.id.descriptionEt);

        // With (30, 2) the filter accepts up to 30 digits before the point and two after it.
        amountEt.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(30, 2)});

        // The stored number is shown with a leading "0".
        debitedNoTv.setText("0" + Utils.getPreferenceValues(mActivity, Constant.MOBILE));
        meUserTv.setText(Utils.getPreferenceValues(mActivity, Constant.FULL_NAME));

        Glide.with(mActivity)
                .load(Utils.getPreferenceValues(mActivity, Constant.PROFILE_PIC))
                .centerCrop()
                .placeholder(R.drawable.user_img)
                .error(R.drawable.user_img)
                .into(debitProfileIv);
        if (getIntent() != null) {
            creditedNoTv.setText("0" + getIntent().getStringExtra("mobile"));

            // The text starts with the "0" added just above, and substring(1) drops it again. For
            // example, the extra "241234567" is displayed as "0241234567", and mobileNoCredit
            // becomes "241234567".
            if (creditedNoTv.getText().toString().trim().startsWith("0")) {
                mobileNoCredit = creditedNoTv.getText().toString().trim().substring(1);
            } else {
                mobileNoCredit = creditedNoTv.getText().toString().trim();
            }

            // A name given as the text "null" is skipped, so the layout's own text stays.
            if (getIntent().hasExtra("name"))
                if (!getIntent().getStringExtra("name").equalsIgnoreCase("null")) {
                    creditNameTv.setText(getIntent().getStringExtra("name"));
                }
            if (getIntent().hasExtra("image")) {
                Glide.with(mActivity)
                        .load(getIntent().getStringExtra("image"))
                        .centerCrop()
                        .placeholder(R.drawable.user_img)
                        .error(R.drawable.user_img)
                        .into(creditProfileIv);
            }
        }


        /*
         *  Here process to detect swipe left, right, bottom, or top
         */
        userLl.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
            public void onSwipeTop() {
            }

            // Only a right swipe does anything: a valid amount opens the confirmation dialog, and
            // an invalid one shows the message validateForm left in msg.
            public void onSwipeRight() {
                if (validateForm()) {
                    openDialog();
                } else {
                    Utils.showToastS(mActivity, msg);
                }

            }

            public void onSwipeLeft() {
            }

            public void onSwipeBottom() {
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, each setting msg. The input filter
     * allows a lone ".", but Float.valueOf would throw on it, so that case is caught before the
     * number is parsed.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(amountEt.getText().toString().trim())) {
            msg = "Please enter amount.";
            return false;
        }
        if (amountEt.getText().toString().trim().equalsIgnoreCase(".")) {
            msg = "Minimum amount should be greater than Gh\u20B5 0.";
            return false;
        }
        // For example, "0.00" parses to 0.0 and fails, while "0.5" passes.
        if (Float.valueOf(amountEt.getText().toString().trim()) <= 0) {
            msg = "Minimum amount should be greater than Gh\u20B5 0.";
            return false;
        }
        return true;
    }

    private void openDialog() {
        // Initiate the Alert Dialog
        AlertDialog.Builder builder;
        // API 21 and later get the platform Material alert theme, and older versions get the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mActivity);
        }

        builder.setTitle("Alert !")
                .setCancelable(false)
                .setMessage("Is the amount correct ?\nGH\u20B5 " + amountEt.getText().toString().trim())
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.hideSoftKeyboard(mActivity);
                        // The network is checked only when Confirm is pressed. With no connection,
                        // the dialog closes, a toast appears, and the user stays on this screen to
                        // try again.
                        if (Utils.checkNetworkConnection(mActivity)) {
                            Intent i = new Intent(mActivity, PaymentProcessingActivity.class);
                            i.putExtra("credit_mobile", mobileNoCredit);
                            i.putExtra("amount", amountEt.getText().toString().trim());
                            i.putExtra("description", descriptionEt.getText().toString().trim());
                            startActivity(i);
                            // Finishing means Back from the processing screen does not return to
                            // this confirmation.
                            finish();

                        } else {
                            Utils.showToastS(mActivity, getString(R.string.no_internet_msg));
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog and keeps the entered values.
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .setIcon(R.mipmap.logo)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like Back and also hides the keyboard.
        onBackPressed();
        Utils.hideSoftKeyboard(mActivity);
        return true;
    }

    /**
     * Rejects any edit that would leave the field holding something other than digits, an optional
     * point and a limited number of decimals.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
            // (30, 2) gives "[0-9]{0,30}" before the point and "[0-9]{0,2}" after it. The "||"
            // adds an empty alternative, and a lone "." also matches.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforePoint + "}+((\\.[0-9]{0," + digitsAfterPoint + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The pattern is tested against the text as it would be after this edit; returning
            // "" drops the typed input and null keeps it.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            // For example, with "12.5" in the field, typing "6" gives "12.56", which matches and
            // is kept. Typing "7" next would give "12.567", so "" is returned and the field stays
            // "12.56". Deletions and pastes are checked against the resulting text in the same
            // way.
            if (!matcher.matches())
                return "";
            return null;
        }
    }

}
