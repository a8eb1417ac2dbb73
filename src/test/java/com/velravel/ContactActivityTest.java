/*
 * Checks that ContactActivity lists the phone's contacts and hands back the number of the tapped
 * one. A stub provider is registered under the contacts authority, so the activity's query reaches
 * it and gets two fixed rows. The test then builds the list's row views and reads the first row's
 * two text views. It taps the second row and expects RESULT_OK with that row's number in the
 * "mobile" extra.
 */
package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone's contacts are listed and a tap returns the number. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends AppTestSupport {

    /** The phone's contacts provider, holding two contacts. */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores the URI, projection, selection and sort order, and returns the same two rows for
         * every query, using the id, display name and number columns of CommonDataKinds.Phone.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{1, "Abena Ofori", "020 123 4567"});
            cursor.addRow(new Object[]{2, "Kwame Asare", "0551234567"});
            return cursor;
        }

        /**
         * Only query is exercised. onCreate returns true so the provider counts as started, and
         * the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void listsContactsAndReturnsTheTappedNumber() {
        // Must run before launch so that the activity's first query already resolves to the stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactActivity activity = launch(ContactActivity.class);
        ListView list = activity.findViewById(R.id.contactLv);
        // The ListView has no child views until it is laid out, and populateItems creates them so
        // that getChildAt can find them.
        shadowOf(list).populateItems();
        assertEquals("Abena Ofori", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("020 123 4567", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        // Position 1 is the second row, so the number expected back is the second row's.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0551234567", shadowOf(activity).getResultIntent().getStringExtra("mobile"));
    }
}
