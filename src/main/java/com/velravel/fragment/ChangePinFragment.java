/*
 * Changes the PIN in two steps on one screen, using checkApi as the step counter. At step 1 a tap
 * sends the old PIN to Urls.match_pin, and on success the new-PIN field appears, the old one is
 * locked and the step becomes 2. At step 2 a tap sends the new PIN to Urls.change_pin, and on
 * success the step becomes 3 and DashboardActivity.gotoHome is called, after which taps do
 * nothing. Both requests send the mobile number stored under Constant.MOBILE and the device's
 * ANDROID_ID. The hosting activity must be a DashboardActivity for the cast on success.
 */
package com.velravel.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velravel.DashboardActivity;
import com.velravel.R;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePinFragment extends Fragment {
    private Activity mActivity =null;
    private EditText newpinEt, oldpinEt;
    private Button submitBtn;
    private ProgressDialog progressDialog;
    /**
     * The current step: 1 checks the old PIN, 2 sends the new PIN, and 3 means done. A failure
     * never moves it back.
     */
    private int checkApi =1;
    private String android_id="";
    public ChangePinFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as an Activity because it is used for the progress dialog, toasts, preferences and
        // the DashboardActivity cast.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_pin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device ID is sent as device_token by both requests.
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        oldpinEt = view.findViewById(R.id.oldpinEt) ;
        newpinEt = view.findViewById(R.id.newpinEt) ;
        submitBtn = view.findViewById(R.id.submitBtn) ;

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The same button does a different job at each step, and any value other than 1 or
               // 2 makes the tap do nothing.
               if(checkApi ==1) {
                   if (TextUtils.isEmpty(oldpinEt.getText().toString().trim())) {
                       Utils.showToastS(mActivity, "Please enter old pin.");
                   } else {
                       verifyPinApi();
                   }
               }else if(checkApi ==2){
                   if (TextUtils.isEmpty(newpinEt.getText().toString().trim())) {
                       Utils.showToastS(mActivity, "Please enter new pin.");
                   } else  if(newpinEt.getText().toString().trim().length()<4){
                       Utils.showToastS(mActivity, "Pin cannot be less than 4.");

                   }else{
                       changePinApi();
                   }
               }
            }
        });

    }

    /**
     * Posts the stored mobile number, the trimmed old PIN, device_token and ApiAuthenticationKey
     * to Urls.match_pin. Only a "success" flag moves the screen to step 2.
     */
    private void verifyPinApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.match_pin,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                        Utils.SOP("response=verifyPinApi=" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("flag").equalsIgnoreCase("success")) {
                                // Showing the new-PIN field and disabling the old one keeps the
                                // verified PIN fixed before checkApi advances.
                                newpinEt.setVisibility(View.VISIBLE);
                                oldpinEt.setEnabled(false);
                                checkApi =2;
                            }else if (obj.getString("flag").equalsIgnoreCase("error")) {
                                // An "error" flag shows the server's msg text in
                                // Utils.singleUserDialog and leaves the step at 1.
                                Utils.singleUserDialog(mActivity,obj.getString("msg"));
                            } else {
                                Utils.showToastS(mActivity, "Incorrect pin.");
                                // Any other flag counts as a wrong PIN, and the field is cleared
                                // for another try.
                                oldpinEt.setText("");
                            }
                        } catch (JSONException e) {
                            // The spinner is already gone and the step does not change.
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
                        // NoConnectionError must be tested before NetworkError because it is its
                        // subclass.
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
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the number saved by VerifyMobileActivity, stored without the leading zero
                // or country code.
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("pin", oldpinEt.getText().toString().trim());
                params.put("device_token", android_id);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                Utils.SOP("param=verifyPinApi==\nURL==" + Urls.match_pin);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);

    }

    /**
     * Posts the trimmed new PIN to Urls.change_pin with the same mobile number, device_token and
     * key. Only a "success" flag finishes the flow.
     */
    private void changePinApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.change_pin,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                        Utils.SOP("response=changePinApi=" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("flag").equalsIgnoreCase("success")) {
                                Utils.showToastS(mActivity, "Pin is changed successfully.");
                                // The step is set to 3 before leaving, so a tap that arrives
                                // before the screen changes sends nothing.
                                checkApi=3;
                                ((DashboardActivity)mActivity).gotoHome();
                            }else if (obj.getString("flag").equalsIgnoreCase("error")) {
                                Utils.singleUserDialog(mActivity,obj.getString("msg"));
                            } else {
                                // Any flag other than "success" or "error" shows this message, and
                                // checkApi stays at 2 so the user can enter another PIN.
                                Utils.showToastS(mActivity, "New Pin can't be Old Pin.");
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
                        // checkApi stays at 2, so the next tap retries.
                        error.printStackTrace();
                        // Unlike the other error handlers here, this one shows the same text for
                        // every error type.
                        Utils.showToastS(mActivity, "Please try again.");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("pin", newpinEt.getText().toString().trim());
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                params.put("device_token", android_id);
                Utils.SOP("param=changePinApi==\nURL==" + Urls.change_pin);
                return params;
            }
        };
        VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }
}
