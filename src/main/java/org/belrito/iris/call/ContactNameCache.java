package org.belrito.iris.call;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrito.android.log.Logger2;

import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names and photos of the phone's own contacts, by phone number (caller names of native calls). */
public class ContactNameCache {

    private static final String TAG = "ContactNameCache";
    private static ContactNameCache instance;

    private final Map<String, CachedContact> cache = new ConcurrentHashMap<>();

    /** The phone contact found for a number; every field null when there is none. */
    public static class CachedContact {
        private final Long contactId;
        private final String name;
        private final String photoUri;

        CachedContact(Long contactId, String name, String photoUri) {
            this.contactId = contactId;
            this.name = name;
            this.photoUri = photoUri;
        }

        public Long getContactId() {
            return contactId;
        }

        public String getName() {
            return name;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getPhoto() {
            return photoUri;
        }
    }

    public static synchronized ContactNameCache getInstance() {
        if (instance == null) {
            instance = new ContactNameCache();
        }
        return instance;
    }

    private static boolean canRead(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The cached contact of the number, looked up on a miss. */
    public CachedContact getContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return new CachedContact(null, null, null);
        }
        CachedContact contact = cache.get(number);
        return contact != null ? contact : lookup(number);
    }

    /** Looks the number up in the phone's contacts and caches the result. */
    public CachedContact lookup(String number) {
        Context context = AppUtils.getAppContext();
        CachedContact contact = new CachedContact(null, null, null);
        if (!TextUtils.isEmpty(number) && canRead(context)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_URI};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    contact = new CachedContact(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                }
            } catch (RuntimeException e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
        if (number != null) {
            cache.put(number, contact);
        }
        return contact;
    }

    /** Fills the work and home numbers of the phone contact whose id the entry holds. */
    public void loadPhoneNumbers(PhoneNumbers numbers) {
        Context context = AppUtils.getAppContext();
        if (TextUtils.isEmpty(numbers.getId()) || !canRead(context)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{numbers.getId()}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                int type = cursor.getInt(1);
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                        || type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
                    if (TextUtils.isEmpty(numbers.getWork())) {
                        numbers.setWork(number);
                    }
                } else if (TextUtils.isEmpty(numbers.getHome())) {
                    numbers.setHome(number);
                }
            }
        } catch (RuntimeException e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        if (TextUtils.isEmpty(numbers.getWork())) {
            numbers.setWork(numbers.getHome());
        }
    }

    /** Looks the cached numbers up again (after the phone's contacts changed). */
    public void refreshAsync() {
        AppUtils.getExecutor().execute(() -> {
            for (String number : cache.keySet()) {
                lookup(number);
            }
        });
    }

    public void clear() {
        cache.clear();
    }
}
