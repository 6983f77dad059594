/*
 * Maps Contact2 objects to the CONTACT SQLite table for greenDAO, keyed by the text CONTACT_ID,
 * with PRIVATE_ID as a second unique lookup column. Properties ordinals, createTable, both
 * bindValues methods, readKey and both readEntity methods share one column order, so ordinal n is
 * statement parameter n+1 and cursor column offset+n. upgrade migrates older schemas, and for old
 * versions up to 10 it rebuilds the table empty and clears a stored sync marker. The DAO keeps the
 * DaoSession it was built with and passes it to each entity it attaches, and loadByPrivateId adds
 * a single-row lookup by PRIVATE_ID next to greenDAO's key-based loads.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.belrito.iris.util.PreferenceUtil;

/**
*
* DAO for table "CONTACT".
*/
public class ContactDao extends org.greenrobot.greendao.AbstractDao<Contact2, String> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal; contactId, ordinal 7, is the only property
         * whose fourth argument marks it as the primary key.
         */
        public final static org.greenrobot.greendao.Property firstname = new org.greenrobot.greendao.Property(0, String.class, "firstname", false, "FIRSTNAME");
        public final static org.greenrobot.greendao.Property lastname = new org.greenrobot.greendao.Property(1, String.class, "lastname", false, "LASTNAME");
        public final static org.greenrobot.greendao.Property lastUpdateStamp = new org.greenrobot.greendao.Property(2, String.class, "lastUpdateStamp", false, "LAST_UPDATE_STAMP");
        public final static org.greenrobot.greendao.Property impId = new org.greenrobot.greendao.Property(3, String.class, "impId", false, "IMP_ID");
        public final static org.greenrobot.greendao.Property emailId = new org.greenrobot.greendao.Property(4, String.class, "emailId", false, "EMAIL_ID");
        public final static org.greenrobot.greendao.Property primaryNumber = new org.greenrobot.greendao.Property(5, String.class, "primaryNumber", false, "PRIMARY_NUMBER");
        public final static org.greenrobot.greendao.Property displayName = new org.greenrobot.greendao.Property(6, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property contactId = new org.greenrobot.greendao.Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property privateId = new org.greenrobot.greendao.Property(8, String.class, "privateId", false, "PRIVATE_ID");
        public final static org.greenrobot.greendao.Property userId = new org.greenrobot.greendao.Property(9, String.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property type = new org.greenrobot.greendao.Property(10, String.class, "type", false, "TYPE");
    }

    /**
     * Kept so that attachEntity can hand this session to each Contact2 passed to it.
     */
    private DaoSession daoSession;


    public ContactDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; upgrade passes false because it
        // has just dropped the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // COLLATE NOCASE makes SQL comparisons on CONTACT_ID ignore ASCII case, so "Ab" and "ab"
        // collide as the same key. UNIQUE on PRIVATE_ID allows many NULLs but only one row for
        // each non-null value. The TYPE default of 0 applies only to inserts that leave TYPE out
        // of the column list, not to an explicitly bound NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"FIRSTNAME\" TEXT," + // 0: firstname
                "\"LASTNAME\" TEXT," + // 1: lastname
                "\"LAST_UPDATE_STAMP\" TEXT," + // 2: lastUpdateStamp
                "\"IMP_ID\" TEXT," + // 3: impId
                "\"EMAIL_ID\" TEXT," + // 4: emailId
                "\"PRIMARY_NUMBER\" TEXT," + // 5: primaryNumber
                "\"DISPLAY_NAME\" TEXT," + // 6: displayName
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL COLLATE NOCASE ," + // 7: contactId
                "\"PRIVATE_ID\" TEXT UNIQUE ," + // 8: privateId
                "\"USER_ID\" TEXT," + // 9: userId
                "\"TYPE\" TEXT DEFAULT 0) ;"); // 10: type
    }

    /** Migrates the table from an older schema version. */
    public static void upgrade(org.greenrobot.greendao.database.Database db, int oldVersion) {
        // Traced: oldVersion 4 runs both blocks, so the USER_ID column it adds is dropped with the
        // table and then recreated; oldVersion 8 runs only the rebuild; oldVersion 11 or higher
        // changes nothing.
        if (oldVersion <= 5) {
            db.execSQL("ALTER TABLE \"CONTACT\"  ADD COLUMN \"USER_ID\" TEXT");
        }

        if (oldVersion <= 10) {
            // recreate the table and clear the last sync marker so contacts are synced again
            db.execSQL("DROP TABLE \"CONTACT\" ");
            // Passing false relies on the DROP just above; if the table still existed, a plain
            // CREATE TABLE would throw.
            createTable(db, false);
            PreferenceUtil.removeUserValue("KEY_LAST_CONTACT_SYNC");
        }
    }
    
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Contact2 entity) {
        // Bindings persist on reused statements, so clearing first makes any field skipped below
        // go in as NULL rather than the last entity's value.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        // Bound with no null check; the contact id must be set, because this column is the NOT
        // NULL primary key.
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer type is widened to long; for example, type 2 binds as 2 at parameter 11.
            stmt.bindLong(11, type);
        }
    }

    /**
     * Mirror of the DatabaseStatement variant for the platform SQLiteStatement type; keep both in
     * the same column order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact2 entity) {
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(11, type);
        }
    }

    @Override
    protected final void attachEntity(Contact2 entity) {
        // The base attach runs first, then the entity receives the session this DAO was
        // constructed with.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset+7 is CONTACT_ID; with offset 0 that is the eighth column.
        return cursor.getString(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public Contact2 readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull so that SQL NULL stays null; this matters most for
        // TYPE, where getInt could otherwise yield 0.
        Contact2 entity = new Contact2( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // firstname
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastname
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastUpdateStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // impId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayName
            cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // privateId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userId
            (cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10))
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact2 entity, int offset) {
        // Overwrites every field of an existing entity in place, setting a field to null whenever
        // the row holds NULL.
        entity.setFirstname(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastUpdateStamp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmailId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.getString(offset + 7));
        entity.setPrivateId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setType((cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Contact2 entity, long rowId) {
        // The SQLite row id is not used, because the key is the contact id string already on the
        // entity.
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Contact2 entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact2 entity) {
        // Calls a method on entity directly, so a non-null entity is required.
        return entity.getContactId() != null;
    }

    /** Loads a contact by its private id, checking the identity scope first. */
    public Contact2 loadByPrivateId(String privateId) {
        // Checks that this DAO has exactly one primary-key property before running a single-row
        // load.
        assertSinglePk();
        // A null private id returns null without consulting the identity scope or the database.
        if (privateId == null) {
            return null;
        } else if (identityScope != null) {
            // The identity scope is queried with the private id string; a hit is returned without
            // running SQL, and a miss falls through to the query.
            Contact2 entity = identityScope.get(privateId);
            if (entity != null) {
                return entity;
            }
        }
        // Builds a select of all columns from CONTACT under the table alias T, then appends a
        // condition of the form T."PRIVATE_ID"=?.
        StringBuilder builder = new StringBuilder(org.greenrobot.greendao.internal.SqlUtils.createSqlSelect(TABLENAME, "T", getAllColumns(), true));
        builder.append("WHERE ");
        org.greenrobot.greendao.internal.SqlUtils.appendColumnsEqValue(builder, "T", new String[]{Properties.privateId.columnName});
        // The private id is passed as a bound argument rather than spliced into the SQL.
        // loadUniqueAndCloseCursor turns the matching row into an entity, returns null when
        // nothing matches, and closes the cursor. The UNIQUE constraint on PRIVATE_ID limits
        // matches to at most one row.
        return loadUniqueAndCloseCursor(db.rawQuery(builder.toString(), new String[]{privateId}));
    }
    

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates and in-place refreshes of Contact2 entities.
        return true;
    }
    
}
