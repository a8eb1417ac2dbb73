/*
 * Collects sign-up details, checks that the entered mobile number belongs to a SIM in this device,
 * and registers the user with the server. The done button validates the form and then compares the
 * number with the SIM line numbers: a match posts registration with sim_status "yes", a SIM
 * without a readable number falls back to an OTP round trip that ends in registration with "no",
 * and a mismatch shows a blocking alert. The OTP path runs sendOTPApi, then openDialog with its
 * countdown and resend button, then verifyOtpApi. registrationApi posts the form and profile image
 * as multipart, stores the returned user fields in preferences and moves on to QRSignUpActivity.
 */
package com.velravel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rilixtech.CountryCodePicker;
import com.velravel.interfaces.CommonOTP;
import com.velravel.receiver.SMSListener;
import com.velravel.util.AppHelper;
import com.velravel.util.ChooseImageNewActivity;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleyMultipartRequest;
import com.velravel.util.VolleySingleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    /**
     * Activity reference used as the context for every dialog, toast, permission request and
     * Volley queue call below.
     */
    private Activity mActivity;
    /**
     * Single non-cancelable spinner shared by all network calls and the USSD request; each is
     * shown before the call starts and dismissed in every success, error and failure callback.
     */
    private ProgressDialog progressDialog;
    private EditText fullNameEt, mobileEt, pinEt, emailEt, confirmPinEt, otpEt;
    private ImageView doneTickIv, backIv, profileIv;
    private String wantPermission = Manifest.permission.READ_PHONE_STATE;
    /**
     * Set by validateForm to the text of the first rule that fails, and shown as a toast by the
     * done handler.
     */
    private String msg = "";
    /**
     * mobile holds the number taken from the launching intent with one leading zero removed; it is
     * both the value matched against SIM numbers and the "mobile" parameter of every request.
     * android_id is sent as device_token at registration.
     */
    private String countryCode = "233", mobile = "", android_id = "";
    private CountryCodePicker ccp;
    private Dialog dialog;
    /**
     * Holds the "message" field of a successful OTP-send response.
     */
    private String authOTP = "";
    /**
     * Multiplier for the OTP countdown; at 1 the timer runs 1 * 5 * 60 * 1000 = 300000 ms, five
     * minutes.
     */
    private int timeCount = 1;
    private CountDownTimer mCountDownTimer;
    private TextView timerTv;
    private Button resendBtn;
    /**
     * Text read from the OTP field when OK is pressed; verifyOtpApi reads it when building its
     * parameters.
     */
    private String OTP = "";
    /**
     * Device line number with the "+91" and "+233" prefixes removed, refreshed at startup, after
     * the permission is granted, and on submit below API 22.
     */
    private String simMobileNo;
    /**
     * Filled by simNumberMatches: simCount is the number of active subscriptions and numberCounter
     * how many of them report a non-empty number. The done handler resets both to zero after each
     * check, so repeated taps do not accumulate.
     */
    private int numberCounter = 0, simCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mActivity = this;
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        // ANDROID_ID is sent as device_token in registrationApi.
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        fullNameEt = findViewById(R.id.fullNameEt);
        mobileEt = findViewById(R.id.mobileEt);
        pinEt = findViewById(R.id.pinEt);
        emailEt = findViewById(R.id.emailEt);
        confirmPinEt = findViewById(R.id.confirmPinEt);
        doneTickIv = findViewById(R.id.doneTickIv);
        backIv = findViewById(R.id.backIv);
        profileIv = findViewById(R.id.profileIv);
        ccp = findViewById(R.id.ccp);

        // Strips one leading zero so that contains() can find the digits inside numbers written
        // with a country prefix, e.g. "0241234567" becomes "241234567", which is contained in
        // "+233241234567". The check reads the text just copied into mobileEt, while the value is
        // taken from the extra again.
        if (getIntent() != null) {
            mobileEt.setText(getIntent().getStringExtra("mobile"));
            if (mobileEt.getText().toString().trim().startsWith("0")) {
                mobile = getIntent().getStringExtra("mobile").trim().substring(1);
            } else {
                mobile = getIntent().getStringExtra("mobile").trim();
            }
        }

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ChooseImageNewActivity.class);
                // Request code 125 is the one onActivityResult checks before it loads the chosen
                // picture.
                startActivityForResult(intent, 125);
            }
        });

        doneTickIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SIM check runs before validation, so a phone without a SIM never reaches the
                // form checks or permission prompts.
                if (Utils.simUnavailable(mActivity)) {
                    Utils.openDialog(mActivity);
                    return;
                }

                if (validateForm()) {
                    // Without READ_PHONE_STATE the request is launched and this tap ends, so the
                    // user must tap done again after granting it.
                    if (!checkPermission(wantPermission)) {
                        requestPermission(wantPermission);
                    } else {
                        // From API 22 the per-SIM subscription list is read; older versions fall
                        // back to the single line number from TelephonyManager.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (simNumberMatches()) {
                                registrationApi("yes");
                            } else {
                                Log.d("SignUp", "numberCounter=" + numberCounter + "=simCount=" + simCount);

                                //this condition is to check if for some reason all the sim doesn't have the phone number.
                                //Ex: two sims and one sim has number and another doesn't have number then it should call sendOTP
                                if (numberCounter < simCount) {
                                    sendOTPApi("submit");
                                } else {
                                    insertSimDialog();
                                }
                            }
                            numberCounter = 0;
                            simCount = 0;
                        } else {
                            // getPhone is called twice, once for the log and once for the value.
                            Log.d("SignUp", "Phone number is: " + getPhone());
                            simMobileNo = getPhone();
                            if (!TextUtils.isEmpty(simMobileNo)) {
                                // Removes the country prefixes so the remaining digits can be
                                // compared with mobile, e.g. "+233241234567" becomes "241234567".
                                simMobileNo = simMobileNo.replace("+91", "");
                                simMobileNo = simMobileNo.replace("+233", "");
                            }
                            Utils.SOP("simMobileNo=" + simMobileNo + "=mobile=" + mobile);
                            // No readable line number triggers OTP verification, a number
                            // containing mobile registers straight away, and any other number
                            // shows the mismatch alert.
                            if (TextUtils.isEmpty(simMobileNo)) {
                                sendOTPApi("submit");
                            } else if (simMobileNo.contains(mobile)) {
                                registrationApi("yes");
                            } else {
                                insertSimDialog();
                            }
                        }
                    }
                } else {
                    Utils.showToastS(mActivity, msg);
                }
            }
        });

        // Asks for READ_PHONE_STATE as soon as the screen opens, so simMobileNo can be filled
        // before the user submits.
        if (!checkPermission(wantPermission)) {
            requestPermission(wantPermission);
        } else {
            Log.d("SignUp", "Phone number is: " + getPhone());
            simMobileNo = getPhone();
            if (!TextUtils.isEmpty(simMobileNo)) {
                simMobileNo = simMobileNo.replace("+91", "");
                simMobileNo = simMobileNo.replace("+233", "");
            }
        }
    }

    private String getPhone() {
        // Returns "" when READ_PHONE_STATE is not granted. Otherwise it returns getLine1Number,
        // which can be null or empty when the carrier does not store the number on the SIM, and
        // callers test it with TextUtils.isEmpty.
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(mActivity, wantPermission) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return tMgr.getLine1Number();
    }

    private void requestPermission(String permission) {
        // The rationale toast appears only when the system reports that the user has already
        // declined once, and the request is made in either case with code 1010, which
        // onRequestPermissionsResult handles.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            Utils.showToastS(mActivity, "Phone state permission allows us to get phone number. Please allow it for additional functionality.");
        }
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1010);
    }

    private boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install time, so this always reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(mActivity, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1010 is handled. The CALL_PHONE requests made with code 124 get no reply
        // handling here.
        switch (requestCode) {
            case 1010:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Signup", "Mobile number: " + getPhone());
                    simMobileNo = getPhone();
                    if (!TextUtils.isEmpty(simMobileNo)) {
                        simMobileNo = simMobileNo.replace("+91", "");
                        simMobileNo = simMobileNo.replace("+233", "");
                    }
                } else {
                    Utils.showToastS(mActivity, "Permission Denied. We can't get phone number.");
                }
                break;
        }
    }

    private boolean validateForm() {
        // Rules run in order and stop at the first failure, leaving its text in msg. Mobile is
        // checked through the mobile field taken from the intent, not the current text of
        // mobileEt. Email is optional but must pass Utils.isEmailValid when non-empty. The PIN
        // must be at least 4 characters after trimming, and the confirmation must match it
        // exactly.
        if (TextUtils.isEmpty(fullNameEt.getText().toString().trim())) {
            msg = "Full Name cannot be empty.";
            return false;
        } else if (TextUtils.isEmpty(mobile)) {
            msg = "Mobile Number cannot be empty.";
            return false;
        } else if (!TextUtils.isEmpty(emailEt.getText().toString().trim()) && !Utils.isEmailValid(emailEt.getText().toString().trim())) {
            msg = "Enter valid email.";
            return false;
        } else if (TextUtils.isEmpty(pinEt.getText().toString().trim())) {
            msg = "Pin cannot be empty.";
            return false;
        } else if (pinEt.getText().toString().trim().length() < 4) {
            msg = "Pin cannot be less than 4.";
            return false;
        } else if (TextUtils.isEmpty(confirmPinEt.getText().toString().trim())) {
            msg = "Confirm Pin cannot be empty.";
            return false;
        } else if (!confirmPinEt.getText().toString().trim().equals(pinEt.getText().toString().trim())) {
            msg = "Pin is not same.";
            return false;
        }
        return true;
    }

    private boolean simNumberMatches() {
        // Requires READ_PHONE_STATE for getActiveSubscriptionInfoList, which the done handler
        // checks before calling.
        boolean found = false;
        // The CALL_PHONE request is asynchronous; this method goes on checking the SIMs without
        // waiting for the answer.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 124);
        }

        Utils.hideSoftKeyboard(mActivity);
        SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        Log.d("Sims", "subscriptionInfoList:" + subscriptionInfoList);
        // No active SIM gives null: no SIM number, so none matches.
        if (subscriptionInfoList == null)
            return found;
        // Counters are only incremented here, never reset; the caller clears them after reading.
        simCount = subscriptionInfoList.size();
        // found becomes true if any SIM's number contains mobile. Example: SIM numbers
        // "+233241234567" and "" with mobile "241234567" give simCount 2, numberCounter 1 and
        // found true.
        for (SubscriptionInfo info : subscriptionInfoList) {
            Log.d("Sims", "getNumber:" + info.getNumber());
            if (!TextUtils.isEmpty(info.getNumber())) {
                numberCounter++;
                if (info.getNumber().contains(mobile))
                    found = true;
            }
        }
        return found;
    }

    /**
     * Asks the carrier, through a USSD request on the given subscription, for a reply that is
     * checked for mobile. createForSubscriptionId needs API 24 and sendUssdRequest needs API 26.
     */
    private void doJob(int subscriptionId) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 124);
        }
        Utils.hideSoftKeyboard(mActivity);

        Log.d("doJob", "subId:" + subscriptionId);

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subscriptionId);
        // A handler on the main looper makes the USSD callbacks run on the UI thread, where the
        // progress dialog, toasts and follow-up requests are touched.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.e("ussd", msg.toString());
            }
        };
        // The USSD reply is expected to contain the number of the selected SIM
        TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
            @Override
            public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                super.onReceiveUssdResponse(telephonyManager, request, response);
                // Dismisses the spinner shown after sendUssdRequest, before this callback decides
                // between registration and the mismatch alert.
                progressDialog.dismiss();
                Log.e("ussd", "Success with response : " + response);
                Log.d("Signup", "Constant.MOBILE==" + mobile);
                Log.d("Signup", "contains==" + response.toString().trim().contains(mobile));
                if (response.toString().trim().contains(mobile)) {
                    registrationApi("yes");
                } else {
                    insertSimDialog();
                }
            }

            @Override
            public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                // On failure no registration happens; the spinner is dismissed and a toast asks
                // for a different SIM.
                progressDialog.dismiss();
                Log.e("ussd", "failed with code " + Integer.toString(failureCode));
                Utils.showToastS(mActivity, "Please select MTN sim.");
            }
        };
        try {
            Log.e("ussd", "trying to send ussd request");
            // The spinner is shown only after the request is accepted; if sendUssdRequest throws,
            // it is dismissed and nothing further happens.
            telephonyManager.sendUssdRequest("*131*1#", callback, handler);
            progressDialog.show();
        } catch (Exception ex) {
            ex.getMessage();
            Log.e("DEBUG", ex.toString());
            ex.printStackTrace();
            progressDialog.dismiss();
        }
    }

    private void insertSimDialog() {
        AlertDialog.Builder builder;
        // On API 21 and above the platform material alert theme is passed to the builder; older
        // versions use the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mActivity);
        }
        // The alert cannot be dismissed by back or outside taps; only OK closes it, and it changes
        // no state.
        builder.setTitle("Alert !")
                .setCancelable(false)
                .setMessage("None of the numbers installed in the phone matches with the number used for registration. Please change the number and try again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.mipmap.logo)
                .show();
    }

    /**
     * type "submit" opens the OTP dialog on success; any other value, as sent by the resend
     * button, restarts the existing countdown instead.
     */
    private void sendOTPApi(String type) {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, Urls.GET_OTP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Utils.SOP("response=sendOTPApi=" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The result is keyed on "type"; a missing key makes getString throw
                    // JSONException, which is caught below and shown as "Please try again."
                    if (jsonObject.getString("type").equalsIgnoreCase("success")) {
                        authOTP = jsonObject.getString("message");
                        if (type.equalsIgnoreCase("submit"))
                            openDialog();
                        else if (resendBtn != null && mCountDownTimer != null) {
                            // cancel then start restarts the countdown from its full length rather
                            // than continuing it.
                            mCountDownTimer.cancel();
                            mCountDownTimer.start();
                            resendBtn.setVisibility(View.GONE);
                            timerTv.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                // NoConnectionError is a subclass of NetworkError in Volley, so it has to be
                // tested first or it would be reported as a generic network error.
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
                // The number is sent without its leading zero, matching the value later used in
                // verification and registration.
                params.put("mobile", mobile);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=sendOTPApi==" + params + "\nURL==" + Urls.GET_OTP);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(request);
    }

    // Method to Open Alert Dialog
    private void openDialog() {
        // A new dialog is built each time this runs, and the shared fields otpEt, resendBtn,
        // timerTv and mCountDownTimer are reassigned to its views.
        dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.verify_mobile_otp_dialog);
        dialog.setTitle("Verify Mobile No.");
        dialog.setCancelable(false);
        otpEt = dialog.findViewById(R.id.otpEt);
        resendBtn = dialog.findViewById(R.id.resendBtn);
        Button okBtn = dialog.findViewById(R.id.okBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);
        TextView titleTv = dialog.findViewById(R.id.titleTv);
        // The leading zero removed in onCreate is put back for display only.
        titleTv.setText("One Time Password(OTP) has been sent to your mobile number 0" + mobile + ". Please wait for OTP to verify.");
        timerTv = dialog.findViewById(R.id.timerTv);

        // The SMS listener fills the OTP field when an OTP message arrives; the user still has to
        // press OK.
        SMSListener.bindListener(new CommonOTP.OTPListener() {
            @Override
            public void onOTPReceived(String otp) {
                otpEt.setText(otp);
            }
        });

        // Ticks every 1000 ms. Example: at 185000 ms left, 185000 / 60000 = 3 gives "03", and
        // (185000 % 60000) / 1000 = 5 gives "05", so the label reads "03:05".
        mCountDownTimer = new CountDownTimer(timeCount * 5 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String sTime = String.format("%02d", (millisUntilFinished / 60000));
                int sec = (int) ((millisUntilFinished % 60000) / 1000);
                timerTv.setText(sTime + ":" + String.format("%02d", sec));
            }

            // When time runs out, the timer is hidden and resend is offered; resending calls
            // sendOTPApi, which swaps them back.
            public void onFinish() {
                timerTv.setVisibility(View.GONE);
                resendBtn.setVisibility(View.VISIBLE);
            }
        };
        mCountDownTimer.start();
        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTPApi("resend");
            }
        });

        // if button is clicked, close the custom dialog
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTP = otpEt.getText().toString().trim();
                // An empty field keeps the dialog open, so verifyOtpApi never runs with an empty
                // OTP.
                if (TextUtils.isEmpty(OTP))
                    Utils.showToastS(mActivity, "Wait for OTP to be entered.");
                else {
                    dialog.dismiss();
                    if (mCountDownTimer != null)
                        mCountDownTimer.cancel();

                    verifyOtpApi();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mCountDownTimer != null)
                    mCountDownTimer.cancel();

                // Clearing the reference tells the resend branch of sendOTPApi that no dialog
                // timer is active.
                mCountDownTimer = null;
            }
        });

        dialog.show();
    }

    /**
     * Posts mobile and the entered OTP. On success it registers with sim_status "no", because this
     * path is reached only when the SIM number could not be read.
     */
    private void verifyOtpApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, Urls.VERIFY_OTP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=verifyOtpApi=" + response);
                progressDialog.dismiss();
                Utils.hideSoftKeyboard(mActivity);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("type").equalsIgnoreCase("success")) {
                        Utils.showToastS(mActivity, "OTP verified.");
                        registrationApi("no");
                    } else {
                        // On failure both PIN fields are cleared, so validateForm blocks a new
                        // submit until the user enters them again.
                        pinEt.setText("");
                        confirmPinEt.setText("");
                        Utils.showToastS(mActivity, jsonObject.getString("message"));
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
                Utils.showToastS(mActivity, "Please try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mobile);
                params.put("otp", OTP);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyOtpApi==" + params + "\nURL==" + Urls.VERIFY_OTP);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(request);
    }

    /**
     * simStatus is "yes" when a SIM number matched and "no" after OTP verification, and it is sent
     * as sim_status.
     */
    private void registrationApi(final String simStatus) {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, Urls.registrationUrl, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();
                // The raw multipart response bytes are converted to a String with the platform
                // default charset before JSON parsing.
                String resultResponse = new String(response.data);
                Utils.SOP("response=registrationApi=" + resultResponse);
                try {
                    JSONObject jsonObject = new JSONObject(resultResponse);
                    // This endpoint reports its result in "flag" rather than the "type" key used
                    // by the OTP endpoints.
                    if (jsonObject.getString("flag").equalsIgnoreCase("success")) {
                        JSONObject userJson = jsonObject.getJSONObject("response");
                        // Each user field must be present in "response"; any missing key throws
                        // JSONException, and nothing is saved after the failing one.
                        Utils.savePreferenceValues(mActivity, Constant.ID, userJson.getString("id"));
                        Utils.savePreferenceValues(mActivity, Constant.FULL_NAME, userJson.getString("username"));
                        Utils.savePreferenceValues(mActivity, Constant.PROFILE_PIC, userJson.getString("profilepic"));
                        Utils.savePreferenceValues(mActivity, Constant.EMAIL, userJson.getString("email"));
                        Utils.savePreferenceValues(mActivity, Constant.MOBILE, userJson.getString("mobile"));
                        startActivity(new Intent(mActivity, QRSignUpActivity.class).putExtra("name", fullNameEt.getText().toString().trim()).putExtra("mobile", mobile));
                        // finish removes this screen so back from QRSignUpActivity does not return
                        // to the form.
                        finish();
                    } else {
                        pinEt.setText("");
                        confirmPinEt.setText("");
                        Utils.showToastS(mActivity, "Please try again after sometime.");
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
                params.put("username", fullNameEt.getText().toString().trim());
                params.put("email", emailEt.getText().toString().trim());
                params.put("pin", pinEt.getText().toString().trim());
                params.put("mobile", mobile);
                params.put("device_type", "android");
                params.put("device_token", android_id);
                params.put("sim_status", simStatus);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=registrationApi==" + params + "\nURL==" + Urls.registrationUrl);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are added; the API key travels in the form parameters instead.
                return new HashMap<>();
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // A profile picture is always attached, taken from whatever profileIv currently
                // shows, including the layout's default image when none was picked, and is labeled
                // image/jpeg under the name img.jpg.
                DataPart dataPart = new DataPart("img.jpg", AppHelper.getFileDataFromDrawable(mActivity, profileIv.getDrawable()), "image/jpeg");
                params.put("profilepic", dataPart);
                Utils.SOP("getByteData=getFileName===" + dataPart.getFileName() + "=" + dataPart.getType() + "=" + dataPart.getContent());
                return params;
            }
        };
        // A 30000 ms timeout replaces Volley's default 2500 ms, giving the image upload more time;
        // retry count and backoff keep their defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(mActivity).addToRequestQueue(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.SOP("requestCode=" + requestCode + "=resultCode=" + resultCode + "=data=" + data);
        // Only a successful result for request code 125 from ChooseImageNewActivity updates the
        // picture.
        if (requestCode == 125 && resultCode == RESULT_OK) {
            if (data != null) {
                // A content URI is decoded through the content resolver; without a URI the bitmap
                // is read from the "data" extra instead, as camera-style results return it.
                if (data.getData() != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), data.getData());
                        profileIv.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        // If the URI cannot be read, the error is only logged and the previous
                        // image stays in place.
                        e.printStackTrace();
                    }
                } else {
                    if (data.getExtras() != null) {
                        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                        profileIv.setImageBitmap(imageBitmap);
                    }
                }
            }
        }
    }

}
