/*
 * Maps VCardBean objects to and from the VCARD table through greenDAO's AbstractDao, keyed by the
 * text column CONTACT_ID. Three static helpers act directly on a Database: createTable builds the
 * ten-column schema, addColumns appends the three newest columns to an older table, and deleteAll
 * empties it. The bindValues pair writes a bean into a statement and the readEntity pair reads a
 * row back. All four rely on one column order, with each bind index one above its property
 * ordinal.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class VCardDao extends AbstractDao<VCardBean, String> {

    /**
     * Must match the literal table name used in the SQL strings below, which do not reference this
     * constant.
     */
    public static final String TABLENAME = "VCARD";

    /**
     * Properties of entity VCardBean.
     */
    public static class Properties {
        /**
         * Ordinals follow table order. contactId, ordinal 6, is the only primary key, and ts is
         * the only Long property, stored in an INTEGER column.
         */
        public final static Property sipUri = new Property(0, String.class, "sipURI", false, "SIP_URI");
        public final static Property confCall = new Property(1, String.class, "confCall", false, "CONF_CALL");
        public final static Property avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property mimeType = new Property(3, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property chat = new Property(4, String.class, "chat", false, "CHAT");
        public final static Property ts = new Property(5, Long.class, "ts", false, "TS");
        public final static Property contactId = new Property(6, String.class, "contactId", true, "CONTACT_ID");
        public final static Property platformSelection = new Property(7, String.class, "platformSelection", false, "PLATFORM_SELECTION");
        public final static Property webexMeetingsUrl = new Property(8, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
        public final static Property webexMeetingsSipUrl = new Property(9, String.class, "webexMeetingsSipUrl", false, "WEBEX_MEETINGS_SIP_URL");
    }


    public VCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when VCARD already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" +
                "\"SIP_URI\" TEXT," + // 0: sipURI
                "\"CONF_CALL\" TEXT," + // 1: confCall
                "\"AVATAR\" TEXT," + // 2: avatar
                "\"MIME_TYPE\" TEXT," + // 3: mimeType
                "\"CHAT\" TEXT," + // 4: chat
                "\"TS\" INTEGER," + // 5: ts
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 6: key
                "\"PLATFORM_SELECTION\" TEXT," + // 7: platformSelection
                "\"WEBEX_MEETINGS_URL\" TEXT," + //8: webexMeetingsUrl
                "\"WEBEX_MEETINGS_SIP_URL\" TEXT );"); // 9 : webexMeetingsSipUrl
    }

    public static void deleteAll(Database db) {
        // Removes every row with raw SQL without needing a DAO instance. Any exception is logged
        // under the VCardDao tag and not rethrown.
        try {
            db.execSQL("DELETE FROM VCARD");
        } catch (Exception e) {
            Logger2.logException("VCardDao", e.getMessage(), e);
        }
    }

    public static void addColumns(Database db) {
        // The three ALTERs share one try block, so the first one that fails stops the rest; one
        // example is a statement adding a column that already exists. The error is only logged at
        // debug level, and the method returns normally.
        try {
            db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"PLATFORM_SELECTION\" TEXT");
            db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_URL\" TEXT");
            db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_SIP_URL\" TEXT");
        } catch (Exception ex) {
            Logger2.logDebug("ContactAddressDao", ex.getMessage());
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VCardBean entity) {
        // Unbound parameters must read as NULL, so bindings left from a previous use of this
        // statement are cleared before null fields are skipped.
        stmt.clearBindings();

        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }

        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }

        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }

        // ts is the only numeric field, so it uses bindLong at index 6; a null ts leaves TS as SQL
        // NULL.
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        // Bound without a null check; CONTACT_ID is NOT NULL, so a bean must have its contact id
        // set before it is written.
        stmt.bindString(7, entity.getContactId());

        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }

        // The three newest fields take indexes 8 to 10, matching the columns that addColumns
        // appends.
        String wbxMeetingUrl = entity.getWebexMeetingsUrl();
        if (wbxMeetingUrl != null) {
            stmt.bindString(9, wbxMeetingUrl);
        }

        String wbxMeetingSipUrl = entity.getWebexMeetingsSipUrl();
        if (wbxMeetingSipUrl != null) {
            stmt.bindString(10, wbxMeetingSipUrl);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VCardBean entity) {
        // Same mapping as the DatabaseStatement variant above, for a raw Android SQLiteStatement;
        // both must stay in step.
        stmt.clearBindings();

        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }

        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }

        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }

        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        stmt.bindString(7, entity.getContactId());

        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }

        String wbxMeetingUrl = entity.getWebexMeetingsUrl();
        if (wbxMeetingUrl != null) {
            stmt.bindString(9, wbxMeetingUrl);
        }

        String wbxMeetingSipUrl = entity.getWebexMeetingsSipUrl();
        if (wbxMeetingSipUrl != null) {
            stmt.bindString(10, wbxMeetingSipUrl);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // the key is CONTACT_ID, column 6
        return cursor.getString(offset + 6);
    }

    @Override
    public VCardBean readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so SQL NULL maps to null; for ts this stops a
        // NULL from arriving as a Long of 0. The key at offset 6 is read unchecked because the
        // column is NOT NULL. With offset 0, column 5 feeds ts and column 9 feeds
        // webexMeetingsSipUrl.
        VCardBean entity = new VCardBean(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sipURI
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // confCall
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chat
                cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
                cursor.getString(offset + 6), // key
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // platformSelection
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // webexMeetingsUrl
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // webexMeetingsSipUrl
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VCardBean entity, int offset) {
        // Refills an existing bean in place, with the same offsets and null handling as the
        // constructor-based readEntity.
        entity.setSipURI(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setConfCall(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setContactId(cursor.getString(offset + 6));
        entity.setPlatformSelection(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWebexMeetingsUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWebexMeetingsSipUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected final String updateKeyAfterInsert(VCardBean entity, long rowId) {
        // The key is the text contact id rather than SQLite's rowid, so the rowId from the insert
        // is ignored.
        return entity.getContactId();
    }

    @Override
    public String getKey(VCardBean entity) {
        // A null bean yields a null key rather than an exception.
        if (entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VCardBean entity) {
        // Dereferences entity directly, unlike getKey, so the argument must be non-null.
        return entity.getContactId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update stored beans and refresh them through the
        // three-argument readEntity.
        return true;
    }

}
