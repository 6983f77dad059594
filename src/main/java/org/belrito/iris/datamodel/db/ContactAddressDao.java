/*
 * Maps ContactAddress2 objects to rows of the CONTACT_ADDRESS SQLite table for greenDAO, keyed by
 * the text CONTACT_ID column rather than a numeric row id. The column order in Properties,
 * createTable, both bindValues methods and both readEntity methods must stay the same: Properties
 * ordinal n is statement parameter n+1 and cursor column offset+n. greenDAO uses createTable to
 * build the schema, bindValues to write an entity into a prepared statement, and
 * readKey/readEntity to turn query rows back into entities. addStateColumn is a separate static
 * step for tables that were created without the STATE column.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
*
* DAO for table "CONTACT_ADDRESS".
*/
public class ContactAddressDao extends org.greenrobot.greendao.AbstractDao<ContactAddress2, String> {

    /**
     * greenDAO builds its SQL from this name, but createTable and addStateColumn spell the table
     * name out literally, so a rename must change all three places.
     */
    public static final String TABLENAME = "CONTACT_ADDRESS";

    /**
     * Properties of entity ContactAddress2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal used by bindValues and readEntity; only
         * contactId, ordinal 7, passes true as the fourth argument, marking it as the primary key.
         */
        public final static org.greenrobot.greendao.Property city = new org.greenrobot.greendao.Property(0, String.class, "city", false, "CITY");
        public final static org.greenrobot.greendao.Property country = new org.greenrobot.greendao.Property(1, String.class, "country", false, "COUNTRY");
        public final static org.greenrobot.greendao.Property postalCode = new org.greenrobot.greendao.Property(2, String.class, "postalCode", false, "POSTAL_CODE");
        public final static org.greenrobot.greendao.Property region = new org.greenrobot.greendao.Property(3, String.class, "region", false, "REGION");
        public final static org.greenrobot.greendao.Property source = new org.greenrobot.greendao.Property(4, Integer.class, "source", false, "SOURCE");
        public final static org.greenrobot.greendao.Property street1 = new org.greenrobot.greendao.Property(5, String.class, "street1", false, "STREET1");
        public final static org.greenrobot.greendao.Property street2 = new org.greenrobot.greendao.Property(6, String.class, "street2", false, "STREET2");
        public final static org.greenrobot.greendao.Property contactId = new org.greenrobot.greendao.Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property state = new org.greenrobot.greendao.Property(8, String.class, "state", false, "STATE");
    }


    public ContactAddressDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "CONTACT_ADDRESS"
        // (...), so running it against an existing table does nothing instead of raising an SQLite
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is the only NOT NULL column; every other column accepts NULL, which matches
        // the null checks in bindValues.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ADDRESS\" (" + //
                "\"CITY\" TEXT," + // 0: city
                "\"COUNTRY\" TEXT," + // 1: country
                "\"POSTAL_CODE\" TEXT," + // 2: postalCode
                "\"REGION\" TEXT," + // 3: region
                "\"SOURCE\" INTEGER," + // 4: source
                "\"STREET1\" TEXT," + // 5: street1
                "\"STREET2\" TEXT," + // 6: street2
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 7: contactId
                "\"STATE\" TEXT);"); // 8: state
    }


    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactAddress2 entity) {
        // Bindings on a reused statement persist between executions, so clearing first makes every
        // field skipped below because it is null go in as NULL rather than the previous entity's
        // value.
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            // The nullable Integer is unboxed only after the null check; for example, source 3
            // binds as the long 3 at parameter 5.
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        // Bound without a null check: the contact id must be set before the entity is written,
        // because this column is the NOT NULL primary key.
        stmt.bindString(8, entity.getContactId());
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    /**
     * Same binding as the DatabaseStatement variant above, for the platform SQLiteStatement type;
     * a change to either method has to be made to both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactAddress2 entity) {
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        stmt.bindString(8, entity.getContactId());
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }


    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits at offset+7, so with offset 0 it is the eighth column, CONTACT_ID.
        return cursor.getString(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public ContactAddress2 readEntity(Cursor cursor, int offset) {
        // Each column except the key is checked with isNull first; for SOURCE this matters because
        // getInt could return 0 for NULL, and the check keeps a missing source distinct from 0.
        ContactAddress2 entity = new ContactAddress2( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // city
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // postalCode
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // region
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // street1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // street2
            cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // state
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactAddress2 entity, int offset) {
        // Refreshes an existing object in place, setting every field from the row, including
        // setting it to null, so no stale value survives on the entity.
        entity.setCity(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPostalCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRegion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStreet1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStreet2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactAddress2 entity, long rowId) {
        // The SQLite row id is ignored because the key is the text contact id already held by the
        // entity.
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ContactAddress2 entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactAddress2 entity) {
        // Unlike getKey, this calls a method on entity directly, so the caller must pass a
        // non-null entity.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update operations and in-place refreshes for this
        // entity type.
        return true;
    }
    
    /** Adds the STATE column to an existing table; failures are only logged. */
    public static void addStateColumn(org.greenrobot.greendao.database.Database db) {
        // SQLite rejects ADD COLUMN when the column already exists, so catching the exception lets
        // this be called on a table that already has STATE without failing.
        try {
            db.execSQL("ALTER TABLE \"CONTACT_ADDRESS\" ADD COLUMN \"STATE\" TEXT");
        } catch (Exception e) {
            Log.d("ContactAddressDao", e.getMessage());
        }
    }
}
