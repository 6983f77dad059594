/*
 * Maps ContactNumber objects to rows of CONTACT_NUMBER, a table with no primary key in which each
 * row points to its contact through CONTACT_ID, so one contact can own many numbers. Writes pass
 * the address through AppUtils.stripPhoneSeparators before binding it. The stored address can
 * therefore differ from what the entity held, and reads return the stored form. Because the key
 * type is Void, the key methods return null or false, and rows are reached only by query;
 * findByContactId fetches every number for one contact. Column order in createTable, the
 * Properties ordinals, the bind positions and the cursor offsets must stay aligned.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.belrito.iris.util.AppUtils;

/** DAO for table CONTACT_NUMBER. */
public class ContactNumberDao extends org.greenrobot.greendao.AbstractDao<ContactNumber, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.greenrobot.greendao.Property Address = new org.greenrobot.greendao.Property(0, String.class, "address", false, "ADDRESS");
        public final static org.greenrobot.greendao.Property Number = new org.greenrobot.greendao.Property(1, String.class, "number", false, "NUMBER");
        public final static org.greenrobot.greendao.Property Pin1 = new org.greenrobot.greendao.Property(2, String.class, "pin1", false, "PIN1");
        public final static org.greenrobot.greendao.Property Pin2 = new org.greenrobot.greendao.Property(3, String.class, "pin2", false, "PIN2");
        public final static org.greenrobot.greendao.Property Source = new org.greenrobot.greendao.Property(4, Integer.class, "source", false, "SOURCE");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(5, Integer.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property IsDefault = new org.greenrobot.greendao.Property(6, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static org.greenrobot.greendao.Property SourceNote = new org.greenrobot.greendao.Property(7, String.class, "sourceNote", false, "SOURCE_NOTE");
        /**
         * Not flagged as primary key (false), so the same contactId may appear on many rows; this
         * is the column findByContactId filters on.
         */
        public final static org.greenrobot.greendao.Property contactId = new org.greenrobot.greendao.Property(8, String.class, "contactId", false, "CONTACT_ID");
    };

    /**
     * Built on the first findByContactId call and reused afterwards; creation is guarded by
     * synchronizing on this DAO, and each thread gets its own copy through forCurrentThread.
     */
    private org.greenrobot.greendao.query.Query<ContactNumber> contactId_ContactNumbersQuery;

    public ContactNumberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // There is no PRIMARY KEY clause, so identical rows can be stored twice; CONTACT_ID is the
        // only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" +
                "\"ADDRESS\" TEXT," + // 0: address
                "\"NUMBER\" TEXT," + // 1: number
                "\"PIN1\" TEXT," + // 2: pin1
                "\"PIN2\" TEXT," + // 3: pin2
                "\"SOURCE\" INTEGER," + // 4: source
                "\"TYPE\" INTEGER," + // 5: type
                "\"IS_DEFAULT\" INTEGER," + // 6: isDefault
                "\"SOURCE_NOTE\" TEXT," + // 7: sourceNote
                "\"CONTACT_ID\" TEXT NOT NULL );"); // 8: contactId
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactNumber entity) {
        // Resets all slots to NULL first, since the statement is reused and a null field would
        // otherwise keep the previous entity's value.
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            // Only the address column is transformed on write; the number column is bound exactly
            // as given.
            stmt.bindString(1, AppUtils.stripPhoneSeparators(address));
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        // source and type are Integer values bound as long; a null leaves the column NULL.
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        // true binds 1, false binds 0 and null leaves NULL; readEntity turns any nonzero value
        // back into true.
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
        // Bound with no null check, so a ContactNumber must have a contactId before it is written;
        // the column is NOT NULL.
        stmt.bindString(9, entity.getContactId());
    }

    /**
     * Mirror of the DatabaseStatement overload, including the address stripping; both overloads
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactNumber entity) {
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(1, AppUtils.stripPhoneSeparators(address));
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
        stmt.bindString(9, entity.getContactId());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column to read, so every row yields null.
        return null;    
    }    

    /** @inheritdoc */
    @Override
    public ContactNumber readEntity(Cursor cursor, int offset) {
        // offset is the first column of this entity within the cursor row. For example, with
        // offset 0, isDefault comes from column 6 and contactId from column 8. contactId is read
        // without an isNull check because its column is NOT NULL.
        ContactNumber entity = new ContactNumber(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // address
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pin1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pin2
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isDefault
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sourceNote
            cursor.getString(offset + 8) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactNumber entity, int offset) {
        // In-place refresh using the same mapping as the constructor form.
        entity.setAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPin1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPin2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIsDefault(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setSourceNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactId(cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(ContactNumber entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(ContactNumber entity) {
        // Every entity reports a null key, so these rows cannot be loaded or deleted by key
        // through this DAO.
        return null;
    }

    @Override
    public boolean hasKey(ContactNumber entity) {
        // Always false, consistent with getKey returning null.
        return false;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Returns the numbers stored for the given contact id; the query is built once and reused. */
    public List<ContactNumber> findByContactId(String contactId) {
        // Synchronizing on the DAO ensures only one thread builds and stores the cached query.
        synchronized (this) {
            if (contactId_ContactNumbersQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<ContactNumber> queryBuilder = queryBuilder();
                // eq(null) is only a placeholder; the real contactId is supplied as parameter 0 on
                // every call.
                queryBuilder.where(Properties.contactId.eq(null));
                contactId_ContactNumbersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance owned by the calling thread, so setting the
        // parameter here cannot alter a query running on another thread.
        org.greenrobot.greendao.query.Query<ContactNumber> query = contactId_ContactNumbersQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // Yields an empty list when no row carries that contactId.
        return query.list();
    }

}
