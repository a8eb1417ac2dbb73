/*
 * Resets a PIN in two network steps tied together by mobNo. The submit button strips a leading
 * zero into mobNo and calls forgotPassApi("submit"), which posts the number. On a "success" type
 * it opens a non-cancelable dialog with OTP and new-PIN fields and a five-minute countdown that
 * then reveals a resend button. Resend calls forgotPassApi with another type, which restarts the
 * countdown if the dialog's timer still exists. OK copies the fields into OTP and newPIN, closes
 * the dialog and calls verifyOtpApi. A "success" reply from that call finishes the activity.
 */
package com.velravel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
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

public class ForgotPinActivity extends AppCompatActivity {
    private Activity mActivity;
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new Dialog on each successful submit in openDialog.
     */
    private Dialog dialog = null;

    /**
     * otpEt and pinEt live in the dialog and stay null until openDialog runs.
     */
    private EditText mobileEt, otpEt, pinEt;
    private TextView timerTv;
    private Button submitBtn, resendBtn;
    private ImageView closeImg;
    private Chronometer timer;
    /**
     * Created in openDialog, cancelled when OK is pressed, and set to null by the dialog's cancel
     * button, which makes a later resend response skip the restart.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * OTP and newPIN are copied from the dialog fields when OK is pressed and read later by
     * verifyOtpApi's getParams.
     */
    private String authOTP = "", OTP = "", newPIN = "";
    private int timeCount = 1;
    /**
     * Set by the submit button and reused by both requests and by the dialog text, so it must be
     * set before forgotPassApi runs.
     */
    private String mobNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pin);

        mActivity = ForgotPinActivity.this;

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        mobileEt = findViewById(R.id.mobileEt);
        submitBtn = findViewById(R.id.submitBtn);
        closeImg = findViewById(R.id.closeImg);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single leading zero is dropped, so "0123456789" is sent as "123456789". The
                // length check tests mobNo, the digits that are sent.
                if (mobileEt.getText().toString().trim().startsWith("0")) {
                    mobNo = mobileEt.getText().toString().trim().substring(1);
                } else {
                    mobNo = mobileEt.getText().toString().trim();
                }
                // The empty check looks at the raw text, not mobNo. Input "0" gives an empty
                // mobNo, passes this check and then fails the length check (0 < 9).
                if (TextUtils.isEmpty(mobileEt.getText().toString().trim())) {
                    Utils.showToastS(mActivity, "Mobile Number cannot be empty.");
                } else if (mobNo.length() < 9) {
                    Utils.showToastS(mActivity, "Mobile number cannot be less than 9 digits.");
                } else {
                    forgotPassApi("submit");
                }

            }
        });

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without sending any request.
                finish();
            }
        });
    }

    /**
     * The type "submit" opens the OTP dialog on success. Any other value is treated as a resend.
     */
    private void forgotPassApi(final String type) {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.forgotPinUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Utils.SOP("response=forgotPassApi=" + response);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // getString throws JSONException if "type" is missing, which leads to the
                    // "Please try again." toast.
                    if (jsonObject.getString("type").equalsIgnoreCase("success")) {
                        authOTP = jsonObject.getString("message");

                        if (type.equalsIgnoreCase("submit")) {
                            openDialog();
                        } else {
                            // This only works once openDialog has built the views and timer and
                            // Cancel has not nulled the timer. cancel() followed by start()
                            // restarts the countdown from the full five minutes.
                            if (resendBtn != null && mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                                mCountDownTimer.start();
                                resendBtn.setVisibility(View.GONE);
                                timerTv.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // The server's "message" is shown when present. Otherwise a fixed error
                        // text is shown.
                        if (jsonObject.has("message"))
                            Utils.showToastS(mActivity, jsonObject.getString("message"));
                        else
                            Utils.showToastS(mActivity, "Error in sending OTP.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();

                String message = "";
                // NoConnectionError is tested first because in Volley it is a subclass of
                // NetworkError.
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
                Map<String, String> params = new HashMap<>();
                // mobNo is read when Volley builds the body, so it carries the number stored by
                // the latest submit click.
                params.put("mobile", mobNo);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);

                Utils.SOP("param=forgotPassApi==" + params.keySet() + "\nURL==" + Urls.forgotPinUrl);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

    }

    /**
     * Each call builds a fresh dialog and CountDownTimer and stores them in the fields, replacing
     * any earlier ones.
     */
    private void openDialog() {
        dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.forgot_pin_otp_dialog);
        dialog.setTitle("Forgot Pin");
        // Not cancelable, so only the OK and Cancel buttons close it.
        dialog.setCancelable(false);

        otpEt = dialog.findViewById(R.id.otpEt);
        pinEt = dialog.findViewById(R.id.pinEt);
        resendBtn = dialog.findViewById(R.id.resendBtn);
        Button okBtn = dialog.findViewById(R.id.okBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);
        timer = dialog.findViewById(R.id.timer);
        timerTv = dialog.findViewById(R.id.timerTv);
        ((TextView) dialog.findViewById(R.id.titleTv)).setText("One Time Password(OTP) has been sent to your mobile number 0" + mobNo + ". Please enter OTP here to verify.");

        // Five-minute countdown before the OTP can be resent
        mCountDownTimer = new CountDownTimer(300000, 1000) {
            // Minutes and seconds are taken from the remaining milliseconds. For 125000 ms, 125 /
            // 60 gives "02" and (125000 % 60000) / 1000 gives 5, so the text is "02:05". The first
            // tick shows "05:00".
            public void onTick(long millisUntilFinished) {
                String min = String.format("%02d", ((millisUntilFinished / 1000) / 60));
                int sec = (int) ((millisUntilFinished % 60000) / 1000);

                timerTv.setText(min + ":" + String.format("%02d", sec));
            }

            public void onFinish() {
                // When the countdown ends, the timer text is hidden and the resend button takes
                // its place.
                timerTv.setVisibility(View.GONE);
                resendBtn.setVisibility(View.VISIBLE);
            }
        };
        mCountDownTimer.start();

        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassApi("resend");
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OTP and PIN are sent untrimmed. Only emptiness is checked.
                OTP = otpEt.getText().toString();
                newPIN = pinEt.getText().toString();
                if (TextUtils.isEmpty(OTP)) {
                    Utils.showToastS(mActivity, "Enter OTP.");
                } else if (TextUtils.isEmpty(newPIN)) {
                    Utils.showToastS(mActivity, "Enter new Pin.");
                } else {
                    // The dialog is closed before verification, so after a failed verifyOtpApi the
                    // user must submit the number again to get a new dialog.
                    dialog.dismiss();
                    if (mCountDownTimer != null)
                        mCountDownTimer.cancel();
                    verifyOtpApi();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Clears the number field so the next submit needs fresh input.
                mobileEt.setText("");
                if (mCountDownTimer != null)
                    mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
        });

        dialog.show();
    }

    private void verifyOtpApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.verifyPin, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=verifyOtpApi=" + response);
                progressDialog.dismiss();
                Utils.hideSoftKeyboard(mActivity);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // Success finishes the activity. On failure the text comes from "msg", not the
                    // "message" key used by forgotPassApi, and a missing "msg" ends in the catch
                    // block's toast.
                    if (jsonObject.getString("type").equalsIgnoreCase("success")) {
                        Utils.showToastS(mActivity, "OTP verified.");
                        finish();
                    } else {
                        Utils.showToastS(mActivity, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // Every error type gets the same toast here, unlike forgotPassApi.
                Utils.showToastS(mActivity, "Please try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Reads mobNo, OTP and newPIN at send time, so all three must be set before the
                // request is queued.
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobNo);
                params.put("otp", OTP);
                params.put("pin", newPIN);
                params.put("authkey", Constant.Authkey);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyOtpApi==" + params.keySet() + "\nURL==" + Urls.verifyPin);
                return params;
            }
        };

        VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }
}
