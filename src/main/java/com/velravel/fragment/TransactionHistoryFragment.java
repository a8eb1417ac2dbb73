/*
 * Fetches the user's transaction history with a Volley POST and shows it as a pull-to-refresh
 * list. historyList is the shared state: the response handler refills it, and the inner adapter
 * reads it both for the row count and for each row. So the list shows the rows of the last
 * response whose flag was success. A load runs once when the view is created and again on every
 * swipe, with the refresh spinner on while a request is out. Each row formats amount, status and
 * date from its JSON fields, and a tap opens a detail screen with that row's JSON.
 */
package com.velravel.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.velravel.HistoryDetailActivity;
import com.velravel.R;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Activity mActivity;
    private RecyclerView recyclerView;

    private HistoryAdaptor mAdaptor;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Device ANDROID_ID, sent as device_token with every history request; it is set in
     * onViewCreated before the first request.
     */
    private String android_id = "";
    /**
     * One JSONObject per result of the last successful response, held by the fragment and read by
     * HistoryAdaptor by position.
     */
    private ArrayList<JSONObject> historyList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        recyclerView = view.findViewById(R.id.recyclerView);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdaptor = new HistoryAdaptor();
        recyclerView.setAdapter(mAdaptor);

        // Registering the fragment routes each swipe to onRefresh, which repeats the same request.
        swipeContainer.setOnRefreshListener(this);
        transactionHistoryApi();
    }

    /**
     * Sends one POST and updates the list from the reply. The spinner is switched on here and off
     * in both listeners, so it stops on every outcome. Flag success replaces the rows. Flag error
     * shows the server's msg in a dialog. Any other flag, or a body that is not valid JSON, shows
     * a retry toast.
     */
    private void transactionHistoryApi() {
        Utils.hideSoftKeyboard(mActivity);
        swipeContainer.setRefreshing(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Urls.TransactionHistory,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        swipeContainer.setRefreshing(false);
                        Utils.SOP("response=transactionHistoryApi=" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // If the body has no flag key, getString throws JSONException, which
                            // falls to the catch below and shows the retry toast.
                            if (object.getString("flag").equalsIgnoreCase("success")) {
                                JSONArray parent = object.getJSONArray("results");

                                // Clearing before refilling makes a refresh replace rows rather
                                // than append them: 3 old rows and 2 new results leave 2.
                                historyList.clear();
                                for (int i = 0; i < parent.length(); i++) {
                                    historyList.add(parent.getJSONObject(i));
                                }

                                // On an empty result no new adapter is created: the current
                                // one is told its rows are gone, and a toast is shown.
                                if (historyList.size() > 0) {
                                    // A new adapter is installed instead of notifying the old one;
                                    // both read the same historyList, so either way shows the new
                                    // rows.
                                    mAdaptor = new HistoryAdaptor();
                                    recyclerView.setAdapter(mAdaptor);
                                } else {
                                    mAdaptor.notifyDataSetChanged();
                                    Utils.showToastS(mActivity, "No data found.");
                                }
                            } else if (object.getString("flag").equalsIgnoreCase("error")) {
                                // On an error flag the list keeps its previous rows; only the
                                // dialog appears.
                                Utils.singleUserDialog(mActivity, object.getString("msg"));
                            } else {
                                Utils.showToastS(mActivity, "Please try again.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToastS(mActivity, "Please try again.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner is also cleared here, or a failed request would leave it
                        // spinning.
                        swipeContainer.setRefreshing(false);
                        error.printStackTrace();
                        String message = "";
                        // NoConnectionError extends NetworkError in Volley, so it must be tested
                        // first. Any other error type, such as a timeout, asks for a retry.
                        if (error instanceof NoConnectionError) {
                            message = "No internet connection.";
                        } else if (error instanceof ServerError) {
                            message = "ServerError.";
                        } else if (error instanceof NetworkError) {
                            message = "Network Error.";
                        } else {
                            message = "Please try again.";
                        }
                        Utils.showToastS(mActivity, message);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.getPreferenceValues(mActivity, Constant.ID));
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                params.put("device_token", android_id);
                // The authentication key is kept out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("ApiAuthenticationKey");
                Utils.SOP("param=transactionHistoryApi==" + logParams + "\nURL==" + Urls.TransactionHistory);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }

    @Override
    public void onRefresh() {
        transactionHistoryApi();
    }

    /**
     * Reformats a server timestamp from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy hh:mm a", a 12-hour
     * clock with AM/PM, so hour 14 becomes 02 PM. Null or empty input returns "", and so does
     * unparsable input once its stack trace is printed.
     */
    public String getTimePart(String dateOnly) {
        String date_time = "";
        try {
            if (!TextUtils.isEmpty(dateOnly)) {
                // Both formats use the default locale, so the month abbreviation and AM/PM follow
                // the device language.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date MyDate = format.parse(dateOnly);
                date_time = new SimpleDateFormat("dd MMM yyyy hh:mm a").format(MyDate);
            }
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return date_time;
    }

    /**
     * An inner, non-static class, so it reads the fragment's historyList and mActivity directly
     * and holds no data of its own.
     */
    class HistoryAdaptor extends RecyclerView.Adapter<HistoryAdaptor.HistoryHolder> {
        public HistoryAdaptor() {
        }

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.row_transection_history, parent, false);
            return new HistoryHolder(v);
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, final int position) {
            try {

                holder.userNameTv.setText(historyList.get(position).getString("username"));
                // A "0" is put before the stored mobile value, so "123" shows as "0123".
                holder.mobileTv.setText("0" + historyList.get(position).getString("mobile"));

                // A success status is signed and colored by type: debit gives a red minus, e.g.
                // "-GH₵ 50", and any other type a green plus.
                if (historyList.get(position).getString("status").equalsIgnoreCase("success")) {
                    if (historyList.get(position).getString("type").equalsIgnoreCase("debit")) {
                        holder.amountTv.setText("-GH₵ " + historyList.get(position).getString("amount"));
                        holder.amountTv.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        holder.amountTv.setText("+GH₵ " + historyList.get(position).getString("amount"));
                        holder.amountTv.setTextColor(getResources().getColor(R.color.green));
                    }

                } else if (historyList.get(position).getString("status").contains("Progress")) {
                    holder.amountTv.setText("IN PROGRESS");
                    holder.amountTv.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.amountTv.setText("FAILED");
                    holder.amountTv.setTextColor(getResources().getColor(R.color.red));
                }

                // A timestamp that does not match the expected pattern leaves the date empty.
                holder.dateTv.setText(getTimePart(historyList.get(position).getString("timestamp")));

                Glide.with(mActivity)
                        .load(historyList.get(position).getString("profilepic"))
                        .placeholder(R.drawable.user_img)
                        .error(R.drawable.user_img)
                        .into(holder.profileImg);

                // The click reads historyList at the bound position when tapped. It passes that
                // row's JSON text as the "user_detail" extra.
                holder.userLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivity, HistoryDetailActivity.class);
                        intent.putExtra("user_detail", "" + historyList.get(position));
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public int getItemCount() {
            // The count comes straight from historyList, which is why notifyDataSetChanged on an
            // empty result clears the rows on screen.
            return historyList.size();
        }

        /**
         * Looks up each row's views once, when the row layout is inflated, so binding does not
         * search the view tree again.
         */
        class HistoryHolder extends RecyclerView.ViewHolder {
            ImageView profileImg;
            TextView dateTv;
            TextView amountTv;
            TextView mobileTv;
            TextView userNameTv;
            LinearLayout userLl;
            public HistoryHolder(View itemView) {
                super(itemView);
                profileImg = itemView.findViewById(R.id.profileImg);
                userNameTv = itemView.findViewById(R.id.userNameTv);
                userLl = itemView.findViewById(R.id.userLl);
                mobileTv = itemView.findViewById(R.id.mobileTv);
                amountTv = itemView.findViewById(R.id.amountTv);
                dateTv = itemView.findViewById(R.id.dateTv);
            }
        }
    }
}
