/*
 * Runs ForgotPinActivity against the test server. A registered number opens a dialog with OTP and
 * new-PIN fields and a countdown, and OK sends both to be checked. submit launches a fresh
 * activity, types the number and taps submit, so each call starts from a clean screen. One test
 * reads the OTP from the last SMS sent to the AMA number and expects the server's PIN to change.
 * Another keeps the PIN after a wrong OTP, and the last covers the local number checks, an
 * unregistered number and cancel.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The PIN is reset with an OTP sent to the registered number. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPinTest extends AppTestSupport {

    /**
     * Returns the activity so that callers can check whether it finishes.
     */
    private ForgotPinActivity submit(String number) {
        ForgotPinActivity activity = launch(ForgotPinActivity.class);
        type(activity, R.id.mobileEt, number);
        click(activity, R.id.submitBtn);
        return activity;
    }

    @Test
    public void otpAndNewPinResetThePin() throws Exception {
        ForgotPinActivity activity = submit("0241234567");
        Dialog dialog = waitForDialogWith(R.id.pinEt);
        assertTrue(((TextView) dialog.findViewById(R.id.titleTv)).getText().toString().contains(" 0241234567."));
        TextView timer = dialog.findViewById(R.id.timerTv);
        // idleFor moves the main looper's clock forward, so the countdown's delayed ticks run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("02:54", timer.getText().toString());
        // A further 180 s, 305 s in all, runs the countdown out so that the resend button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        View resend = dialog.findViewById(R.id.resendBtn);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Resending hides the button and shows the timer again. The OTP is then taken from the
        // latest SMS as its first run of four digits, so a body such as "OTP 4821 for reset"
        // yields 4821.
        waitFor(() -> timer.getVisibility() == View.VISIBLE && resend.getVisibility() == View.GONE);

        ((EditText) dialog.findViewById(R.id.otpEt)).setText(lastSms(AMA).replaceAll("\\D*(\\d{4}).*", "$1"));
        ((EditText) dialog.findViewById(R.id.pinEt)).setText("8642");
        dialog.findViewById(R.id.okBtn).performClick();
        waitForToast("OTP verified.");
        assertTrue(activity.isFinishing());
        assertEquals("8642", server("pin", AMA));
    }

    @Test
    public void wrongOtpShowsTheMessageAndKeepsThePin() throws Exception {
        ForgotPinActivity activity = submit("0241234567");
        Dialog dialog = waitForDialogWith(R.id.pinEt);
        // The checks run in order, empty OTP and then empty PIN, each ending with a toast before
        // anything is sent.
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals("Enter OTP.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.otpEt)).setText("99999");
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals("Enter new Pin.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.pinEt)).setText("8642");
        dialog.findViewById(R.id.okBtn).performClick();
        // Only now is the request sent. The server refuses the OTP, the activity stays open and
        // the stored PIN keeps its seeded value.
        waitForToast("Invalid OTP.");
        assertFalse(activity.isFinishing());
        assertEquals("1234", server("pin", AMA));
    }

    @Test
    public void numberRulesUnknownNumberAndCancel() {
        submit("");
        assertEquals("Mobile Number cannot be empty.", ShadowToast.getTextOfLatestToast());
        // Eight digits falls short of the nine-digit minimum.
        submit("02412345");
        assertEquals("Mobile number cannot be less than 9 digits.", ShadowToast.getTextOfLatestToast());
        // Passes the local checks, so the refusal comes from the server's reply, which is why
        // waitForToast is used rather than reading the latest toast at once.
        submit("0551234567");
        waitForToast("Mobile number is not registered.");
        ForgotPinActivity activity = submit("0241234567");
        Dialog dialog = waitForDialogWith(R.id.pinEt);
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and also clears the typed number.
        assertEquals("", ((EditText) activity.findViewById(R.id.mobileEt)).getText().toString());
    }
}
