package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velravel.util.ChooseImageNewActivity;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign-up, by a SIM whose number matches or else by an OTP read from the SMS. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTestSupport {
    static final String NEW = "551234567";

    private SignupActivity open(String simNumber) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber(simNumber).buildSubscriptionInfo());
        SignupActivity activity = launch(SignupActivity.class, new Intent(app, SignupActivity.class).putExtra("mobile", "0" + NEW));
        type(activity, R.id.fullNameEt, "Esi Owusu");
        type(activity, R.id.emailEt, "esi@velravel.local");
        type(activity, R.id.pinEt, "2468");
        type(activity, R.id.confirmPinEt, "2468");
        return activity;
    }

    private static void assertSignedUp(Activity activity) throws Exception {
        Intent next = waitForStart(activity, QRSignUpActivity.class);
        assertEquals("Esi Owusu", next.getStringExtra("name"));
        assertEquals(NEW, next.getStringExtra("mobile"));
        assertEquals(NEW, Utils.getPreferenceValues(activity, Constant.MOBILE));
        assertEquals("Esi Owusu", Utils.getPreferenceValues(activity, Constant.FULL_NAME));
        assertEquals("2468", server("pin", NEW));
    }

    @Test
    public void simWithTheNumberRegistersWithThePicture() throws Exception {
        SignupActivity activity = open("+233" + NEW);
        click(activity, R.id.profileIv);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChooseImageNewActivity.class.getName(), chooser.getComponent().getClassName());
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertEquals(8, shownWidth(activity, R.id.profileIv));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        assertNotEquals(8, shownWidth(activity, R.id.profileIv));

        click(activity, R.id.doneTickIv);
        assertSignedUp(activity);
        assertTrue(Utils.getPreferenceValues(app, Constant.PROFILE_PIC).contains("/files/profile_" + NEW));
    }

    @Test
    public void simWithoutNumberVerifiesTheOtpFromTheSms() throws Exception {
        SignupActivity activity = open("");
        click(activity, R.id.doneTickIv);
        Dialog dialog = waitForDialogWith(R.id.otpEt);
        TextView timer = dialog.findViewById(R.id.timerTv);
        View resend = dialog.findViewById(R.id.resendBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("03:58", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitFor(() -> resend.getVisibility() == View.GONE);
        assertEquals(2, ((java.util.List<?>) server("messages", NEW)).size());

        receiveSms(lastSms(NEW));
        EditText otp = dialog.findViewById(R.id.otpEt);
        assertEquals(4, otp.getText().length());
        dialog.findViewById(R.id.okBtn).performClick();
        waitForToast("OTP verified.");
        assertSignedUp(activity);
    }

    @Test
    public void wrongOtpIsRefusedAndCancelCloses() throws Exception {
        SignupActivity activity = open("");
        click(activity, R.id.doneTickIv);
        Dialog dialog = waitForDialogWith(R.id.otpEt);
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals("Wait for OTP to be entered.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.otpEt)).setText("99999");
        dialog.findViewById(R.id.okBtn).performClick();
        waitForToast("Invalid OTP.");
        assertEquals("", ((EditText) activity.findViewById(R.id.pinEt)).getText().toString());

        click(activity, R.id.doneTickIv);
        assertEquals("Pin cannot be empty.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.pinEt, "2468");
        type(activity, R.id.confirmPinEt, "2468");
        click(activity, R.id.doneTickIv);
        Dialog again = waitForDialogWith(R.id.otpEt);
        again.findViewById(R.id.cancelBtn).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void otherSimNumberShowsTheNoneMatchesDialog() {
        SignupActivity activity = open("+233209999999");
        click(activity, R.id.doneTickIv);
        assertTrue(dialogMessage().startsWith("None of the numbers installed in the phone matches"));
    }

    @Test
    public void formRules() {
        String[][] cases = {
                {"fullNameEt", "", "Full Name cannot be empty."},
                {"emailEt", "esi@", "Enter valid email."},
                {"pinEt", "", "Pin cannot be empty."},
                {"pinEt", "246", "Pin cannot be less than 4."},
                {"confirmPinEt", "", "Confirm Pin cannot be empty."},
                {"confirmPinEt", "1357", "Pin is not same."},
        };
        for (String[] c : cases) {
            SignupActivity activity = open("+233" + NEW);
            type(activity, activity.getResources().getIdentifier(c[0], "id", app.getPackageName()), c[1]);
            click(activity, R.id.doneTickIv);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }
}
