/*
 * Maps ContactDetail objects to rows of the CONTACT_DETAILS table through greenDAO, with contactId
 * as the string primary key. createTable defines ten columns in one order, and that order is
 * shared by the Properties ordinals, the bind positions in bindValues (ordinal plus one) and the
 * cursor offsets in readEntity and readKey. Because of that, all four must change together. Writes
 * go through one of the two bindValues overloads and reads go through readEntity. The key methods
 * let greenDAO find and cache rows by contactId.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** DAO for table CONTACT_DETAILS. */
public class ContactDetailsDao extends org.greenrobot.greendao.AbstractDao<ContactDetail, String> {

    /**
     * Table name used by queries built on this DAO; it must match the name quoted in createTable.
     */
    public static final String TABLENAME = "CONTACT_DETAILS";

    /**
     * Properties of entity ContactDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 means cursor offset 0 and bind position 1; each later property follows the
         * same shift, so Web at ordinal 8 binds at position 9.
         */
        public final static org.greenrobot.greendao.Property Department = new org.greenrobot.greendao.Property(0, String.class, "department", false, "DEPARTMENT");
        public final static org.greenrobot.greendao.Property HiraganaFirstName = new org.greenrobot.greendao.Property(1, String.class, "hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
        public final static org.greenrobot.greendao.Property HiraganaLastName = new org.greenrobot.greendao.Property(2, String.class, "hiraganaLastName", false, "HIRAGANA_LAST_NAME");
        public final static org.greenrobot.greendao.Property IsEnterprise = new org.greenrobot.greendao.Property(3, Boolean.class, "isEnterprise", false, "IS_ENTERPRISE");
        public final static org.greenrobot.greendao.Property Location = new org.greenrobot.greendao.Property(4, String.class, "location", false, "LOCATION");
        public final static org.greenrobot.greendao.Property SpEntId = new org.greenrobot.greendao.Property(5, String.class, "spEntId", false, "SP_ENT_ID");
        public final static org.greenrobot.greendao.Property Title = new org.greenrobot.greendao.Property(6, String.class, "title", false, "TITLE");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(7, String.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property Web = new org.greenrobot.greendao.Property(8, String.class, "web", false, "WEB");
        /**
         * The only property flagged as primary key (the true argument), which is why getKey,
         * hasKey, readKey and updateKeyAfterInsert all use contactId.
         */
        public final static org.greenrobot.greendao.Property contactId = new org.greenrobot.greendao.Property(9, String.class, "contactId", true, "CONTACT_ID");
    };


    public ContactDetailsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "CONTACT_DETAILS" (...),
        // so running it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" +
                "\"DEPARTMENT\" TEXT," + // 0: department
                "\"HIRAGANA_FIRST_NAME\" TEXT," + // 1: hiraganaFirstName
                "\"HIRAGANA_LAST_NAME\" TEXT," + // 2: hiraganaLastName
                "\"IS_ENTERPRISE\" INTEGER," + // 3: isEnterprise
                "\"LOCATION\" TEXT," + // 4: location
                "\"SP_ENT_ID\" TEXT," + // 5: spEntId
                "\"TITLE\" TEXT," + // 6: title
                "\"USER_ID\" TEXT," + // 7: userId
                "\"WEB\" TEXT," + // 8: web
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 9: contactId
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactDetail entity) {
        // greenDAO reuses compiled statements, so clearing first resets every slot to NULL;
        // without it a field that is null on this entity would keep the value bound for the
        // previous entity.
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        // Booleans are stored as INTEGER: true binds 1, false binds 0, and null leaves the slot
        // NULL, so all three states survive a round trip.
        Boolean isEnterprise = entity.getIsEnterprise();
        if (isEnterprise != null) {
            stmt.bindLong(4, isEnterprise ? 1L: 0L);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
        // contactId is bound with no null check, so the entity must carry a non-null id before it
        // is written; the column is also declared NOT NULL.
        stmt.bindString(10, entity.getContactId());
    }

    /**
     * Same bindings as the DatabaseStatement overload, written against the platform
     * SQLiteStatement; a column change has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetail entity) {
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        Boolean isEnterprise = entity.getIsEnterprise();
        if (isEnterprise != null) {
            stmt.bindLong(4, isEnterprise ? 1L: 0L);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
        stmt.bindString(10, entity.getContactId());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset 9 is the contactId column; there is no isNull check because the primary key
        // column is NOT NULL.
        return cursor.getString(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public ContactDetail readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so the same code works when they
        // follow another table's columns in a joined query. Each nullable column is checked with
        // isNull first, so NULL becomes a Java null rather than an empty string or zero. For
        // isEnterprise a stored 1 gives true and 0 gives false.
        ContactDetail entity = new ContactDetail(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // department
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hiraganaFirstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // hiraganaLastName
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isEnterprise
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // spEntId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // web
            cursor.getString(offset + 9) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactDetail entity, int offset) {
        // Refreshes an existing instance in place using the same column mapping as the constructor
        // form, so greenDAO can update an object it already holds instead of creating a new one.
        entity.setDepartment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHiraganaFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHiraganaLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsEnterprise(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSpEntId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWeb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setContactId(cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactDetail entity, long rowId) {
        // The key is the entity's own contactId, not the SQLite row id, so rowId is ignored and
        // the key is unchanged by the insert.
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ContactDetail entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactDetail entity) {
        // An entity counts as keyed once contactId is set; unlike getKey, this dereferences
        // entity, so null must not be passed.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the in-place readEntity overload be used to refresh and update
        // loaded objects.
        return true;
    }
    
}
