/*
 * Drives DashboardActivity after a sign-in. The home screen shows the saved full name, and its
 * payment entry starts MakePaymentActivity. Each navigation menu item swaps the fragment in the
 * container view. shown is shared with HistoryTest: it runs pending main-looper work so that
 * fragment transactions are committed before the container is read. The edit-profile item starts
 * an activity for result, and an OK result brings back home with the name read again from
 * preferences.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velravel.fragment.ChangePinFragment;
import com.velravel.fragment.ContactusFragment;
import com.velravel.fragment.HomeFragment;
import com.velravel.fragment.TransactionHistoryFragment;
import com.velravel.fragment.ViewQRcodeFragment;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The dashboard shows home first and reaches every other screen from its menu. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

    static Fragment shown(DashboardActivity dashboard) {
        // Fragment replacements are committed on the main looper. Without idling, findFragmentById
        // could still return the previous fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static DashboardActivity openDashboard() {
        return launch(DashboardActivity.class);
    }

    @Test
    public void homeShowsTheUserAndOpensPayment() {
        signInAsAma();
        DashboardActivity dashboard = openDashboard();
        Fragment home = shown(dashboard);
        assertTrue(home instanceof HomeFragment);
        assertEquals("Ama Mensah", ((TextView) dashboard.findViewById(R.id.userNameTv)).getText().toString());
        click(dashboard, R.id.makePaymentTv);
        // Besides starting the payment screen, the tapped entry is left disabled.
        assertFalse(dashboard.findViewById(R.id.makePaymentTv).isEnabled());
        assertEquals(MakePaymentActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuReachesEveryScreen() {
        signInAsAma();
        DashboardActivity dashboard = openDashboard();
        // Pairs each menu id with the fragment class it should show. Home comes last, so the loop
        // ends on the screen it started from.
        Object[][] entries = {
                {R.id.menu_history, TransactionHistoryFragment.class},
                {R.id.menu_qr_code, ViewQRcodeFragment.class},
                {R.id.menu_contact_us, ContactusFragment.class},
                {R.id.menu_change_pin, ChangePinFragment.class},
                {R.id.menu_home, HomeFragment.class},
        };
        for (Object[] entry : entries) {
            assertTrue(shadowOf(dashboard).clickMenuItem((Integer) entry[0]));
            assertEquals(entry[1], shown(dashboard).getClass());
        }
        // Edit profile opens an activity for result, not a fragment, so it is checked apart from
        // the loop.
        shadowOf(dashboard).clickMenuItem(R.id.menu_edit_profile);
        ShadowActivity.IntentForResult edit = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());

        // Moves the dashboard to another fragment and changes the saved name before the result
        // arrives. The checks below then show that an OK result both switches back to home and
        // rereads FULL_NAME.
        shadowOf(dashboard).clickMenuItem(R.id.menu_contact_us);
        Utils.savePreferenceValues(app, Constant.FULL_NAME, "Ama Owusu");
        shadowOf(dashboard).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertTrue(shown(dashboard) instanceof HomeFragment);
        assertEquals("Ama Owusu", ((TextView) dashboard.findViewById(R.id.userNameTv)).getText().toString());
    }
}
