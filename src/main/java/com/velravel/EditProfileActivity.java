/*
 * Lets the user change their full name, email and profile picture and sends the changes to the
 * server. The form starts with values read through Utils.getPreferenceValues. Tapping the picture
 * opens ChooseImageNewActivity, and onActivityResult puts the returned bitmap into profileIv and
 * sets isImageCapture. The update button runs validateForm and then editProfileApi, which posts a
 * multipart request. getByteData attaches the picture only while isImageCapture is true. On
 * success, the returned fields are written back with Utils.savePreferenceValues and the activity's
 * result is set to RESULT_OK.
 */
package com.velravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.velravel.util.AppHelper;
import com.velravel.util.ChooseImageNewActivity;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleyMultipartRequest;
import com.velravel.util.VolleySingleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {
    /**
     * The activity itself, used as the Context for dialogs, toasts, preferences, Glide and Volley,
     * including inside the anonymous callbacks.
     */
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private ImageView profileIv;
    private EditText fullNameEt, emailEt;

    private Button updateBtn;
    /**
     * validateForm writes this only when it returns false, so it always holds the reason for the
     * latest failed check, which the update listener shows.
     */
    private String msg = "";

    /**
     * True only after onActivityResult has put a picked or captured bitmap into profileIv, and
     * reset after a successful update, so a later update without a new pick sends no image part.
     */
    private boolean isImageCapture = false;
    /**
     * Sent as the device_token parameter of the update request.
     */
    private String android_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mActivity = EditProfileActivity.this;
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the Back key cannot hide it. Only the response and error callbacks of
        // editProfileApi dismiss it.
        progressDialog.setCancelable(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profileIv = findViewById(R.id.profileIv);
        fullNameEt = findViewById(R.id.fullNameEt);
        emailEt = findViewById(R.id.emailEt);
        updateBtn = findViewById(R.id.updateBtn);

        fullNameEt.setText(Utils.getPreferenceValues(mActivity, Constant.FULL_NAME));
        emailEt.setText(Utils.getPreferenceValues(mActivity, Constant.EMAIL));
        // The placeholder and the error image are the same drawable, so an empty or unloadable
        // stored URL shows the default user image.
        Glide.with(mActivity)
                .load(Utils.getPreferenceValues(mActivity, Constant.PROFILE_PIC))
                .centerCrop()
                .placeholder(R.drawable.user_img)
                .error(R.drawable.user_img)
                .into(profileIv);

        profileIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, ChooseImageNewActivity.class);
                // Request code 125 is the value onActivityResult checks before it reads the chosen
                // image.
                startActivityForResult(intent, 125);
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent only when validation passes. Otherwise msg holds the reason
                // from validateForm.
                if (validateForm()) {
                    editProfileApi();
                } else {
                    Utils.showToastS(mActivity, msg);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        Utils.hideSoftKeyboard(mActivity);
        return true;
    }

    /**
     * Full name is required after trimming, so "   " fails. Email is optional: an empty field
     * passes, and a non-empty one must satisfy Utils.isEmailValid.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(fullNameEt.getText().toString().trim())) {
            msg = "Full Name cannot be empty.";
            return false;
        }

        if (!TextUtils.isEmpty(emailEt.getText().toString().trim())) {    //if email is not empty and then check its validation
            if (!Utils.isEmailValid(emailEt.getText().toString().trim())) {
                msg = "Enter valid email.";
                return false;
            }
        }
        return true;
    }

    private void editProfileApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, Urls.update_profile, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();
                // new String(byte[]) decodes the body with the platform default charset.
                String resultResponse = new String(response.data);
                Utils.SOP("response=editProfileApi=" + resultResponse);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(resultResponse);
                    // getString throws JSONException when "flag" is missing. The catch below asks
                    // the user to try again.
                    if (jsonObject.getString("flag").equalsIgnoreCase("success")) {
                        // getJSONObject throws JSONException when "response" is missing or not an
                        // object, which ends in the "Please try again." toast even though the flag
                        // said success.
                        JSONObject response_jsonObject = jsonObject.getJSONObject("response");
                        Utils.showToastS(mActivity, "Profile successfully updated.");

                        // Only keys present in the response overwrite stored values. A key the
                        // server leaves out keeps the old stored value.
                        if (response_jsonObject.has("username"))
                            Utils.savePreferenceValues(mActivity, Constant.FULL_NAME, response_jsonObject.getString("username"));

                        if (response_jsonObject.has("email"))
                            Utils.savePreferenceValues(mActivity, Constant.EMAIL, response_jsonObject.getString("email"));

                        if (response_jsonObject.has("profilepic"))
                            Utils.savePreferenceValues(mActivity, Constant.PROFILE_PIC, response_jsonObject.getString("profilepic"));

                        // The activity stays open. The caller receives RESULT_OK only when the
                        // user leaves.
                        setResult(RESULT_OK);
                        isImageCapture = false;
                    } else if (jsonObject.getString("flag").equalsIgnoreCase("error")) {
                        Utils.singleUserDialog(mActivity, jsonObject.getString("msg"));
                    } else {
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
                // Errors other than these three types ask for a retry.
                String errorMsg = "";
                // Volley's NoConnectionError is a subclass of NetworkError, so it must be tested
                // before NetworkError or it would show "Network Error." instead.
                if (error instanceof NoConnectionError) {
                    errorMsg = "No internet connection.";
                } else if (error instanceof ServerError) {
                    errorMsg = "ServerError.";
                } else if (error instanceof NetworkError) {
                    errorMsg = "Network Error.";
                } else {
                    errorMsg = "Please try again.";
                }

                Utils.showToastS(mActivity, errorMsg);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so the name and email are read from
                // the fields at send time. The mobile number comes from the stored value, not from
                // the form.
                Map<String, String> params = new HashMap<>();
                params.put("username", fullNameEt.getText().toString().trim());
                params.put("email", emailEt.getText().toString().trim());
                params.put("mobile", Utils.getPreferenceValues(mActivity, Constant.MOBILE));
                params.put("device_token", android_id);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);
                // Only the parameter names are logged, not their values.
                Utils.SOP("param=editProfileApi==" + params.keySet() + "\nURL==" + Urls.update_profile);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return new HashMap<>();
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                // Empty unless a new image was chosen, so a plain name or email change sends only
                // the text parameters.
                Map<String, DataPart> params = new HashMap<>();
                if (isImageCapture) {  //if selected image from mobile gallery or captured
                    // The upload is re-encoded from whatever drawable profileIv is showing, not
                    // from the original file or URI.
                    DataPart imageData = new DataPart("img.jpg", AppHelper.getFileDataFromDrawable(mActivity, profileIv.getDrawable()), "image/jpeg");

                    params.put("profilepic", imageData);
                    Utils.SOP("getByteData=getFileName===" + imageData.getFileName() + "=" + imageData.getType() + "=" + imageData.getContent());
                }
                Utils.SOP("Image=params=" + params + "==isImageCapture==" + isImageCapture);

                return params;
            }
        };

        // The first attempt times out after 30000 ms. The retry count and backoff multiplier are
        // Volley's defaults.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(mActivity).addToRequestQueue(multipartRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.SOP("Edit=requestCode=" + requestCode + "=resultCode=" + resultCode + "=data=" + data);
        // A cancelled pick or any other request code leaves the picture and isImageCapture
        // unchanged.
        if (requestCode == 125 && resultCode == RESULT_OK) {
            if (data != null) {
                // A content URI is loaded through MediaStore. Otherwise the bitmap is taken from
                // the "data" extra.
                if (data.getData() != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), data.getData());
                        profileIv.setImageBitmap(bitmap);
                        isImageCapture = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (data.getExtras() != null) {  //if image is captured by camera
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    profileIv.setImageBitmap(bitmap);
                    isImageCapture = true;
                }
            }
        }
    }
}
