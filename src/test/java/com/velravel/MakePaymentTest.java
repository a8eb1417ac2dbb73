/*
 * Covers MakePaymentActivity, where the payee number is typed, picked through ContactActivity or
 * read from a scanned QR code. The number is then checked locally and against the server. open
 * signs in and launches a fresh activity. scan taps the scan button, checks that the scanner was
 * started for result, and replies with the given text as the scan result. A valid payee leads to
 * ConfirmPaymentActivity with number, name and image.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The payee is typed, picked from the contacts or scanned, then checked. */
@RunWith(RobolectricTestRunner.class)
public class MakePaymentTest extends AppTestSupport {

    private MakePaymentActivity open() {
        signInAsAma();
        return launch(MakePaymentActivity.class);
    }

    /**
     * KOFI holds the payee number without the leading zero. The typed +233 form and the scanned 0
     * form both have to reduce to it.
     */
    private static void assertConfirmKofi(Activity activity) {
        Intent confirm = waitForStart(activity, ConfirmPaymentActivity.class);
        assertEquals(KOFI, confirm.getStringExtra("mobile"));
        assertEquals("Kofi Boateng", confirm.getStringExtra("name"));
        // Only the presence of the image extra is checked, not its value.
        assertTrue(confirm.hasExtra("image"));
    }

    private MakePaymentActivity scan(String contents) {
        MakePaymentActivity activity = open();
        click(activity, R.id.scantoPayBtnn);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // Mimics the scanner's reply. Intents.Scan.RESULT is the ZXing extra that carries the
        // decoded text.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        return activity;
    }

    @Test
    public void typedNumberIsCheckedAndOpensConfirmation() {
        MakePaymentActivity activity = open();
        type(activity, R.id.mobileEt, "+233201234567");
        click(activity, R.id.proceedPayBtn);
        assertConfirmKofi(activity);
    }

    @Test
    public void scannedCodeIsCheckedAndOpensConfirmation() {
        assertConfirmKofi(scan("{\"app\":\"velravel\",\"mobile\":\"0201234567\",\"name\":\"Kofi Boateng\"}"));
    }

    @Test
    public void contactBookAsksForAccessThenFillsTheNumber() {
        MakePaymentActivity activity = open();
        // Without READ_CONTACTS, the first tap asks for it instead of opening the list.
        click(activity, R.id.contactBookIv);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once the permission is granted, the same tap starts ContactActivity for result.
        click(activity, R.id.contactBookIv);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The returned number has a leading space and inner spaces, and all of them are removed
        // before it fills the field.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("mobile", " 020 123 4567"));
        assertEquals("0201234567", ((EditText) activity.findViewById(R.id.mobileEt)).getText().toString());
    }

    @Test
    public void signedOutDeviceGetsTheSingleUserDialogLeadingToLogin() {
        // A device id other than the account's makes the payee check return the single-user
        // message.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b0b0b0b0b0b0b0b0");
        MakePaymentActivity activity = open();
        type(activity, R.id.mobileEt, "0201234567");
        click(activity, R.id.proceedPayBtn);
        String message = app.getString(R.string.loginDeffUser);
        waitFor(() -> message.equals(dialogMessage()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masks the flags so that only these two are compared, and other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void numberRules() {
        MakePaymentActivity activity = open();
        // Each rule is checked locally, so its toast is already the latest when read. The third
        // case is the signed-in user's own number.
        String[][] cases = {
                {"", "Please enter mobile number."},
                {"02012345", "Please enter correct mobile number."},
                {"0241234567", "You can not transfer money to your own account."},
        };
        for (String[] c : cases) {
            type(activity, R.id.mobileEt, c[0]);
            click(activity, R.id.proceedPayBtn);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // Passes the local checks, so the answer comes from the server and the test waits for it.
        type(activity, R.id.mobileEt, "0209999999");
        click(activity, R.id.proceedPayBtn);
        waitForToast("Mobile is not registered on mobile money(MTN).");
    }

    @Test
    public void scanChecks() {
        // The own-number check also catches the number without its leading 0. A code for another
        // app, a blank mobile, or text that is not JSON each count as an invalid code.
        String[][] cases = {
                {"{\"app\":\"velravel\",\"mobile\":\"0241234567\"}", "You can not transfer money to your own account."},
                {"{\"app\":\"velravel\",\"mobile\":\"241234567\"}", "You can not transfer money to your own account."},
                {"{\"app\":\"other\",\"mobile\":\"0201234567\"}", "Not a valid QR code."},
                {"{\"app\":\"velravel\",\"mobile\":\" \"}", "Not a valid QR code."},
                {"velravel 0201234567", "Not a valid QR code."},
        };
        for (String[] c : cases) {
            // Each case launches a new activity through scan, so no state carries from one case to
            // the next.
            scan(c[0]);
            // The scanned text is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
