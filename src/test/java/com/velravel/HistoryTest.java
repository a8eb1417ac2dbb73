/*
 * Checks the transaction history fragment on the dashboard and HistoryDetailActivity. openHistory
 * reaches the fragment through the menu. waitForRows then lays out the RecyclerView on each poll,
 * because rows exist only after layout, until the child count matches. Rows are checked for amount
 * text with sign or status word, colour, name or number, and date, and a tapped row starts the
 * detail screen with its record as JSON in "user_detail". The detail test builds that JSON itself,
 * launches twice with different status, and finds each field view by its id name.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velravel.fragment.TransactionHistoryFragment;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** The transaction history and one transaction's detail. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /**
     * Reads a TextView inside a laid-out row by view id, where row is the child index.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * The amount view's colour shows direction: red for failed and debit rows, green for credit in
     * these tests.
     */
    private static int colour(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.amountTv)).getCurrentTextColor();
    }

    /**
     * shown is called here only for its looper idle, so the history fragment is committed before
     * its list is looked up.
     */
    private DashboardActivity openHistory() {
        DashboardActivity dashboard = launch(DashboardActivity.class);
        shadowOf(dashboard).clickMenuItem(R.id.menu_history);
        DashboardTest.shown(dashboard);
        return dashboard;
    }

    private static RecyclerView waitForRows(DashboardActivity dashboard, int rows) {
        RecyclerView list = dashboard.findViewById(R.id.recyclerView);
        waitFor(() -> {
            // Measuring with 0, 0 (unspecified) and laying out at a fixed 1000 by 2000 makes the
            // list bind its rows without a window.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == rows;
        });
        return list;
    }

    @Test
    public void rowsAreSignedColouredDatedAndOpenTheirDetail() throws Exception {
        signInAsAma();
        DashboardActivity dashboard = openHistory();
        RecyclerView list = waitForRows(dashboard, 3);
        // Resolved from resources, so the test follows the colour values rather than fixed
        // numbers.
        int red = app.getColor(R.color.red), green = app.getColor(R.color.green);
        // A failed row shows the status word in place of an amount, and with no name it shows the
        // number as its title.
        assertEquals("FAILED", text(list, 0, R.id.amountTv));
        assertEquals(red, colour(list, 0));
        assertEquals("0551234567", text(list, 0, R.id.userNameTv));
        // Credits are prefixed + and debits -, with the currency sign and two decimals, as in
        // 10.50 and 25.00.
        assertEquals("+GH₵ 10.50", text(list, 1, R.id.amountTv));
        assertEquals(green, colour(list, 1));
        assertEquals("-GH₵ 25.00", text(list, 2, R.id.amountTv));
        assertEquals(red, colour(list, 2));
        assertEquals("Kofi Boateng", text(list, 2, R.id.userNameTv));
        assertEquals("0201234567", text(list, 2, R.id.mobileTv));
        assertEquals("01 Dec 2026 02:07 PM", text(list, 2, R.id.dateTv));

        // Tapping the third row passes that row's record, so its reference_id comes back out of
        // the extra.
        list.getChildAt(2).performClick();
        Intent detail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("VR1001", new JSONObject(detail.getStringExtra("user_detail")).getString("reference_id"));
    }

    @Test
    public void pullToRefreshShowsPaymentsInProgress() throws Exception {
        signInAsAma();
        DashboardActivity dashboard = openHistory();
        waitForRows(dashboard, 3);
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Adds a setting and a fourth transaction, stamped now in the seed's date pattern, to the
        // server data. onRefresh then reloads, and the new row comes first with its status in
        // capitals.
        useSeed("setting|settle_seconds|3600", "transaction|VR1004|241234567|201234567|3.00|In Progress|" + now);
        ((TransactionHistoryFragment) DashboardTest.shown(dashboard)).onRefresh();
        RecyclerView list = waitForRows(dashboard, 4);
        assertEquals("IN PROGRESS", text(list, 0, R.id.amountTv));
    }

    @Test
    public void noTransactionsSaysSo() throws Exception {
        // Adds a second user, id 5, with no transactions. The sign-in below still loads the
        // signed-in user's three rows.
        useSeed("user|5|209876543|1|5555|Adwoa Mensah||" + DEVICE);
        signInAsAma();
        DashboardActivity dashboard = openHistory();
        RecyclerView list = waitForRows(dashboard, 3);
        // A refresh that comes back empty after rows were shown empties the list.
        Utils.savePreferenceValues(app, Constant.ID, "5");
        ((TransactionHistoryFragment) DashboardTest.shown(dashboard)).onRefresh();
        // Switching the saved ID to 5 made the refresh ask for that user's empty history, which
        // the fragment reports with this toast.
        waitForToast("No data found.");
        // Extra looper time lets the emptied adapter reach the list before the child count is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void detailShowsOneTransaction() throws Exception {
        // A success credit whose networkTransactionId is JSON null. The detail screen shows that
        // field as an empty string.
        JSONObject row = new JSONObject().put("username", "Kofi Boateng").put("mobile", KOFI).put("amount", "10.50")
                .put("type", "credit").put("status", "success").put("reference_id", "VR1002")
                .put("uniwalletTransactionId", "UW1002").put("networkTransactionId", JSONObject.NULL)
                .put("timestamp", "2026-12-02 09:15:00").put("description", "lunch");
        HistoryDetailActivity detail = launch(HistoryDetailActivity.class,
                new Intent(app, HistoryDetailActivity.class).putExtra("user_detail", row.toString()));
        // Pairs of view id name and expected text, resolved through getIdentifier so the loop
        // needs no R field per view.
        String[][] fields = {{"nameTv", "Kofi Boateng"}, {"mobileTv", "0201234567"}, {"amountTv", "+GH₵ 10.50"},
                {"statusTv", "success"}, {"refNoTv", "VR1002"}, {"transactionTv", "UW1002"}, {"networkIdTv", ""},
                {"dateTv", "02 Dec 2026 09:15 AM"}, {"descriptionTv", "lunch"}};
        for (String[] f : fields) {
            TextView view = detail.findViewById(app.getResources().getIdentifier(f[0], "id", app.getPackageName()));
            // The id name is the assertion message, so a failure names the field that differs.
            assertEquals(f[0], f[1], view.getText().toString());
        }
        assertEquals(app.getColor(R.color.green), ((TextView) detail.findViewById(R.id.amountTv)).getCurrentTextColor());

        // The same record with status FAILED turns the amount red and gives it a minus sign, even
        // though its type is still credit.
        detail = launch(HistoryDetailActivity.class, new Intent(app, HistoryDetailActivity.class)
                .putExtra("user_detail", row.put("status", "FAILED").toString()));
        TextView amount = detail.findViewById(R.id.amountTv);
        assertEquals("-GH₵ 10.50", amount.getText().toString());
        assertEquals(app.getColor(R.color.red), amount.getCurrentTextColor());
    }
}
