package contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks. It holds the contacts
 * inserted through it (PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME) and answers
 * ContactsContract.PhoneLookup queries with those whose number matches the one in the query.
 * As on a phone, a query from an app not granted READ_CONTACTS throws a SecurityException.
 * Whoever runs a call registers it for ContactsContract.AUTHORITY.
 */
public class PhoneLookupProvider extends ContentProvider {

    private final List<ContentValues> mContacts = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mContacts.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, mContacts.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS,
                getContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        String number = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= mContacts.size(); id++) {
            ContentValues contact = mContacts.get(id - 1);
            if (PhoneNumberUtils.compare(number, contact.getAsString(PhoneLookup.NUMBER))) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    row[column] = PhoneLookup._ID.equals(projection[column]) ? id : contact.get(projection[column]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
