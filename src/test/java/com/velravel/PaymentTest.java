/*
 * Follows a payment from ConfirmPaymentActivity into PaymentProcessingActivity. confirm signs in
 * and opens the confirmation screen for the KOFI payee. A right swipe on userLl checks the amount
 * and asks for confirmation in a dialog, and confirming starts processing with number, amount and
 * description. pay opens the processing screen directly with those extras, and waitForPanel
 * advances the main looper until the success, failed or pending panel shows. Server balances are
 * read afterwards to see whether money moved.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The payment is confirmed by a right swipe, then started and followed. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTestSupport {

    /**
     * Passes the number, name and image extras, with an empty image.
     */
    private ConfirmPaymentActivity confirm() {
        signInAsAma();
        return launch(ConfirmPaymentActivity.class, new Intent(app, ConfirmPaymentActivity.class)
                .putExtra("mobile", KOFI).putExtra("name", "Kofi Boateng").putExtra("image", ""));
    }

    /**
     * Sends down, move and up events at x 10, 120 and 300 and y 20, 40 ms apart and sharing one
     * downTime, so the view sees a single left-to-right gesture. Each event is recycled after
     * dispatch.
     */
    private static void swipeRight(View view) {
        long t = SystemClock.uptimeMillis();
        float[][] path = {{MotionEvent.ACTION_DOWN, 10, 0}, {MotionEvent.ACTION_MOVE, 120, 40}, {MotionEvent.ACTION_UP, 300, 80}};
        for (float[] p : path) {
            // p[0] is the action, p[1] the x position and p[2] the time offset from t.
            MotionEvent e = MotionEvent.obtain(t, t + (long) p[2], (int) p[0], p[1], 20, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Opens the processing screen without the confirmation step, always with the description
     * "rent".
     */
    private PaymentProcessingActivity pay(String mobile, String amount) {
        signInAsAma();
        return launch(PaymentProcessingActivity.class, new Intent(app, PaymentProcessingActivity.class)
                .putExtra("credit_mobile", mobile).putExtra("amount", amount).putExtra("description", "rent"));
    }

    /** Lets the 10 s waits between status checks pass while the replies come in. */
    private static void waitForPanel(PaymentProcessingActivity activity, int panel) {
        waitFor(() -> {
            // Two seconds of looper time per poll, so five polls cover one 10 s wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return activity.findViewById(panel).getVisibility() == View.VISIBLE;
        });
    }

    private static String error(PaymentProcessingActivity activity) {
        return ((TextView) activity.findViewById(R.id.errorTv)).getText().toString();
    }

    @Test
    public void rightSwipeAndConfirmationStartThePayment() {
        ConfirmPaymentActivity activity = confirm();
        // The stored numbers lack the leading zero, and the screen adds it back.
        assertEquals("0" + AMA, ((TextView) activity.findViewById(R.id.debitedNoTv)).getText().toString());
        assertEquals("Ama Mensah", ((TextView) activity.findViewById(R.id.meUserTv)).getText().toString());
        assertEquals("0" + KOFI, ((TextView) activity.findViewById(R.id.creditedNoTv)).getText().toString());
        assertEquals("Kofi Boateng", ((TextView) activity.findViewById(R.id.creditNameTv)).getText().toString());
        type(activity, R.id.amountEt, "12.5");
        type(activity, R.id.descriptionEt, "rent");
        swipeRight(activity.findViewById(R.id.userLl));
        // The dialog repeats the amount exactly as typed, 12.5 and not 12.50.
        assertEquals("Is the amount correct ?\nGH\u20B5 12.5", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent processing = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentProcessingActivity.class.getName(), processing.getComponent().getClassName());
        assertEquals(KOFI, processing.getStringExtra("credit_mobile"));
        assertEquals("12.5", processing.getStringExtra("amount"));
        assertEquals("rent", processing.getStringExtra("description"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void amountRulesFilterAndNoNetwork() {
        ConfirmPaymentActivity activity = confirm();
        // An empty field, a lone point and a zero value are each refused with a toast before any
        // dialog opens.
        String[][] cases = {{"", "Please enter amount."}, {".", "Minimum amount should be greater than Gh\u20B5 0."},
                {"0.0", "Minimum amount should be greater than Gh\u20B5 0."}};
        for (String[] c : cases) {
            type(activity, R.id.amountEt, c[0]);
            swipeRight(activity.findViewById(R.id.userLl));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        EditText amount = activity.findViewById(R.id.amountEt);
        amount.setText("");
        // Typed one character at a time so the input filter sees each edit. The third decimal
        // digit is refused, which leaves 7.25.
        for (char c : "7.255".toCharArray()) amount.append(String.valueOf(c));
        assertEquals("7.25", amount.getText().toString());
        // The filter tests the text as the edit leaves it: a digit before the point still goes in.
        amount.getText().insert(0, "1");
        assertEquals("17.25", amount.getText().toString());

        // With no active network, the swipe still opens the confirmation dialog, and confirming it
        // is what reports no internet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        swipeRight(activity.findViewById(R.id.userLl));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_internet_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void successMovesTheMoneyAndContinuesToTheDashboard() throws Exception {
        PaymentProcessingActivity activity = pay(KOFI, "12.5");
        waitForPanel(activity, R.id.sucessLL);
        assertEquals("Your Payment of GH₵ 12.5 was successfully completed.",
                ((TextView) activity.findViewById(R.id.yourPaymentTv)).getText().toString());
        // The payer goes from 500.00 to 487.50 after paying 12.5, and the payee goes from 20.00 to
        // 32.50.
        assertEquals("487.50", server("balance", AMA));
        assertEquals("32.50", server("balance", KOFI));
        click(activity, R.id.taptoContinueTv);
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // Here the flags are compared whole, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());
    }

    @Test
    public void failuresShowTheMappedCodeOrTheServersMessage() throws Exception {
        // 600 is more than the 500.00 balance, so the payment fails and the payer's balance is
        // left as it was.
        PaymentProcessingActivity poor = pay(KOFI, "600");
        waitForPanel(poor, R.id.failedLL);
        assertEquals("There is not have enough funds to complete the transaction.", error(poor));
        assertEquals("500.00", server("balance", AMA));

        // A number with no mobile money wallet fails with its own message.
        PaymentProcessingActivity noWallet = pay("209999999", "5");
        waitForPanel(noWallet, R.id.failedLL);
        assertEquals("Number is not registered on mobile money.", error(noWallet));
    }

    @Test
    public void unsettledPaymentIsPendingAfterTwoChecks() throws Exception {
        // With settle_seconds at 3600, the payment doesn't settle during the status checks, so the
        // pending panel appears.
        useSeed("setting|settle_seconds|3600");
        PaymentProcessingActivity activity = pay(KOFI, "5");
        waitForPanel(activity, R.id.pTransactionLL);
        // Back from the pending panel starts the dashboard.
        activity.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutDeviceGetsTheSingleUserDialog() {
        signInAsAma();
        // A saved server device token that differs from this device brings up the single-user
        // dialog as soon as the screen opens.
        Utils.savePreferenceValues(app, Constant.DEVICE_TOKEN_SERVER, "b0b0b0b0b0b0b0b0");
        launch(PaymentProcessingActivity.class, new Intent(app, PaymentProcessingActivity.class)
                .putExtra("credit_mobile", KOFI).putExtra("amount", "5"));
        waitFor(() -> app.getString(R.string.loginDeffUser).equals(dialogMessage()));
    }

    @Test
    public void missingAmountGoesBackToTheDashboard() {
        signInAsAma();
        PaymentProcessingActivity activity = launch(PaymentProcessingActivity.class,
                new Intent(app, PaymentProcessingActivity.class).putExtra("credit_mobile", KOFI));
        // With no amount extra, the screen starts the dashboard at once and shows a retry toast.
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Please try again after sometime.", ShadowToast.getTextOfLatestToast());
    }
}
