/*
 * Collects a mobile number, drops one leading zero and decides whether the user goes to login or
 * to sign-up, using two chained POST requests. The first request sends a JSON body, with the
 * number prefixed by the country code, to a wallet-verification endpoint. Only responseCode "01"
 * starts the second request, a form-encoded check against the app's backend. Depending on its
 * isRegistered and status fields, the screen saves the number and server token and opens
 * LoginActivity, opens SignupActivity, or shows a toast. mobileNo is set by the click handler
 * before the first call and is read by both requests, and each request shows progressDialog and
 * dismisses it in its callbacks.
 */
package com.velravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMobileActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, toasts, preferences
     * and intents.
     */
    private Activity mActivity =null;
    private final String TAG = VerifyMobileActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private EditText mobileEt;
    private ImageView nextbIv;
    /**
     * The validated number without its leading zero and without the country code. It is written
     * only by a click that passes validation, and the requests read it later.
     */
    private String mobileNo ="";
    /**
     * The device's Settings.Secure.ANDROID_ID, read once in onCreate and sent as device_token by
     * verifyMobileApi.
     */
    private String android_id ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);
        mActivity=VerifyMobileActivity.this;
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Back presses cannot close the dialog, so only the response or error callbacks dismiss
        // it.
        progressDialog.setCancelable(false);
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        nextbIv = findViewById(R.id.nextbIv);
        mobileEt = findViewById(R.id.mobileEt) ;

        nextbIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run on the trimmed text, with empty first and then a minimum of 9
                // digits after one leading zero, so "024123456" (8 digits once stripped) is refused.
                if(TextUtils.isEmpty(mobileEt.getText().toString().trim())) {
                    Utils.showToastS(mActivity, "Please enter mobile number.");
                }else if(mobileEt.getText().toString().trim().replaceFirst("^0", "").length()<9){
                    Utils.showToastS(mActivity, "Mobile number cannot be less than 9 digits.");
                }else{
                    // Strips exactly one zero, the same one the length check ignored. For example,
                    // "0241234567" gives mobileNo "241234567", and "241234567" is kept as typed.
                    if (mobileEt.getText().toString().trim().startsWith("0")){
                        mobileNo = mobileEt.getText().toString().trim().substring(1);
                    }else{
                        mobileNo = mobileEt.getText().toString().trim();
                    }
                    uniwalletVerifyApi();
                }
            }
        });

        // Shows the dialog from Utils.openDialog when Utils.simUnavailable reports true. onCreate
        // then goes on, and the button listener is already attached.
        if(Utils.simUnavailable(mActivity)){
            Utils.openDialog(mActivity);
        }

        // Prefills the field from a "mobile" extra but does not submit it, so the user still has
        // to tap next.
        if(getIntent()!=null && getIntent().hasExtra("mobile")) {
            mobileEt.setText(getIntent().getStringExtra("mobile"));
        }
    }

    /**
     * Builds a JSON body with merchantId, productId, apiKey, a fixed network value and msisdn,
     * which is Constant.country_code followed by mobileNo (for example, the code then
     * "241234567"). The body is posted to Urls.uniwallet_mobile_verify, and a successful code
     * chains into verifyMobileApi.
     */
    private void uniwalletVerifyApi() {
        Map<String, String> params = new HashMap<>();
        params.put("merchantId", Constant.merchantId);
        params.put("productId", Constant.productId);
        params.put("msisdn", Constant.country_code+mobileNo);
        params.put("network", "MTN");
        params.put("apiKey", Constant.apiKey);
        //---web service call----
        Utils.SOP("URL="+ Urls.uniwallet_mobile_verify);
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Urls.uniwallet_mobile_verify,new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        progressDialog.dismiss();
                        Utils.SOP("response=uniwalletVerifyMobileApi=" + res.toString());
                        try {
                            if (res == null){
                                Utils.showToastS(mActivity,"Something is wrong. Please try again.");
                            }else if(res.has("responseCode")) {
                                // This is the only branch that continues. verifyMobileApi shows
                                // the spinner again right after it was dismissed above.
                                if (res.getString("responseCode").equalsIgnoreCase("01")){
                                   //verify number
                                    verifyMobileApi();
                                }else if(res.getString("responseCode").equalsIgnoreCase("00")){
                                   //not registered on mobile money
                                    Utils.showToastS(mActivity,"Mobile Number is not registered on mobile money(MTN).");
                                }else if(res.getString("responseCode").equalsIgnoreCase("100")){
                                   //server error
                                    Utils.showToastS(mActivity,"Unable to process request. Please try again.");
                                }else{
                                    Utils.showToastS(mActivity,"Please try again.");
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON failure is only logged, and the user sees no toast.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        error.printStackTrace();
                        progressDialog.dismiss();

                        // NoConnectionError is tested before NetworkError because it is a subclass
                        // and would otherwise get the generic text. Any other error type asks for
                        // a retry.
                        String errorMgs = "";
                        if (error instanceof NoConnectionError) {
                            errorMgs = "No internet connection.";
                        } else if (error instanceof ServerError) {
                            errorMgs = "ServerError.";
                        } else if (error instanceof NetworkError) {
                            errorMgs = "Network Error.";
                        } else {
                            errorMgs = "Please try again.";
                        }
                        Utils.showToastS(mActivity, errorMgs);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // The request is queued on the shared VolleySingleton queue, and Volley delivers both
        // callbacks on the main thread.
        VolleySingleton.getInstance(mActivity).addToRequestQueue(jsonObjReq);
    }


    /**
     * Posts mobileNo (without the country code), device_token and ApiAuthenticationKey as form
     * parameters to Urls.checkMobile. The reply must be a JSON string with flag, isRegistered and
     * status fields.
     */
    private void verifyMobileApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.checkMobile,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                Utils.SOP("response=verifyMobileApi="+response);
                progressDialog.dismiss();
                Utils.hideSoftKeyboard(mActivity);
                try {
                    JSONObject obj = new JSONObject(response);
                    // getString throws JSONException when flag, isRegistered or status is missing,
                    // and the catch below then shows "Please try again.".
                    if (obj.getString("flag").equalsIgnoreCase("success")) {
                        if(obj.getString("isRegistered").equalsIgnoreCase("YES")){
                            // Status "1" saves MOBILE and DEVICE_TOKEN_SERVER, opens login and
                            // calls finish, so Back does not return here. Status "2" goes to
                            // sign-up like "NO", "0" only shows a toast, and any other status does
                            // nothing.
                            if(obj.getString("status").equalsIgnoreCase("1")){
                                Utils.savePreferenceValues(mActivity, Constant.MOBILE,mobileNo);
                                Utils.savePreferenceValues(mActivity,Constant.DEVICE_TOKEN_SERVER,obj.getString("device_token_value"));
                                Utils.showToastS(mActivity, "Mobile is already registered with Touch and Go.");
                                startActivity(new Intent(mActivity,
                                        LoginActivity.class).putExtra("mobile", mobileNo));
                                finish();
                            }else  if(obj.getString("status").equalsIgnoreCase("2")){
                                startActivity(new Intent(mActivity,
                                        SignupActivity.class).putExtra("mobile",mobileEt.getText().toString().trim()));
                                // This activity stays open under sign-up, so clearing the field
                                // means Back shows an empty form.
                                mobileEt.setText("");
                            }else if(obj.getString("status").equalsIgnoreCase("0")){
                                Utils.showToastS(mActivity, "User is block by admin.");
                            }
                        }else if(obj.getString("isRegistered").equalsIgnoreCase("NO")){
                            // signup activity
                            startActivity(new Intent(mActivity,
                                    SignupActivity.class).putExtra("mobile",mobileEt.getText().toString().trim()));
                            mobileEt.setText("");
                        }
                    }else{
                        // Reached for any flag other than "success", including an error flag.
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
                // error
                progressDialog.dismiss();
                error.printStackTrace();
                String errorMgs = "";
                if (error instanceof NoConnectionError) {
                    errorMgs = "No internet connection.";
                }else if (error instanceof ServerError) {
                    errorMgs = "ServerError.";
                } else if (error instanceof NetworkError) {
                    errorMgs = "Network Error.";
                } else {
                    errorMgs = "Please try again.";
                }
                Utils.showToastS(mActivity, errorMgs);
            }
        }
        ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile",mobileNo);
            params.put("device_token",android_id);
            params.put("ApiAuthenticationKey",Constant.ApiAuthenticationKey);
            Utils.SOP("param=verifyMobileApi==\nURL=="+Urls.checkMobile);
            return params;
        }
    };
     VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

    }

}
