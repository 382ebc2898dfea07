// Stand-in for the phone's contacts (the system contacts provider, authority com.android.contacts),
// which a Robolectric host does not have: own code that answers the ContactsContract query the app
// makes (the phone numbers with their contacts' display names) from a few contacts of its own. The
// start and the tests register it (AppHost.launch).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandInContactsProvider extends ContentProvider {

    /** Display name and number of each phone entry, in the order they were added. */
    private static final String[][] PHONES = {
            {"Ольга Смирнова", "+7 (903) 555-12-34"},
            {"Андрей Козлов", "8 916 700-11-22"},
            {"Ольга Смирнова", "+7 495 123-45-67"},
            {"Такси", "+7 (8442) 50-50-50"},
    };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int PHONES_ALL = 1;

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES_ALL);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) != PHONES_ALL) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        }
        List<String[]> rows = new ArrayList<String[]>(Arrays.asList(PHONES));
        // Only a display-name sort applies. Other orders and the selection, which the system
        // provider honours, are ignored.
        if (sortOrder != null && sortOrder.startsWith(Phone.DISPLAY_NAME)) {
            final boolean descending = sortOrder.toUpperCase().endsWith("DESC");
            Collections.sort(rows, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return descending ? b[0].compareTo(a[0]) : a[0].compareTo(b[0]);
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] phone : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Other columns stay null here; the system provider fills them or throws.
                if (Phone.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = phone[0];
                } else if (Phone.NUMBER.equals(projection[i])) {
                    row[i] = phone[1];
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == PHONES_ALL ? Phone.CONTENT_TYPE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
