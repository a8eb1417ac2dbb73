/*
 * Shows one transaction from a JSON string passed in the "user_detail" intent extra. onCreate maps
 * its keys onto the labels and picks the amount's sign and colour from "type" and "status".
 * getTimePart turns the "timestamp" text into a readable date.
 */
package com.velravel;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velravel.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailActivity extends BaseActivity {
    private Activity mActivity;
    private TextView nameTv, mobileTv, dateTv, statusTv, amountTv, transactionTv, refNoTv, networkIdTv, descriptionTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        mActivity = HistoryDetailActivity.this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        nameTv = findViewById(R.id.nameTv);
        mobileTv = findViewById(R.id.mobileTv);
        dateTv = findViewById(R.id.dateTv);
        statusTv = findViewById(R.id.statusTv);
        amountTv = findViewById(R.id.amountTv);
        transactionTv = findViewById(R.id.transactionTv);
        refNoTv = findViewById(R.id.refNoTv);
        networkIdTv = findViewById(R.id.networkIdTv);
        descriptionTv = findViewById(R.id.descriptionTv);

        // Without the extra, every label keeps its text from the layout.
        if (getIntent() != null && getIntent().hasExtra("user_detail")) {
            try {
                // The keys read with getString are required. The first missing one throws, the
                // rest of the labels are skipped, and labels already filled keep their values.
                JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("user_detail"));

                nameTv.setText(jsonObject.getString("username"));
                // A debit shows a red minus. Any other type shows a green plus unless its status
                // is "FAILED" in any case: type "credit" with status "failed" ends as "-GH₵ " plus
                // the amount, in red.
                if (jsonObject.getString("type").equalsIgnoreCase("debit")) {
                    amountTv.setText("-GH₵ " + jsonObject.getString("amount"));
                    amountTv.setTextColor(getResources().getColor(R.color.red));
                } else {
                    amountTv.setText("+GH₵ " + jsonObject.getString("amount"));
                    amountTv.setTextColor(getResources().getColor(R.color.green));

                    if (jsonObject.getString("status").equalsIgnoreCase("FAILED")) {
                        amountTv.setText("-GH₵ " + jsonObject.getString("amount"));
                        amountTv.setTextColor(getResources().getColor(R.color.red));
                    }
                }
                // A "0" is put in front of the stored mobile number.
                mobileTv.setText("0" + jsonObject.getString("mobile"));
                statusTv.setText(jsonObject.getString("status"));
                refNoTv.setText(jsonObject.getString("reference_id"));
                // These IDs and the description are optional. A JSON null or an absent key leaves
                // the layout's text in place.
                if (!jsonObject.isNull("uniwalletTransactionId"))
                    transactionTv.setText(jsonObject.getString("uniwalletTransactionId"));
                if (!jsonObject.isNull("networkTransactionId"))
                    networkIdTv.setText(jsonObject.getString("networkTransactionId"));
                if (!jsonObject.isNull("description"))
                    descriptionTv.setText(jsonObject.getString("description"));
                dateTv.setText(getTimePart(jsonObject.getString("timestamp")));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses text in the form yyyy-MM-dd HH:mm:ss and formats it as day, short month name, year
     * and 12-hour time, so 14:05:00 shows as "02:05 PM" (the month name and AM/PM text follow the
     * default locale). Empty input or a parse failure returns "".
     */
    public String getTimePart(String date) {
        String time = "";
        try {
            if (!TextUtils.isEmpty(date)) {
                Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                DateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                System.out.println("Date: " + displayFormat.format(parsed));
                time = displayFormat.format(parsed);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up behaves like Back, and then the soft keyboard is hidden.
        onBackPressed();
        Utils.hideSoftKeyboard(mActivity);
        return true;
    }
}
