/*
 * A four-digit PIN unlocks the stored mobile account, and the app then decides whether this SIM
 * and device may log in directly. Typing the fourth digit starts a chain: SIM check, CALL_PHONE
 * permission, verifyMobileApi, validateForm, then loginApi. The login response is matched against
 * the SIM numbers and the device id. It leads to loginWork, a re-registration dialog, or an OTP
 * round trip (sendOTPApi, openDialog, verifyOtpApi), which can end in updateDeviceIdAPI.
 * jsonLogin, singleUser, simMobileNo and the SIM counters carry state between these asynchronous
 * callbacks.
 */
package com.velravel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velravel.interfaces.CommonOTP;
import com.velravel.receiver.SMSListener;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network step is a Volley POST, and each one builds its form body from preferences and
 * fields at send time. Only the response listeners move the flow on, so each step starts the next
 * one from inside its own callback.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText pinEt,otpEt;
    private Activity mActivity;
    private Button resendBtn;
    private TextView forgetpinTv,msgTv;
    /**
     * msg holds the reason validateForm last failed; verifyMobileApi shows it as a toast when
     * validation fails.
     */
    private String msg = "",TAG = "LoginActivity";
    private ProgressDialog progressDialog;
    /**
     * singleUser is set only when the server reports the account as logged in elsewhere.
     * verifyOtpApi reads it to pick singleUserLoginDialog over loginWork.
     */
    private boolean singleUser = false;
    private TextView timerTv;
    /**
     * simMobileNo holds the SIM's line number with "+91" and "+233" removed. It stays empty when
     * READ_PHONE_STATE is denied or the SIM reports no number. wantPermission is the permission
     * requested with code 1010.
     */
    private String wantPermission = Manifest.permission.READ_PHONE_STATE,simMobileNo ="";
    /**
     * REQUEST_PHONE_CALL is the request code for CALL_PHONE, and onRequestPermissionsResult routes
     * on it. The phone-state request uses the literal 1010 instead.
     */
    private final int REQUEST_PHONE_CALL = 124;
    private String mFirebasetoken;
    private Dialog dialog = null;
    /**
     * OTP is the trimmed code captured when OK is pressed, and verifyOtpApi sends it.
     * singleUserMsg starts with a default text and loginApi replaces it with the server's message.
     */
    private String OTP = "",singleUserMsg;
    /**
     * The countdown is shared with sendOTPApi's resend branch and the dialog buttons. It is
     * null-checked everywhere because Cancel and verifyOtpApi set it to null.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * jsonLogin keeps the last parsed login response, so loginWork can still use it after the OTP
     * round trip finishes.
     */
    private JSONObject jsonLogin = null;
    /**
     * android_id is sent as device_token and compared with the DEVICE_TOKEN_SERVER preference to
     * tell whether the server already knows this device.
     */
    private String android_id="";
    /**
     * simNumberMatches fills these counters. simCount is the number of active SIMs, and
     * numberCounter is how many of them reported a non-empty number.
     */
    private int simCount = 0, numberCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_login);
        // This default text is overwritten with the server's message when login reports another
        // active device.
        singleUserMsg = "You are already logged in on another device. If you Continue you will be logged out from other device?";
        //android Id of the device
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be dismissed with Back, so only a response or error callback takes it
        // down.
        progressDialog.setCancelable(false);
        pinEt = findViewById(R.id.pinEt);
        forgetpinTv = findViewById(R.id.forgetpinTv);
        msgTv = findViewById(R.id.msgTv);
        pinEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole chain runs each time an edit leaves exactly four characters. Clearing
                // the field with setText("") after a failure sets the length to 0, so the next
                // four digits trigger it again.
                if (s.length() == 4) {
                    // Without a SIM the chain stops at the Utils dialog. Otherwise
                    // checkPhonePermission leads on to verifyMobileApi, either at once or after
                    // the permission result.
                    if(Utils.simUnavailable(mActivity)){
                        Utils.openDialog(mActivity);
                    }
                    else {
                        checkPhonePermission();
                    }

                    // This logs simMobileNo as it stands at trigger time; it may still be empty if
                    // the phone-state permission result has not arrived yet.
                    Utils.SOP("simMobileNo="+simMobileNo+"=Constant.MOBILE="+Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        forgetpinTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The forgot-PIN flow is a separate screen and this activity stays on the back
                // stack under it.
                Intent intent = new Intent(mActivity, ForgotPinActivity.class);
                startActivity(intent);
            }
        });

        //firebase Token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The token arrives asynchronously and is only saved under FCM_TOKEN; none
                        // of this file's requests send it. Passing the activity scopes the
                        // listener to this activity's lifecycle.
                        mFirebasetoken = instanceIdResult.getToken();
                        Utils.SOP("newToken: "+mFirebasetoken);
                        Utils.savePreferenceValues(mActivity, Constant.FCM_TOKEN, mFirebasetoken);
                    }
                });

        // The SIM number is read at start-up only when a SIM is present and READ_PHONE_STATE is
        // already granted. Otherwise requestPermission asks with code 1010, and the result handler
        // fills simMobileNo later.
        if(Utils.simUnavailable(mActivity)){
            Utils.openDialog(mActivity);
        }
        else {
            if (!checkPermission(wantPermission)) {
                requestPermission(wantPermission);
            }
            else {
                Log.d(TAG,"Phone number is: " + getPhone());
                simMobileNo = getPhone();

                if(!TextUtils.isEmpty(simMobileNo)) {
                    // Adding "+" first makes a number reported without it strip the same way as
                    // one reported with it. For example, "919876543210" becomes "+919876543210",
                    // then "9876543210". replace removes every occurrence, not only a leading one.
                    if(!simMobileNo.startsWith("+")){
                        simMobileNo = "+" + simMobileNo;
                    }
                    simMobileNo = simMobileNo.replace("+91", "");
                    simMobileNo = simMobileNo.replace("+233", "");
                    Log.d(TAG,"simMobileNo=="+simMobileNo);
                }
            }
        }

    }


    /**
     * From Android M on, CALL_PHONE must be granted before verifyMobileApi runs. If it is missing,
     * the request result continues the chain from onRequestPermissionsResult. Below M, permissions
     * come with the install, so the call is direct.
     */
    private void checkPhonePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                verifyMobileApi();
            }
            else{
                // Both branches make the same request; the rationale branch shows nothing extra to
                // the user.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_PHONE_CALL);

                }
                else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_PHONE_CALL);
                }
            }
        }
        else {
            verifyMobileApi();
        }
    }

    /**
     * Returns true when any active SIM's number contains the stored MOBILE as a substring. For
     * example, a SIM number "+919876543210" contains the stored "9876543210". As a side effect,
     * simCount is set and numberCounter is added to, so the caller must reset both.
     * SubscriptionManager needs API 22, which is why loginApi calls this only on LOLLIPOP_MR1 or
     * higher.
     */
    private boolean simNumberMatches() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE);
        // The request is only fired here; the check below does not wait for it. A later grant
        // arrives in onRequestPermissionsResult, which starts verifyMobileApi again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
        boolean matched = false;

        Utils.hideSoftKeyboard(mActivity);
        SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        List<SubscriptionInfo> subscriptionInfoList = null;
        try {
            subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            // Without the phone state permission no SIM number can be read.
            e.printStackTrace();
        }
        Log.d("Login", "subscriptionInfoList:" + subscriptionInfoList);
        // Denied, or no active SIM: no SIM number, so none matches.
        if (subscriptionInfoList == null)
            return matched;
        // simCount is assigned, while numberCounter below is only ever added to; this is why
        // loginApi zeroes both after each decision.
        simCount = subscriptionInfoList.size();
        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
            Log.d("Login", "getNumber:" + subscriptionInfo.getNumber());
            // A SIM with no stored number is skipped, so numberCounter ends up smaller than
            // simCount. This sends loginApi to the device-id check instead of re-registration.
            if(!TextUtils.isEmpty(subscriptionInfo.getNumber())) {
                numberCounter++;
                if (subscriptionInfo.getNumber().contains(Utils.getPreferenceValues(mActivity, Constant.MOBILE)))
                    matched = true;
            }
        }
        return matched;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns "" when READ_PHONE_STATE is missing. Otherwise it returns getLine1Number, which can
     * be null or empty when the SIM holds no number, so callers test the result with
     * TextUtils.isEmpty.
     */
    @SuppressLint("MissingPermission")
    private String getPhone(){
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(mActivity, wantPermission) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return tMgr.getLine1Number();
    }

    /**
     * The rationale toast is only extra text; the request with code 1010 is always made, and its
     * result is handled in onRequestPermissionsResult.
     */
    private void requestPermission(String permission){
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            Utils.showToastS(mActivity,"Phone state permission allows us to get phone number. Please allow it for additional functionality.");
        }
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1010);
    }

    /**
     * Below Android M every permission counts as granted, so the caller skips the request and
     * reads the number directly.
     */
    private boolean checkPermission(String permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(mActivity, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The CALL_PHONE result either continues the chain into verifyMobileApi or clears the
            // PIN. Clearing lets a fresh four-digit entry retry the permission.
            case REQUEST_PHONE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    verifyMobileApi();
                }
                else {
                    Utils.showToastS(mActivity,"Permission Denied. We can't get phone number.");
                    pinEt.setText("");
                }
            }
            break;

            // The phone-state result normalises the number the same way onCreate does. A denial
            // leaves simMobileNo empty, which sends loginApi's pre-22 path to the device-id check.
            case 1010: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"Mobile number: " + getPhone());
                    simMobileNo = getPhone();
                    if(!TextUtils.isEmpty(simMobileNo) && !simMobileNo.startsWith("+")){
                            simMobileNo = "+" + simMobileNo;
                    }
                    if(!TextUtils.isEmpty(simMobileNo)) {
                        simMobileNo = simMobileNo.replace("+91", "");
                        simMobileNo = simMobileNo.replace("+233", "");
                    }
                }
                else {
                    Utils.showToastS(mActivity,"Permission Denied. We can't get phone number.");
                }
            }
            break;
        }
    }

    /**
     * Reads the field when verifyMobileApi's response arrives, not when the trigger fired, so any
     * edit made during that request is what gets validated. On failure it leaves the reason in
     * msg.
     */
    private boolean validateForm() {
        String check = pinEt.getText().toString().trim();

        if (TextUtils.isEmpty(check)) {
            msg = "Pin cannot be empty.";
            return false;
        }
        else if(check.length()<4){
            msg = "Pin cannot be less than 4.";
            return false;
        }

        return true;
    }

    /**
     * Posts the stored mobile, the PIN and the device id. A success flag is then resolved against
     * SIM and device checks into a direct login, re-registration or OTP. An "already logged in"
     * failure leads to OTP followed by the takeover dialog.
     */
    private void loginApi(){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, Urls.loginUrl, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Clearing here is safe for the request, because getParams already read the PIN
                // when the body was built. It also re-arms the four-character trigger.
                pinEt.setText("");
                Utils.SOP("response=loginApi=" + response);

                try {
                    // The parsed response is kept in the field so loginWork can use it after the
                    // OTP dialog finishes.
                    jsonLogin = new JSONObject(response);

                    if(jsonLogin.getString("flag").equalsIgnoreCase("success")){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // A matching SIM logs in directly. Otherwise, if every active SIM
                            // reported a number (for example numberCounter 2 and simCount 2) and
                            // none matched, the re-registration dialog opens. If some SIM hid its
                            // number, the device id decides: equal to the server token means
                            // login, otherwise OTP.
                            if (simNumberMatches())
                                loginWork(jsonLogin);
                            else {
                                Log.d("Login", "numberCounter=" + numberCounter + "=simCount=" + simCount);
                                if (numberCounter == simCount && simCount > 0)
                                    reRegistrationDialog();
                                else if (Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER).equalsIgnoreCase(android_id))
                                    loginWork(jsonLogin);
                                else
                                    sendOTPApi("submit");
                            }
                            // Both counters are zeroed because simNumberMatches adds to
                            // numberCounter. Leftover counts would break the equality check on the
                            // next attempt.
                            numberCounter = 0;
                            simCount = 0;
                        } else {
                            // Before API 22 only the number from getPhone is available. When it is
                            // empty, the server's device token alone chooses between direct login
                            // and OTP.
                            if (TextUtils.isEmpty(simMobileNo)) {
                                if (Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER).equalsIgnoreCase(android_id)) {
                                    loginWork(jsonLogin);
                                }else if (!Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER).equalsIgnoreCase(android_id)) {
                                    sendOTPApi("submit");
                                }
                            } else {
                                // With a number present, a different number always leads to
                                // re-registration. A matching number logs in whether or not the
                                // device token matches, so the second device check is never
                                // reached.
                                if (simMobileNo.equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE)) && Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER).equalsIgnoreCase(android_id)) {
                                    loginWork(jsonLogin);
                                } else if (!(simMobileNo.equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE)))) {
                                    reRegistrationDialog();
                                } else if (simMobileNo.equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE)) && !Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER).equalsIgnoreCase(android_id)) {
                                    loginWork(jsonLogin);
                                }
                            }
                        }
                    }else if(jsonLogin.getString("flag").equalsIgnoreCase("unsuccess")){
                        // The substring test on the server text is what turns a failed login into
                        // the OTP-then-takeover path. Any other message is shown in msgTv.
                        if(jsonLogin.getString("msg").contains("You are already logged in on another device")) {
                            singleUser = true;
                            singleUserMsg = jsonLogin.getString("msg");
                            sendOTPApi("submit");
                        }else{
                            msgTv.setText(""+jsonLogin.getString("msg"));
                        }
                    }else {
                        msgTv.setText(""+jsonLogin.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                    pinEt.setText("");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                pinEt.setText("");
                error.printStackTrace();

                String errorMsg = "";
                // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested
                // before NetworkError to get its own message.
                if(error instanceof NoConnectionError){
                    errorMsg = "No internet connection.";
                }
                else if(error instanceof ServerError){
                    errorMsg = "ServerError.";
                }
                else if(error instanceof NetworkError){
                    errorMsg = "Network Error.";
                }
                else {
                    errorMsg = "Please try again.";
                }

                Utils.showToastS(mActivity,errorMsg);
            }}){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("pin", pinEt.getText().toString().trim());
                params.put("device_token", android_id);
                params.put("device_type", "android");
                params.put("sim_status", "yes");
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=loginApi==" + params.keySet() + "\nURL==" + Urls.loginUrl);
                return params;
            }
        };

        //API calling
        VolleySingleton.getInstance(mActivity).addToRequestQueue(strReq);
    }

    /**
     * Copies the profile from the "response" object and the contact fields from the top level into
     * preferences. It then opens the dashboard and finishes this screen, so Back does not return
     * to it. The device token is not saved here. A missing key throws midway; the fields saved
     * before it stay saved and only a toast is shown.
     */
    private void loginWork(JSONObject json){
        try
        {
            JSONObject jsonMain = json.getJSONObject("response");
            Utils.savePreferenceValues(mActivity, Constant.ID, jsonMain.getString("user_id"));
            Utils.savePreferenceValues(mActivity, Constant.FULL_NAME, jsonMain.getString("username"));
            Utils.savePreferenceValues(mActivity, Constant.PROFILE_PIC, jsonMain.getString("profilepic"));
            Utils.savePreferenceValues(mActivity, Constant.QRCODE_PIC, jsonMain.getString("qrcode_pic"));
            Utils.savePreferenceValues(mActivity, Constant.EMAIL, jsonMain.getString("email"));
            // MOBILE is replaced by the server's value, which later requests read as their
            // "mobile" parameter.
            Utils.savePreferenceValues(mActivity, Constant.MOBILE, jsonMain.getString("mobile"));
            Utils.savePreferenceValues(mActivity, Constant.CONTACT_US_EMAIL, json.getString("contact_email"));
            Utils.savePreferenceValues(mActivity, Constant.CONTACT_US_NUMBER, json.getString("contact_phone"));
            Utils.savePreferenceValues(mActivity, Constant.IS_FIRST_LOGIN, "Yes");
            Utils.showToastS(mActivity,"Login Successfull.");
            Intent intent = new Intent(mActivity, DashboardActivity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception e){
            e.printStackTrace();
            Utils.showToastS(mActivity, "Please try again.");
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Re-register hands the SIM
     * number, with a leading "0", to VerifyMobileActivity and closes this screen. For example,
     * "9876543210" becomes "09876543210". Change Sim only dismisses and clears the PIN.
     */
    public void reRegistrationDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(mActivity);

        builder.setTitle("Alert Sim changed!")
                .setCancelable(false)
                .setMessage("The  registered number is different from the number installed in the phone.Go for re-registration or change the number.")
                .setPositiveButton("Re-register",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(mActivity, VerifyMobileActivity.class);
                                intent.putExtra("mobile","0"+simMobileNo);
                                startActivity(intent);
                                finish();
                            }
                        });

        builder.setNegativeButton("Change Sim",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Clearing the PIN re-arms the four-digit trigger for another
                                // attempt after the SIM is changed.
                                pinEt.setText("");
                            }
                        })
                        .setIcon(R.mipmap.logo)
                        .show();
    }

    /**
     * type "submit" opens a new OTP dialog on success. Any other value, such as "resend" from the
     * dialog's button, restarts the existing countdown and swaps the resend button for the timer.
     */
    private void sendOTPApi(final String type){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, Urls.GET_OTP, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Utils.SOP("response=sendOTPApi=" + response);
                Utils.SOP("type=" + type);
                JSONObject json = null;

                try {
                    json = new JSONObject(response);

                    if(json.getString("type").equalsIgnoreCase("success")){
                        if(type.equalsIgnoreCase("submit")) {
                            openDialog();
                            Utils.SOP("type=" + type);
                        }
                        else{
                            // A resend only makes sense after openDialog has created these views
                            // and the timer. After Cancel the timer is null, so the restart is
                            // skipped.
                            if (resendBtn != null && mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                                mCountDownTimer.start();
                                resendBtn.setVisibility(View.GONE);
                                timerTv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else{
                        // A failure reply shows the server's "message" when present, otherwise a
                        // generic text. The dialog is not opened in this case.
                        if(json.has("message"))
                            Utils.showToastS(mActivity, json.getString("message"));

                        else
                            Utils.showToastS(mActivity, "Error in sending OTP.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();

                String errorMsg = "";
                if(error instanceof NoConnectionError){
                    errorMsg = "No internet connection.";
                }
                else if(error instanceof ServerError){
                    errorMsg = "ServerError.";
                }
                else if(error instanceof NetworkError){
                    errorMsg = "Network Error.";
                }
                else {
                    errorMsg = "Please try again.";
                }

                Utils.showToastS(mActivity,errorMsg);
            }}){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=sendOTPApi==" + params.keySet() + "\nURL==" + Urls.GET_OTP);
                return params;
            }
        };

        // The initial timeout is 30 000 ms, replacing Volley's default of 2 500 ms; the default
        // retry count and backoff multiplier stay.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //API calling
        VolleySingleton.getInstance(mActivity).addToRequestQueue(strReq);
    }

    /**
     * Builds a new dialog on every successful submit and rebinds otpEt, resendBtn and timerTv to
     * its views. Later resends and SMS autofill therefore act on the newest dialog.
     */
    private void openDialog(){
        dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.verify_mobile_otp_dialog);
        dialog.setTitle("Verify Mobile No.");
        dialog.setCancelable(false);
        otpEt = dialog.findViewById(R.id.otpEt);
        resendBtn = dialog.findViewById(R.id.resendBtn);
        Button okBtn = dialog.findViewById(R.id.okBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);
        TextView titleTv = dialog.findViewById(R.id.titleTv);
        // The shown number is the stored MOBILE with a leading "0" added.
        titleTv.setText("One Time Password(OTP) has been sent to your mobile number 0"+Utils.getPreferenceValues(mActivity, Constant.MOBILE)+". Please wait for OTP to verify.");

        timerTv = dialog.findViewById(R.id.timerTv);

        // An incoming OTP SMS fills the field through this listener. onDestroy unbinds it.
        SMSListener.bindListener(new CommonOTP.OTPListener() {
            @Override
            public void onOTPReceived(String otp) {
                otpEt.setText(otp);
            }
        });

        // The countdown runs 300 000 ms, ticking every second. At 125 000 ms left, the minute is
        // 125000/60000 = 2, giving "02", and the seconds are 125000%60000/1000 = 5, so it shows
        // "02:05". When it finishes, the timer is hidden and Resend is shown.
        mCountDownTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                String minute = String.format("%02d", millisUntilFinished / 60000);
                int seconds = (int) (millisUntilFinished % 60000 / 1000);
                timerTv.setText(minute + ":" + String.format("%02d", seconds));
            }

            public void onFinish() {
                timerTv.setVisibility(View.GONE);
                resendBtn.setVisibility(View.VISIBLE);
            }
        }.start();
        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOTPApi("resend");
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTP = otpEt.getText().toString().trim();
                // An empty field keeps the dialog open, so an SMS autofill or the user's typing is
                // still needed.
                if (TextUtils.isEmpty(OTP)) {
                    Utils.showToastS(mActivity, "Wait for OTP to be entered.");
                } else {
                    // The dialog is dismissed and the timer stopped before the request is sent, so
                    // a late tick cannot touch the dismissed dialog's views.
                    dialog.dismiss();
                    if(mCountDownTimer != null)
                        mCountDownTimer.cancel();
                    verifyOtpApi();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(mCountDownTimer != null)
                    mCountDownTimer.cancel();
                // With the timer set to null, a stray resend response skips its restart branch,
                // and the login attempt ends with a cleared PIN.
                mCountDownTimer = null;
                pinEt.setText("");
            }
        });

        dialog.show();
    }

    /**
     * Posts the stored mobile and the captured OTP. On success it either asks to take over the
     * session, when singleUser is set, or logs in with the saved login response. A rejected OTP
     * clears the PIN and shows the server's message.
     */
    private void verifyOtpApi(){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, Urls.VERIFY_OTP, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=verifyOtpApi=" + response);
                progressDialog.dismiss();
                // The timer was already cancelled when OK was pressed; setting it to null stops a
                // later resend from restarting it.
                mCountDownTimer = null;

                Utils.hideSoftKeyboard(mActivity);
                JSONObject json = null;

                try {
                    json = new JSONObject(response);
                    if(json.getString("type").equalsIgnoreCase("success")){
                        if(singleUser){
                            singleUserLoginDialog();
                        }else{
                            // jsonLogin here is the response from the last loginApi call, which is
                            // why that call stores it in a field.
                            loginWork(jsonLogin);
                        }
                    }else{
                        pinEt.setText("");
                        Utils.showToastS(mActivity,json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.showToastS(mActivity, "Please try again.");
            }}){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("otp", OTP);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyOtpApi==" + params.keySet() + "\nURL==" + Urls.VERIFY_OTP);
                return params;
            }
        };

        //API calling
        VolleySingleton.getInstance(mActivity).addToRequestQueue(strReq);
    }

    /**
     * Shows the server's own "already logged in" text. CONTINUE registers this device through
     * updateDeviceIdAPI. CANCEL only dismisses; the PIN was already cleared when the login
     * response arrived.
     */
    private void singleUserLoginDialog(){

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(mActivity);

        builder.setTitle("Alert !")
                .setCancelable(false)
                .setMessage(singleUserMsg)
                .setPositiveButton("CONTINUE",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                updateDeviceIdAPI();
                            }
                        });

        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.mipmap.logo)
                .show();

    }

    /**
     * Tells the server this device now owns the session. On success it stores android_id as
     * DEVICE_TOKEN_SERVER, so later device comparisons in loginApi match. It then saves the same
     * profile fields as loginWork and opens the dashboard; the two mappings must change together.
     */
    private void updateDeviceIdAPI(){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, Urls.UPDATE_DEVICE_ID, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Utils.SOP("response=updateDeviceIdApi=" + response);

                try {
                    JSONObject json = new JSONObject(response);

                    // Any flag other than "success" only shows a toast, and the user stays here
                    // with an empty PIN field.
                    if(json.getString("flag").equalsIgnoreCase("success")){
                        JSONObject jsonMain = json.getJSONObject("response");
                        Utils.savePreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER, android_id);
                        Utils.savePreferenceValues(mActivity, Constant.ID, jsonMain.getString("user_id"));
                        Utils.savePreferenceValues(mActivity, Constant.FULL_NAME, jsonMain.getString("username"));
                        Utils.savePreferenceValues(mActivity, Constant.PROFILE_PIC, jsonMain.getString("profilepic"));
                        Utils.savePreferenceValues(mActivity, Constant.QRCODE_PIC, jsonMain.getString("qrcode_pic"));
                        Utils.savePreferenceValues(mActivity, Constant.EMAIL, jsonMain.getString("email"));
                        Utils.savePreferenceValues(mActivity, Constant.MOBILE, jsonMain.getString("mobile"));
                        Utils.savePreferenceValues(mActivity, Constant.CONTACT_US_EMAIL, json.getString("contact_email"));
                        Utils.savePreferenceValues(mActivity, Constant.CONTACT_US_NUMBER, json.getString("contact_phone"));
                        Utils.savePreferenceValues(mActivity, Constant.IS_FIRST_LOGIN, "Yes");
                        Utils.showToastS(mActivity,"Login Successfull.");
                        Intent intent = new Intent(mActivity, DashboardActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else{
                        Utils.showToastS(mActivity,"Something went wrong. Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();

                String errorMsg = "";
                if(error instanceof NoConnectionError){
                    errorMsg = "No internet connection.";
                }
                else if(error instanceof ServerError){
                    errorMsg = "ServerError.";
                }
                else if(error instanceof NetworkError){
                    errorMsg = "Network Error.";
                }
                else {
                    errorMsg = "Please try again.";
                }

                Utils.showToastS(mActivity,errorMsg);
            }}){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("device_token", android_id);
                params.put("device_type", "android");
                params.put("sim_status", "yes");
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=updateDeviceIdApi==" + params.keySet() + "\nURL==" + Urls.UPDATE_DEVICE_ID);
                return params;
            }
        };

        //API calling
        VolleySingleton.getInstance(mActivity).addToRequestQueue(strReq);
    }

    /**
     * First network step of each attempt. It saves the server's device_token_value as
     * DEVICE_TOKEN_SERVER, which loginApi compares with android_id. Only then does it validate the
     * PIN and send the login, so that comparison uses fresh data.
     */
    private void verifyMobileApi(){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, Urls.checkMobile, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                Utils.SOP("response=verifyMobileApi=" + response);
                progressDialog.dismiss();
                Utils.hideSoftKeyboard(mActivity);
                JSONObject json = null;

                try {
                    json = new JSONObject(response);

                    if(json.getString("flag").equalsIgnoreCase("success")){
                        // This overwrite happens before validation, so the stored token is updated
                        // even when the PIN turns out to be invalid.
                        Utils.savePreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER, json.getString("device_token_value"));
                        Utils.SOP("simMobileNo=" + simMobileNo + "=Mobile=" + Utils.getPreferenceValues(mActivity, Constant.MOBILE)
                                        + "=android_id=" + android_id + "=deviceToken=" + Utils.getPreferenceValues(mActivity, Constant.DEVICE_TOKEN_SERVER));

                        if (validateForm()) {
                            loginApi();
                        }
                        else {
                            Utils.showToastS(mActivity,msg);
                        }
                    }else{
                        Utils.showToastS(mActivity,"Please try again.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToastS(mActivity, "Please try again.");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();

                String errorMsg = "";
                if(error instanceof NoConnectionError){
                    errorMsg = "No internet connection.";
                }
                else if(error instanceof ServerError){
                    errorMsg = "ServerError.";
                }
                else if(error instanceof NetworkError){
                    errorMsg = "Network Error.";
                }
                else {
                    errorMsg = "Please try again.";
                }

                Utils.showToastS(mActivity,errorMsg);
                // Clearing the PIN on a network error re-arms the four-character trigger for a
                // retry.
                pinEt.setText("");
            }}){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("device_token", android_id);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyMobileApi==" + params.keySet() + "\nURL==" + Urls.checkMobile);
                return params;
            }
        };

        //API calling
        VolleySingleton.getInstance(mActivity).addToRequestQueue(strReq);
    }

    @Override
    protected void onDestroy() {
        // Drops the OTP listener bound in openDialog, so an SMS arriving later no longer writes
        // into this destroyed activity's views.
        SMSListener.unbindListener();
        super.onDestroy();
    }
}
