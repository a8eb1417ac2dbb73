/*
 * Shows the splash screen, checks that RECEIVE_SMS and READ_SMS are granted, then moves on after 2
 * s. The activity is its own Runnable. Each path that goes on posts this with a 2000 ms delay, and
 * run() opens the mobile-verification screen when the IS_FIRST_LOGIN preference is empty,
 * otherwise the login screen, then finishes. If the permissions are refused, only a log line and a
 * toast follow, and the splash stays on screen.
 */
package com.velravel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.velravel.util.Constant;
import com.velravel.util.Utils;

public class SplashActivity extends AppCompatActivity implements Runnable {
    private Activity mActivity;

    private final int REQUEST_SMS_PERMISSIONS = 3;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /** Holds the 2 s wait, so that leaving the splash first drops it. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        setContentView(R.layout.activity_splash);

        mActivity = SplashActivity.this;

        addPermission();
    }

    private void addPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the permissions are granted at runtime. Both must already be granted to
            // skip the request; one missing permission asks for both.
            if (ActivityCompat.checkSelfPermission(mActivity,
                    Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mActivity,
                    Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                handler.postDelayed(this, 2000);
            } else {
                // Both branches send the same request; the toast appears only when no rationale
                // applies.
                if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)
                        || mActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, REQUEST_SMS_PERMISSIONS);
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, REQUEST_SMS_PERMISSIONS);

                    Utils.showToastS(mActivity, "Please provide SMS permission.");
                }
            }
        } else {
            handler.postDelayed(this, 2000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 3 is the request code passed with the SMS permission request. On a grant, the same 2 s
        // delay leads to run(). An interrupted request gives empty arrays and counts as denied.
        if (requestCode == REQUEST_SMS_PERMISSIONS) {
            // The decision reads grantResults[0], which belongs to RECEIVE_SMS, the first name in
            // the requested array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.postDelayed(this, 2000);
            } else {
                Log.e("Permission", "Denied");
                Utils.showToastS(mActivity, "Please provide SMS permission.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        // An absent or empty IS_FIRST_LOGIN value leads to mobile verification, and any stored
        // value leads to login. finish() keeps back from returning to the splash.
        if (TextUtils.isEmpty(Utils.getPreferenceValues(this, Constant.IS_FIRST_LOGIN))) {
            startActivity(new Intent(this, VerifyMobileActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
