package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A number is checked with mobile money, then with the app's server. */
@RunWith(RobolectricTestRunner.class)
public class VerifyMobileTest extends AppTestSupport {

    private VerifyMobileActivity submit(String number) {
        VerifyMobileActivity activity = launch(VerifyMobileActivity.class);
        type(activity, R.id.mobileEt, number);
        click(activity, R.id.nextbIv);
        return activity;
    }

    @Test
    public void registeredNumberIsSavedAndOpensLogin() {
        VerifyMobileActivity activity = submit("0241234567");
        Intent next = waitForStart(activity, LoginActivity.class);
        assertEquals(AMA, next.getStringExtra("mobile"));
        assertEquals(AMA, Utils.getPreferenceValues(app, Constant.MOBILE));
        assertEquals(DEVICE, Utils.getPreferenceValues(app, Constant.DEVICE_TOKEN_SERVER));
    }

    @Test
    public void newOrUnfinishedNumbersGoToSignup() {
        assertEquals("0551234567", waitForStart(submit("0551234567"), SignupActivity.class).getStringExtra("mobile"));
        assertEquals("0271234567", waitForStart(submit("0271234567"), SignupActivity.class).getStringExtra("mobile"));
    }

    @Test
    public void numberRulesAndRefusals() {
        submit(" ");
        assertEquals("Please enter mobile number.", ShadowToast.getTextOfLatestToast());
        submit("02412345");
        assertEquals("Mobile number cannot be less than 9 digits.", ShadowToast.getTextOfLatestToast());
        submit("0209999999");
        waitForToast("Mobile Number is not registered on mobile money(MTN).");
        VerifyMobileActivity blocked = submit("0261234567");
        waitForToast("User is block by admin.");
        assertNull(shadowOf(blocked).getNextStartedActivity());
    }

    @Test
    public void noServerSaysNoConnection() throws Exception {
        server("stop", new Class<?>[0]);
        submit("0241234567");
        waitForToast("No internet connection.");
    }

    @Test
    public void noSimCardOpensTheDialog() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        launch(VerifyMobileActivity.class);
        assertEquals("No SIM card found. Please insert a SIM card to continue.", dialogMessage());
    }
}
