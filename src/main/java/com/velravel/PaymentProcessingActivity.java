/*
 * Runs a payment to another mobile number and shows how it ends. onCreate reads the receiver
 * number, amount and description from the intent. It starts the transaction only when both the
 * number and the amount are non-empty; otherwise it returns to the dashboard. When the start call
 * reports success, getTransactionStatusApi runs 10 s later on the shared handler, and one poll may
 * schedule a second, counted by debitCallbackCount. The three setters swap between the pending,
 * success and failed panels. Back and each continue tap go through gotoDashboard, and onDestroy
 * drops any poll still waiting.
 */
package com.velravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProcessingActivity extends BaseActivity {
    private Activity mActivity;

    /**
     * At most one of the three result panels is visible at a time, because each setter hides
     * processingLL and the two other result panels.
     */
    private LinearLayout processingLL, sucessLL, failedLL, pTransactionLL;
    private TextView taptoContinueTv, taptoContinueFailTv, errorTv,taptoContinueProTv, yourPaymentTv;
    /**
     * These default to empty strings so that the TextUtils.isEmpty check in onCreate also catches
     * extras that were never passed; description may stay empty and is still sent.
     */
    private String mobile = "", amount = "", description = "", refNo = "", refCreditNo = "";
    /**
     * debitCallbackCount counts parsed status responses for the whole life of the activity and is
     * never reset, so the limit of two polls holds once per screen.
     */
    private int debitCallbackCount = 0, creditCallbackCount = 0;
    private String android_id = "";
    /**
     * Maps the server's responsecode to the text shown in errorTv when a status poll reports
     * failure; setErrorCode fills it once in onCreate.
     */
    private Map<String, String> errorCode = new HashMap<>();
    /** Holds the delayed status checks, so that they can be dropped when the screen goes. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_processing);
        mActivity = this;

        // This runs before any request is queued, so the map is complete by the time a failed
        // status can arrive.
        setErrorCode();
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        processingLL = findViewById(R.id.processingLL);
        sucessLL = findViewById(R.id.sucessLL);
        failedLL = findViewById(R.id.failedLL);
        pTransactionLL = findViewById(R.id.pTransactionLL);

        taptoContinueTv = findViewById(R.id.taptoContinueTv);
        taptoContinueFailTv = findViewById(R.id.taptoContinueFailTv);
        yourPaymentTv = findViewById(R.id.yourPaymentTv);
        errorTv = findViewById(R.id.errorTv);
        taptoContinueProTv = findViewById(R.id.taptoContinueProTv);

        taptoContinueTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDashboard();
            }
        });

        taptoContinueFailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDashboard();
            }
        });

        taptoContinueProTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDashboard();
            }
        });

        if (getIntent() != null) {
            if (getIntent().hasExtra("credit_mobile")) {
                mobile = getIntent().getStringExtra("credit_mobile");
            }
            if (getIntent().hasExtra("amount")) {
                amount = getIntent().getStringExtra("amount");
                // The success text is filled in at start, before the outcome is known, so it is
                // ready whenever setSuccessUI shows its panel.
                yourPaymentTv.setText("Your Payment of GH₵ " + amount + " was successfully completed.");
            }
            if (getIntent().hasExtra("description")) {
                description = getIntent().getStringExtra("description");
            }

            // The request needs both the receiver number and the amount. If either is missing, no
            // request is made and the user is sent back with a toast.
            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(amount)) {
                proceedTransactionApi();
            } else {
                gotoDashboard();
                Utils.showToastS(mActivity, "Please try again after sometime.");
            }
        } else {
            gotoDashboard();
            Utils.showToastS(mActivity, "Please try again after sometime.");
        }
    }

    /**
     * Keys are compared as exact strings, so "03" and "3" are different codes. A code that is not
     * listed here falls back to the server's msg in getTransactionStatusApi.
     */
    private void setErrorCode() {
        errorCode.put("03", "Processing payment.");
        errorCode.put("01", "Payment successful.");
        errorCode.put("100", "Payment failed.");

        errorCode.put("400", "Invalid request.");
        errorCode.put("107", "Invalid Credentials.");
        errorCode.put("400", "Invalid request.");
        errorCode.put("112", "Service unavailable. Try again later.");
        errorCode.put("131", "Request timed out.");
        errorCode.put("121", "Not allowed to access this service.");
        errorCode.put("400", "Insufficient Funds In merchant account.");
        errorCode.put("529", "There is not have enough funds to complete the transaction.");
        errorCode.put("527", "Number is not registered on mobile money.");
        errorCode.put("515", "The MTN msisdn provided is not a registered subscriber.");
        errorCode.put("682", "An internal error caused the operation to fail.");
        errorCode.put("04", "Payment Amount is not in range.");
        errorCode.put("779", "Some other transactional operation is being performed on the wallet therefore this transaction can not be completed at this time.");

    }

    /**
     * The fail panel shows whatever errorTv already holds, so callers set the message first.
     */
    private void setFailUI() {
        processingLL.setVisibility(View.GONE);
        pTransactionLL.setVisibility(View.GONE);
        failedLL.setVisibility(View.VISIBLE);
        sucessLL.setVisibility(View.GONE);
    }

    private void setSuccessUI() {
        processingLL.setVisibility(View.GONE);
        pTransactionLL.setVisibility(View.GONE);
        failedLL.setVisibility(View.GONE);
        sucessLL.setVisibility(View.VISIBLE);
    }

    /**
     * Pending covers every unclear outcome: network errors, unparseable JSON, unknown flags, and a
     * poll limit reached without a complete type.
     */
    private void setPendingUI() {
        processingLL.setVisibility(View.GONE);
        pTransactionLL.setVisibility(View.VISIBLE);
        failedLL.setVisibility(View.GONE);
        sucessLL.setVisibility(View.GONE);
    }

    /**
     * Starts the transaction. A success flag schedules a status poll with the refNo from the same
     * response. A failed flag shows the server's msg on the fail panel. An error flag opens the
     * Utils dialog with the loginDeffUser string. Any other flag, bad JSON or a network error
     * shows pending.
     */
    private void proceedTransactionApi() {
        Utils.hideSoftKeyboard(mActivity);

        StringRequest request = new StringRequest(Request.Method.POST, Urls.START_TRANSACTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=proceedTransactionApi=" + response);
                try {
                    // The object is final so that the delayed Runnable can still read refNo from
                    // it 10 s later.
                    final JSONObject json = new JSONObject(response);
                    if (json.getString("flag").equalsIgnoreCase("success")) {
                        // The first status check waits 10 000 ms. The Runnable is posted on the
                        // activity's handler, so onDestroy can cancel it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If refNo is missing, a JSONException is thrown inside the
                                    // Runnable, and pending is shown instead of a poll.
                                    getTransactionStatusApi(json.getString("refNo"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    setPendingUI();
                                }

                            }
                        }, 10000);
                    } else if (json.getString("flag").equalsIgnoreCase("failed")) {
                        errorTv.setText("" + json.getString("msg"));
                        setFailUI();
                    } else if (json.getString("flag").equalsIgnoreCase("error")) {
                        Utils.singleUserDialog(mActivity, getResources().getString(R.string.loginDeffUser));
                    } else {
                        setPendingUI();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setPendingUI();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                setPendingUI();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // Both numbers get Constant.country_code prefixed here. The sender comes from the
                // saved MOBILE preference and the receiver from the intent.
                params.put("mobile", Constant.country_code + Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("sender_id", Utils.getPreferenceValues(mActivity, Constant.ID));
                params.put("reciever_mobile", Constant.country_code + mobile);
                params.put("amount", amount);
                params.put("description", description);
                params.put("device_token", Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER));
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);

                // the API key is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("ApiAuthenticationKey");
                Utils.SOP("param=proceedTransactionApi==" + loggedParams + "\nURL==" + Urls.START_TRANSACTION);
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, which lets them change views
        // directly.
        VolleySingleton.getInstance(mActivity).addToRequestQueue(request);
    }

    /**
     * Polls the status of refNumber. Example: the first poll returns success with a type other
     * than complete, so the count becomes 1, 1 < 2, and a second poll is scheduled 10 s later. If
     * that one is not complete either, the count is 2 and pending shows. So at most two polls
     * follow one start, about 10 s and 20 s in, plus network time.
     */
    private void getTransactionStatusApi(final String refNumber) {
        Utils.hideSoftKeyboard(mActivity);

        StringRequest request = new StringRequest(Request.Method.POST, Urls.GET_TRANSACTION_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=getTransactionStatusApi=" + response);
                try {
                    JSONObject object = new JSONObject(response);

                    // The count goes up before the flag is checked, but only after the response
                    // parses. Network errors and bad JSON are not counted.
                    debitCallbackCount++;
                    if (object.getString("flag").equalsIgnoreCase("success")) {
                        if (object.getString("type").equalsIgnoreCase("complete")) {
                            setSuccessUI();
                        } else if (debitCallbackCount < 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getTransactionStatusApi(refNumber);
                                }
                            }, 10000);
                        } else {
                            setPendingUI();
                        }
                    } else if (object.getString("flag").equalsIgnoreCase("failed")) {
                        // Message priority: the known responsecode text from errorCode first, then
                        // the server's msg. A failed response with neither a mapped code nor msg
                        // throws at getString and ends on pending instead of the fail panel.
                        if (object.has("responsecode")) {
                            if (errorCode.containsKey(object.getString("responsecode"))) {
                                errorTv.setText("" + errorCode.get(object.getString("responsecode")));
                            } else {
                                errorTv.setText("" + object.getString("msg"));
                            }
                        } else {
                            errorTv.setText("" + object.getString("msg"));
                        }

                        setFailUI();
                    } else {
                        setPendingUI();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setPendingUI();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                setPendingUI();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("refNo", refNumber);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);

                // the API key is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("ApiAuthenticationKey");
                Utils.SOP("param=getTransactionStatusApi==" + loggedParams + "\nURL==" + Urls.GET_TRANSACTION_STATUS);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(request);
    }

    /**
     * NEW_TASK combined with CLEAR_TASK finishes every activity in the current task, this one
     * included. The dashboard becomes the only screen, and back cannot return here.
     */
    void gotoDashboard() {
        Intent i = new Intent(mActivity, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // Removes any 10 s poll still waiting, so no new status request starts after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it resets to the dashboard, just like the
        // continue taps, even while a poll is pending.
        gotoDashboard();
    }
}
