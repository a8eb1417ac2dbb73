/*
 * Lets the user choose a payee by typing a number, picking a contact or scanning a QR code, then
 * checks that number in two server steps before opening ConfirmPaymentActivity. Typed and scanned
 * numbers go to uniwalletVerifyApi, which posts JSON to the mobile-money verify URL for the MTN
 * network. Only response code "01" leads on to verifyMobileApi, which posts form fields with the
 * device ID and, on success, starts the confirm screen with the number and any name or picture
 * returned. One progress dialog is shared: each request shows it and each of its callbacks
 * dismisses it. A picked contact only fills the input field, so the user still has to press the
 * proceed button.
 */
package com.velravel;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class MakePaymentActivity extends BaseActivity{
    private Activity mActivity;
    private Button proceedPayBtn;
    private Button scantoPayBtn;
    private ImageView contactBookIv;
    private EditText mobileEt;
    /**
     * Request code that tags the ContactActivity result, so onActivityResult can tell it apart
     * from the QR scanner's result.
     */
    private final int REQUEST_CONTACT = 100;
    /**
     * Holds the last nine characters of the typed number, taken when the proceed button is
     * pressed.
     */
    private String mobileNo = "";
    private ProgressDialog progressDialog;
    private IntentIntegrator qrScan;

    private String TAG = MakePaymentActivity.class.getSimpleName();
    /**
     * Static cipher used by decrypt; it is shared by every instance of the activity.
     */
    private static Cipher dcipher;
    /**
     * Device ID read in onCreate and sent as device_token in verifyMobileApi so the server can
     * compare it against the stored device.
     */
    private String android_id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        this.mActivity = this;
        // Read before any button can be pressed, so android_id is set before verifyMobileApi
        // builds its parameters.
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss the dialog while a request is running; only
        // the response and error callbacks close it.
        progressDialog.setCancelable(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        scantoPayBtn = findViewById(R.id.scantoPayBtnn);
        proceedPayBtn = findViewById(R.id.proceedPayBtn);
        mobileEt = findViewById(R.id.mobileEt);
        contactBookIv = findViewById(R.id.contactBookIv);


        qrScan = new IntentIntegrator(mActivity);
        scantoPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrScan.initiateScan();
            }
        });

        proceedPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(mobileEt.getText().toString().trim())) {
                    Utils.showToastS(mActivity, "Please enter mobile number.");
                } else if (mobileEt.getText().toString().trim().length() < 9) {
                    Utils.showToastS(mActivity, "Please enter correct mobile number.");
                } else {
                    // Keeps only the last nine characters, so a leading zero or country prefix is
                    // dropped: "0123456789" becomes "123456789". The result is compared with the
                    // stored own number, and the country code is added later in
                    // uniwalletVerifyApi.
                    mobileNo = mobileEt.getText().toString().trim().substring(mobileEt.getText().toString().trim().length() - 9);
                    if (mobileNo.equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE))) {
                        Utils.showToastS(mActivity, "You can not transfer money to your own account.");
                    } else {
                        uniwalletVerifyApi(mobileNo);

                        // The button is disabled for one second after a request starts, so a quick
                        // double tap cannot send two verify requests.
                        proceedPayBtn.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                proceedPayBtn.setEnabled(true);
                            }
                        }, 1000);
                    }
                }
            }
        });
        contactBookIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission, this only asks for it; the picker opens on a later tap,
                // as the toast in onRequestPermissionsResult tells the user.
                if (!hasPhoneContactsPermission(Manifest.permission.READ_CONTACTS)) {
                    requestPermission(Manifest.permission.READ_CONTACTS);
                } else {
                    // Disabled for one second so repeated taps cannot open several contact
                    // pickers.
                    contactBookIv.setEnabled(false);
                    Intent contactIntent = new Intent(mActivity, ContactActivity.class);
                    startActivityForResult(contactIntent, REQUEST_CONTACT);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactBookIv.setEnabled(true);
                        }
                    }, 1000);
                }
            }
        });


    }

    /**
     * Base64-decodes the input, runs the bytes through the shared static cipher and reads the
     * output as UTF-8. Any exception, from decoding or from the cipher, is printed and null is
     * returned instead of a string.
     */
    public static String decrypt(String str) {
        try {
            byte[] dec = Base64.decode(str.getBytes(), Base64.DEFAULT);
            byte[] utf8 = dcipher.doFinal(dec);
            return new String(utf8, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts both buttons back in the enabled state when the activity leaves the screen, so they
        // work when the user returns, even if a delayed re-enable has not run yet.
        contactBookIv.setEnabled(true);
        proceedPayBtn.setEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Hides the keyboard in addition to going back, so it does not stay open after leaving the
        // screen.
        Utils.hideSoftKeyboard(mActivity);
        return true;
    }

    private boolean hasPhoneContactsPermission(String permission) {
        // Devices below API 23 grant permissions at install time, so only newer versions need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission check
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            // Always have permission
            return true;
        }
    }

    //MTN
    private void uniwalletVerifyApi(final String mobNo){
        // A raw map is turned into the JSON request body; msisdn is the country code joined with
        // the nine-character number.
        Map jsonParams = new HashMap();
        jsonParams.put("merchantId", Constant.merchantId);
        jsonParams.put("productId", Constant.productId);
        jsonParams.put("msisdn", Constant.country_code+mobNo);
        jsonParams.put("network", "MTN");
        jsonParams.put("apiKey", Constant.apiKey);
        Utils.SOP("postParam=msisdn=" + Constant.country_code + mobNo
                + "\nURL=" + Urls.uniwallet_mobile_verify);

        Utils.hideSoftKeyboard(mActivity);
        // The dialog is shown before queueing; both the response and error listeners dismiss it.
        progressDialog.show();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Urls.uniwallet_mobile_verify,
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        Utils.SOP("response=uniwalletVerifyMobileApi=" + response.toString());
                        try {
                            // If there is no responseCode key, only the dialog is dismissed and
                            // the user gets no message.
                            if(response==null){
                                Utils.showToastS(mActivity, "Something is wrong. Please try again.");
                            } else{
                                if (response.has("responseCode")) {
                                    // "01" is the only code that continues to the second check,
                                    // verifyMobileApi; "00" and "100" each show their own message,
                                    // and any other code asks the user to try again.
                                    if (response.getString("responseCode").equalsIgnoreCase("01")) {
                                        verifyMobileApi(mobNo);
                                    } else if (response.getString("responseCode").equalsIgnoreCase("00")) {
                                        Utils.showToastS(mActivity, "Mobile is not registered on mobile money(MTN).");
                                    }else if (response.getString("responseCode").equalsIgnoreCase("100")) {
                                        Utils.showToastS(mActivity, "Unable to process request. Please try again.");
                                    }else {
                                        Utils.showToastS(mActivity, "Please try again.");
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("VerifyMobileActivity", "Error: " + error.getMessage());
                error.printStackTrace();
                progressDialog.dismiss();
                String errorMsg = "";
                // Volley's NoConnectionError is a subclass of NetworkError, so it has to be tested
                // first; otherwise a missing connection would show the general network message.
                if (error instanceof NoConnectionError)
                    errorMsg = "No internet connection.";
                else if (error instanceof ServerError)
                    errorMsg = "ServerError.";
                else if (error instanceof NetworkError)
                    errorMsg = "Network Error.";
                else if (error instanceof TimeoutError) {
                    errorMsg = "Timeout Error.";
                }else errorMsg = "Please try again.";
                Utils.showToastS(mActivity, errorMsg);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as JSON, matching the JSONObject body built above.
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(jsObjRequest);
    }

    /**
     * Second check, reached only from a "01" verify response. It posts the number as form fields
     * and decides from the reply whether to open the confirm screen.
     */
    private void verifyMobileApi(final String mob){
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        StringRequest postRequest = new StringRequest(Request.Method.POST,
                Urls.checkMobile,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.SOP("response=verifyMobileApi="+response);
                        progressDialog.dismiss();
                        Utils.hideSoftKeyboard(mActivity);
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // getString throws JSONException when a key is missing. That exception
                            // is caught below, which asks the user to try again.
                            if (jsonObj.getString("flag").equalsIgnoreCase("success")) {
                                // A "not matched" device_token means the server does not tie this
                                // account to this device's ID. The single-user dialog is shown and
                                // no screen is opened.
                                if(jsonObj.getString("device_token").equalsIgnoreCase("not matched")){
                                    Utils.singleUserDialog(mActivity, getResources().getString(R.string.loginDeffUser));
                                }else {
                                    // The YES and NO branches start ConfirmPaymentActivity with
                                    // the same extras. Any other isRegistered value closes the
                                    // dialog and does nothing more.
                                    if (jsonObj.getString("isRegistered").equalsIgnoreCase("YES")) {
                                        Intent intent = new Intent(mActivity, ConfirmPaymentActivity.class);
                                        intent.putExtra("mobile", mob);
                                        // The name and image extras are added only when the reply
                                        // has them, so ConfirmPaymentActivity may get the mobile
                                        // extra alone.
                                        if(jsonObj.has("username"))
                                            intent.putExtra("name", jsonObj.getString("username"));
                                        if(jsonObj.has("profilepic"))
                                            intent.putExtra("image", jsonObj.getString("profilepic"));
                                        startActivity(intent);
                                    } else if (jsonObj.getString("isRegistered").equalsIgnoreCase("NO")) {
                                        Intent intent = new Intent(mActivity, ConfirmPaymentActivity.class);
                                        intent.putExtra("mobile", mob);
                                        if(jsonObj.has("username"))
                                            intent.putExtra("name", jsonObj.getString("username"));
                                        if(jsonObj.has("profilepic"))
                                            intent.putExtra("image", jsonObj.getString("profilepic"));
                                        startActivity(intent);
                                    }
                                }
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
                        progressDialog.dismiss();
                        error.printStackTrace();
                        String errorMsg = "";
                        // NoConnectionError is tested before its parent NetworkError for the same
                        // reason as in uniwalletVerifyApi; every other error type ends in the
                        // generic message.
                        if (error instanceof NoConnectionError)
                            errorMsg = "No internet connection.";
                        else if (error instanceof ServerError)
                            errorMsg = "ServerError.";
                        else if (error instanceof NetworkError)
                            errorMsg = "Network Error.";
                        else
                            errorMsg = "Please try again.";

                        Utils.showToastS(mActivity, errorMsg);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mob);
                params.put("device_token", android_id);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyMobileApi==mobile=" + mob + "\nURL==" + Urls.checkMobile);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(postRequest);
    }

    private void requestPermission(String permission) {
        // Always uses request code 1, and onRequestPermissionsResult does not check the code it
        // gets back.
        ActivityCompat.requestPermissions(this, new String[] { permission }, 1);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is interrupted, shows no message.
        if (grantResults.length > 0) {
            // Only the first result is checked, because requestPermission asks for one permission
            // at a time.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showToastS(mActivity, "You allowed permission, please click the button again.");
            } else {
                Utils.showToastS(mActivity, "You denied permission.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.SOP("requestCode="+requestCode+"=resultCode="+resultCode+"=data="+data);

        // A contact result with no data falls through to the scanner branch below.
        if(requestCode==REQUEST_CONTACT && data != null){
            // Spaces are removed before the number is put in the field; the cut to nine characters
            // happens only when the proceed button is pressed.
            String mob=data.getStringExtra("mobile").trim().replace(" ","").replace("  ","");
            mobileEt.setText(mob);
        }else{
            // The scanner helper returns null when requestCode is not the scanner's own code, so
            // results that belong to neither source go to the else branch.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(result != null) {
                // Null contents means the scan was cancelled or nothing was read.
                if(result.getContents() == null) {
                    Utils.showToastS(mActivity, "Result Not Found");
                } else {
                    // QR payload is JSON with "app" and "mobile" fields
                    try{
                        Log.d(TAG, result.getContents());
                        JSONObject jqrobj=new JSONObject(result.getContents());
                        // The payload must have an "app" field matching "velravel" in any case. A
                        // missing field throws and is reported as an invalid QR code by the catch
                        // below.
                        if(jqrobj.getString("app").equalsIgnoreCase("velravel")) {
                            if(!TextUtils.isEmpty(jqrobj.getString("mobile").trim())) {
                                // The own-number check runs twice: once on the raw scanned number
                                // and once after one leading zero is removed, so both "0123456789"
                                // and "123456789" are matched against a stored "123456789".
                                if (jqrobj.getString("mobile").trim().equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE))) {
                                    Utils.showToastS(mActivity, "You can not transfer money to your own account.");
                                }else{
                                    String finalMobNo = jqrobj.getString("mobile").trim();
                                    // Only one leading zero is removed and the number is not cut
                                    // to nine characters, so a scanned number can reach
                                    // uniwalletVerifyApi with more digits than a typed one.
                                    if(finalMobNo.startsWith("0")){
                                        finalMobNo = finalMobNo.substring(1);
                                    }
                                    if(finalMobNo.equalsIgnoreCase(Utils.getPreferenceValues(mActivity, Constant.MOBILE))){
                                        Utils.showToastS(mActivity, "You can not transfer money to your own account.");
                                    }else
                                        uniwalletVerifyApi(finalMobNo);
                                }
                            }else {
                                Utils.showToastS(mActivity, "Not a valid QR code.");
                            }
                        }else {
                            Utils.showToastS(mActivity, "Not a valid QR code.");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Utils.showToastS(mActivity, "Not a valid QR code.");
                    }
                }
            } else {
                // Results that neither the contact picker nor the scanner claimed are passed to
                // the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
