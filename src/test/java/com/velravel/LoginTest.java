/*
 * Runs LoginActivity with the phone-state and call permissions granted and the AMA number saved as
 * the verified mobile. enterPin launches and types the PIN without tapping any button, so typing
 * the PIN alone starts the login. assertLoggedIn waits for the dashboard and checks the profile
 * values saved from the reply. The tests cover a denied permission, a wrong PIN, a different
 * device id resolved by OTP and confirmation, a SIM with another number, and the forgot-PIN link.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** A 4-digit PIN logs in, by way of the device checks and, where needed, an OTP. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    /**
     * Runs before every test, so each one starts from a verified number.
     */
    @Before
    public void verifiedNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Utils.savePreferenceValues(app, Constant.MOBILE, AMA);
    }

    private LoginActivity enterPin(String pin) {
        LoginActivity activity = launch(LoginActivity.class);
        type(activity, R.id.pinEt, pin);
        return activity;
    }

    /**
     * Each value comes from the login reply: name, id, contact email and first-login flag.
     */
    private void assertLoggedIn(LoginActivity activity) {
        waitForStart(activity, DashboardActivity.class);
        assertEquals("Ama Mensah", Utils.getPreferenceValues(app, Constant.FULL_NAME));
        assertEquals("1", Utils.getPreferenceValues(app, Constant.ID));
        assertEquals("support@velravel.local", Utils.getPreferenceValues(app, Constant.CONTACT_US_EMAIL));
        assertEquals("Yes", Utils.getPreferenceValues(app, Constant.IS_FIRST_LOGIN));
    }

    @Test
    public void rightPinOnTheAccountsDeviceOpensTheDashboard() {
        LoginActivity activity = enterPin("1234");
        assertLoggedIn(activity);
        // A non-empty push token is saved on the plain login path.
        assertFalse(Utils.getPreferenceValues(app, Constant.FCM_TOKEN).isEmpty());
    }

    @Test
    public void deniedPhoneStateStillLogsIn() {
        // Turns off both the app permission and the subscription manager's check, so the SIM
        // number can't be read, yet the login still succeeds.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        assertLoggedIn(enterPin("1234"));
    }

    @Test
    public void wrongPinShowsTheServersMessage() {
        LoginActivity activity = enterPin("9999");
        TextView msg = activity.findViewById(R.id.msgTv);
        // The server's text appears in msgTv, not as a toast.
        waitFor(() -> msg.getText().toString().equals("Invalid pin."));
    }

    @Test
    public void anotherDeviceTakesOverAfterOtpAndConfirmation() throws Exception {
        // A different ANDROID_ID makes this device differ from the one the account is registered
        // on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b0b0b0b0b0b0b0b0");
        LoginActivity activity = enterPin("1234");
        Dialog otp = waitForDialogWith(R.id.otpEt);
        // Hands the app the SMS last sent to the number. The OK tap that follows types nothing, so
        // the OTP must come from this SMS.
        receiveSms(lastSms(AMA));
        otp.findViewById(R.id.okBtn).performClick();
        waitFor(() -> dialogMessage().startsWith("You are already logged in on another device"));
        // Confirming the takeover finishes the login and saves this device's id as the server
        // device token.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertLoggedIn(activity);
        assertEquals("b0b0b0b0b0b0b0b0", Utils.getPreferenceValues(app, Constant.DEVICE_TOKEN_SERVER));
    }

    @Test
    public void simOfAnotherNumberOffersReRegistration() {
        // Gives the SIM another number through both SubscriptionManager and TelephonyManager.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+233209999999").buildSubscriptionInfo());
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("+233209999999");
        LoginActivity activity = enterPin("1234");
        // The prefix is matched exactly, double space included.
        waitFor(() -> dialogMessage().startsWith("The  registered number is different"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent verify = waitForStart(activity, VerifyMobileActivity.class);
        // The SIM number is passed on with its +233 country code replaced by a leading 0.
        assertEquals("0209999999", verify.getStringExtra("mobile"));
    }

    @Test
    public void forgotPinLinkOpensReset() {
        LoginActivity activity = launch(LoginActivity.class);
        click(activity, R.id.forgetpinTv);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("ForgotPinActivity"));
    }
}
