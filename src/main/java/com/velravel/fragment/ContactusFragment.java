/*
 * Shows a support form prefilled from preferences, and submits a query to Urls.contact_us. On
 * submit, the click handler strips one leading zero from the mobile field into mobileNo, and
 * validateForm then checks the fields in order and leaves the reason for the first failure in msg.
 * The handler either posts the form or shows msg as a toast. Two text views open an email app or
 * the dialer, using the contact email and number stored in preferences.
 */
package com.velravel.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.velravel.R;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactusFragment extends Fragment {
    private Activity mActivity =null;
    private EditText emailEt, mobileEt,queryEt;
    private Button submitBtn;
    private ProgressDialog progressDialog;
    /**
     * msg holds the reason for the last failed validation, and mobileNo holds the entered number
     * without one leading zero. Both are written on each submit and read right after.
     */
    private String msg="", mobileNo ="";
    private TextView emailTv, mobileTv;
    private String android_id ="";

    public ContactusFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        emailEt = view.findViewById(R.id.emailEt) ;
        mobileEt = view.findViewById(R.id.mobileEt) ;
        queryEt = view.findViewById(R.id.queryEt) ;
        submitBtn = view.findViewById(R.id.submitBtn) ;
        emailTv = view.findViewById(R.id.emailTv) ;
        mobileTv = view.findViewById(R.id.mobileTv) ;
        // The stored number has no zero, so one is added for display. For example, "241234567"
        // shows as "0241234567", and the submit handler strips it back.
        mobileEt.setText("0"+Utils.getPreferenceValues(mActivity, Constant.MOBILE));

        // The stored email is used only when it is non-empty, otherwise the field keeps its layout
        // default.
        if(!TextUtils.isEmpty(Utils.getPreferenceValues(mActivity, Constant.EMAIL))){
            emailEt.setText(Utils.getPreferenceValues(mActivity, Constant.EMAIL));
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zero is stripped before validation, so the 9-digit minimum applies to the
                // stripped number.
                if (mobileEt.getText().toString().trim().startsWith("0")) {
                    mobileNo = mobileEt.getText().toString().trim().substring(1);
                } else {
                    mobileNo = mobileEt.getText().toString().trim();
                }
                if(validateForm()){
                    // method to call api
                    contactusApi();
                }else{
                    Utils.showToastS(mActivity, msg);
                }
            }
        });

        emailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Builds a mailto URI with a fixed subject and body in its query part, for example
                // "mailto:<stored address>?subject=subject&body=mail body".
                intent.setData(Uri.parse("mailto:" + Utils.getPreferenceValues(mActivity, Constant.CONTACT_US_EMAIL)
                        +"?subject" + "=" + "subject" + "&" + "body" + "=" + "mail body"));
                startActivity(intent);
            }
        });
        mobileTv.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                // Any exception from starting the dialer is caught and only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Utils.getPreferenceValues(mActivity, Constant.CONTACT_US_NUMBER)));
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns at the first failing check, in the order email empty, email format, mobile empty,
     * mobile length and query empty. For example, a valid email with mobile "02412345" is stripped
     * to "2412345" (7 digits) and sets the 9-digit message.
     */
    private boolean validateForm(){
        if(TextUtils.isEmpty(emailEt.getText().toString().trim())){
            msg="Email cannot be empty.";
            return false;
        }else if(!Utils.isEmailValid(emailEt.getText().toString().trim())){
            msg="Enter valid email.";
            return false;
        }else if(TextUtils.isEmpty(mobileNo)){
            msg="Mobile number cannot be empty.";
            return false;
        }else if(mobileNo.length()<9){
            msg="Mobile number cannot be less than 9 digits.";
            return false;
        }else if(TextUtils.isEmpty(queryEt.getText().toString().trim())){
            msg="Query cannot be empty.";
            return false;
        }else{
            return true;
        }
    }

    private void contactusApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.contact_us,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                            Utils.SOP("response=contactusApi=" + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("flag").equalsIgnoreCase("success")) {
                                // Only the query is cleared, so the email and mobile stay filled
                                // for the next message.
                                queryEt.setText("");
                                Utils.showToastS(mActivity, "Query send Sucessfully.");
                            }else if (obj.getString("flag").equalsIgnoreCase("error")) {
                                // An "error" flag shows the server's msg text in
                                // Utils.singleUserDialog, and any other flag asks the user to try
                                // later.
                                Utils.singleUserDialog(mActivity,obj.getString("msg"));
                            } else {
                                Utils.showToastS(mActivity, "Please try after some time.");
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
                // Sends both the number typed in the form and the registered number from
                // preferences, which can differ if the user edited the field.
                params.put("mobile",mobileNo);
                params.put("reg_mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("email",emailEt.getText().toString().trim());
                params.put("query",queryEt.getText().toString().trim());
                params.put("device_token",android_id);
                params.put("ApiAuthenticationKey",Constant.ApiAuthenticationKey);
                Utils.SOP("param=contactusApi==\nURL==" + Urls.contact_us);
                return params;
            }
        };
         VolleySingleton.getInstance(mActivity).addToRequestQueue(stringRequest);
    }


}
