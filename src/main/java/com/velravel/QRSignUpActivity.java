/*
 * Shows a QR code for the user and uploads the same image to the server. onCreate takes name and
 * mobile from the intent and packs app, mobile and name into a JSON string. It renders that string
 * as a 400×400 QR bitmap in doneTickIv and calls qrCodePicApi only if encoding succeeds. The
 * upload reads the image back from doneTickIv's drawable, so it has to start after the bitmap is
 * set. A successful upload stores the server's picture value in preferences. The setup-complete
 * button opens the login screen and finishes this one, whether or not the upload has ended.
 */
package com.velravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.velravel.util.AppHelper;
import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;
import com.velravel.util.VolleyMultipartRequest;
import com.velravel.util.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class QRSignUpActivity extends AppCompatActivity {
    private Activity mActivity;
    /**
     * The dialog cannot be cancelled by the user; both upload listeners dismiss it.
     */
    private ProgressDialog progressDialog;
    private Button setupCompleteBtn;

    private TextView userNameTv;
    private ImageView doneTickIv;

    /**
     * This is replaced by the intent's value, which is null if the extra is missing. It goes into
     * the QR payload, the upload params and the uploaded file name.
     */
    private String mobileNo = "";

    public static SecretKey key;
    private static Cipher ecipher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_qrsign_up);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        setupCompleteBtn = findViewById(R.id.setupCompleteBtn);
        userNameTv = findViewById(R.id.userNameTv);
        doneTickIv = findViewById(R.id.doneTickIv);

        if (getIntent() != null) {
            userNameTv.setText(getIntent().getStringExtra("name"));
            mobileNo = getIntent().getStringExtra("mobile");
        }
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app", "velravel");
            jsonData.put("mobile", mobileNo);
            // The name is read back from the view and trimmed, so the QR payload carries the same
            // name the screen shows, without outer spaces.
            jsonData.put("name", userNameTv.getText().toString().trim());
        } catch (JSONException e) {
            // A JSONException is only logged. Whatever was put before it is still encoded into the
            // QR code.
            e.printStackTrace();
        }

        String qrCodeData = jsonData.toString();
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // 400 by 400 is the size of the bit matrix, and so the pixel size of the bitmap that
            // BarcodeEncoder draws from it.
            BitMatrix bitMatrix = multiFormatWriter.encode(qrCodeData, BarcodeFormat.QR_CODE, 400, 400);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            doneTickIv.setImageBitmap(bitmap);

            // The upload starts only once the bitmap is in the view, because getByteData reads the
            // image from there; a WriterException skips both steps.
            qrCodePicApi();

        } catch (WriterException e) {
            e.printStackTrace();
        }

        setupCompleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mActivity, LoginActivity.class));
                finish();
            }
        });
    }

    public static String encrypt(String str) {
        try {
            // Encode the string into bytes using utf-8
            byte[] utf8 = str.getBytes("UTF8");

            // Encrypt
            byte[] enc = ecipher.doFinal(utf8);

            // Encode bytes to base64 to get a string
            return new String(Base64.encode(enc, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*QR Code*/
    private void qrCodePicApi() {
        Utils.hideSoftKeyboard(mActivity);
        progressDialog.show();
        // Multipart POST: getParams supplies the text fields and getByteData the image part. The
        // response bytes are turned into a String with the platform's default charset.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, Urls.save_qrcode, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                progressDialog.dismiss();
                String resultResponse = new String(response.data);
                Utils.SOP("response=registrationApi=" + resultResponse);
                try {
                    JSONObject j = new JSONObject(resultResponse);
                    if (j.getString("flag").equalsIgnoreCase("success")) {
                        JSONObject object = j.getJSONObject("response");
                        // Stores the server's value for the uploaded picture. A flag other than
                        // success or bad JSON only shows a toast.
                        Utils.savePreferenceValues(mActivity, Constant.QRCODE_PIC, object.getString("qrcode_pic"));
                    } else {
                        Utils.showToastS(mActivity, "Please try again after sometime.");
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
                        // Error types not listed below, such as timeouts, ask for a retry.
                        String errorMessage = "";
                        // NoConnectionError is a subclass of NetworkError in Volley, so it has to
                        // be tested first, or it would show the general network message.
                        if (error instanceof NoConnectionError) {
                            errorMessage = "No internet connection.";
                        } else if (error instanceof ServerError) {
                            errorMessage = "ServerError.";
                        } else if (error instanceof NetworkError) {
                            errorMessage = "Network Error.";
                        } else {
                            errorMessage = "Please try again.";
                        }
                        Utils.showToastS(mActivity, errorMessage);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNo);
                params.put("ApiAuthenticationKey", Constant.ApiAuthenticationKey);

                // the API key is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("ApiAuthenticationKey");
                Utils.SOP("param=registrationApi==" + loggedParams + "\nURL==" + Urls.save_qrcode);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are sent; the API key travels in the body params instead.
                return new HashMap<>();
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The part is named as a .jpg with mobileNo in the name and typed image/jpeg. Its
                // bytes come from AppHelper converting the QR drawable now shown in doneTickIv.
                DataPart imgFile = new DataPart("qrcode_" + mobileNo + ".jpg", AppHelper.getFileDataFromDrawable(mActivity, doneTickIv.getDrawable()), "image/jpeg");
                params.put("qrcode_pic", imgFile);
                Utils.SOP("getByteData=getFileName===" + imgFile.getFileName() + "=" + imgFile.getType() + "=" + imgFile.getContent());
                return params;
            }
        };
        // Raises the timeout for each attempt to 30 000 ms; the retry count and backoff multiplier
        // stay at Volley's defaults.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(mActivity).addToRequestQueue(multipartRequest);

    }
}
