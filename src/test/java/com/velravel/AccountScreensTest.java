package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.velravel.fragment.HomeFragment;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** My QR code, contact us, change PIN and edit profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestSupport {

    private DashboardActivity open(int menuItem) {
        signInAsAma();
        DashboardActivity dashboard = launch(DashboardActivity.class);
        shadowOf(dashboard).clickMenuItem(menuItem);
        DashboardTest.shown(dashboard);
        return dashboard;
    }

    @Test
    public void myQrCodeShowsTheUploadedImage() {
        launch(QRSignUpActivity.class, new Intent(app, QRSignUpActivity.class).putExtra("name", "Ama Mensah").putExtra("mobile", AMA));
        waitFor(() -> !Utils.getPreferenceValues(app, Constant.QRCODE_PIC).isEmpty());
        DashboardActivity dashboard = open(R.id.menu_qr_code);
        ImageView qr = dashboard.findViewById(R.id.qrCodeIv);
        waitFor(() -> qr.getDrawable() != null);
    }

    @Test
    public void contactUsSendsTheQueryAndLinksToSupport() throws Exception {
        Utils.savePreferenceValues(app, Constant.CONTACT_US_EMAIL, "support@velravel.local");
        Utils.savePreferenceValues(app, Constant.CONTACT_US_NUMBER, "0302000000");
        DashboardActivity dashboard = open(R.id.menu_contact_us);
        assertEquals("0" + AMA, ((EditText) dashboard.findViewById(R.id.mobileEt)).getText().toString());
        type(dashboard, R.id.queryEt, "My payment is late.");
        click(dashboard, R.id.submitBtn);
        waitForToast("Query send Sucessfully.");
        assertEquals("", ((EditText) dashboard.findViewById(R.id.queryEt)).getText().toString());
        @SuppressWarnings("unchecked")
        List<Map<String, String>> queries = (List<Map<String, String>>) server("queries", new Class<?>[0]);
        assertEquals("My payment is late.", queries.get(0).get("query"));
        assertEquals("ama@velravel.local", queries.get(0).get("email"));

        click(dashboard, R.id.emailTv);
        Intent mail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:support@velravel.local?subject"));
        click(dashboard, R.id.mobileTv);
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0302000000", dial.getData().toString());
    }

    @Test
    public void contactUsRules() {
        DashboardActivity dashboard = open(R.id.menu_contact_us);
        String[][] cases = {
                {"", "0241234567", "Q", "Email cannot be empty."},
                {"ama@", "0241234567", "Q", "Enter valid email."},
                {"ama@velravel.local", "0", "Q", "Mobile number cannot be empty."},
                {"ama@velravel.local", "024123456", "Q", "Mobile number cannot be less than 9 digits."},
                {"ama@velravel.local", "0241234567", " ", "Query cannot be empty."},
        };
        for (String[] c : cases) {
            type(dashboard, R.id.emailEt, c[0]);
            type(dashboard, R.id.mobileEt, c[1]);
            type(dashboard, R.id.queryEt, c[2]);
            click(dashboard, R.id.submitBtn);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void changePinChecksTheOldPinThenGoesHome() throws Exception {
        DashboardActivity dashboard = open(R.id.menu_change_pin);
        click(dashboard, R.id.submitBtn);
        assertEquals("Please enter old pin.", ShadowToast.getTextOfLatestToast());
        type(dashboard, R.id.oldpinEt, "9999");
        click(dashboard, R.id.submitBtn);
        waitForToast("Incorrect pin.");
        type(dashboard, R.id.oldpinEt, "1234");
        click(dashboard, R.id.submitBtn);
        EditText newPin = dashboard.findViewById(R.id.newpinEt);
        waitFor(() -> newPin.getVisibility() == View.VISIBLE);
        assertTrue(!dashboard.findViewById(R.id.oldpinEt).isEnabled());

        String[][] cases = {{"", "Please enter new pin."}, {"123", "Pin cannot be less than 4."}};
        for (String[] c : cases) {
            newPin.setText(c[0]);
            click(dashboard, R.id.submitBtn);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        newPin.setText("1234");
        click(dashboard, R.id.submitBtn);
        waitForToast("New Pin can't be Old Pin.");
        newPin.setText("5678");
        click(dashboard, R.id.submitBtn);
        waitForToast("Pin is changed successfully.");
        assertTrue(DashboardTest.shown(dashboard) instanceof HomeFragment);
        assertEquals("5678", server("pin", AMA));
    }

    @Test
    public void editProfileSavesNameAndPictureFromTheGallery() throws Exception {
        signInAsAma();
        EditProfileActivity activity = launch(EditProfileActivity.class);
        assertEquals("Ama Mensah", ((EditText) activity.findViewById(R.id.fullNameEt)).getText().toString());
        click(activity, R.id.profileIv);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(125, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(8, shownWidth(activity, R.id.profileIv));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        assertNotEquals(8, shownWidth(activity, R.id.profileIv));

        type(activity, R.id.fullNameEt, "Ama Owusu");
        click(activity, R.id.updateBtn);
        waitForToast("Profile successfully updated.");
        assertEquals("Ama Owusu", Utils.getPreferenceValues(app, Constant.FULL_NAME));
        assertTrue(Utils.getPreferenceValues(app, Constant.PROFILE_PIC).contains("/files/profile_" + AMA));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editProfileRules() {
        signInAsAma();
        EditProfileActivity activity = launch(EditProfileActivity.class);
        type(activity, R.id.emailEt, "ama@");
        click(activity, R.id.updateBtn);
        assertEquals("Enter valid email.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.fullNameEt, " ");
        click(activity, R.id.updateBtn);
        assertEquals("Full Name cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity);
    }
}
