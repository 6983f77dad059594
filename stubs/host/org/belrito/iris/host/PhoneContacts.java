package org.belrito.iris.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import org.robolectric.Robolectric;

/**
 * Stands for the device's contacts provider (ContactsContract, which Robolectric lacks): the phone's contacts with
 * their numbers in one table, whose columns bear the names of the provider's phone columns.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** The device's contacts, empty. */
    public static PhoneContacts install() {
        return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER, "
                + Phone.NORMALIZED_NUMBER + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT)");
        return true;
    }

    /** Adds a number of the type (Phone.TYPE_*) to the contact (made by its first number). */
    public void add(long contactId, String name, String number, int type) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.NORMALIZED_NUMBER, android.telephony.PhoneNumberUtils.normalizeNumber(number));
        db.insert("phones", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app only reads the phone's contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the phone's contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the phone's contacts");
    }
}
